/*
 * Holds the GCM sender id and a device API URL on the server.
 */
package com.zensato.themall.gcm;

import com.zensato.themall.TheMallApplication;

public class Settings {

	public static String GCM_SENDER = "YOUR_GCM_SENDER_ID";
	
	public static String API_URL = TheMallApplication.serverUrl + "gcm/v1/device/";

}
