/*
 * Sends form-encoded POSTs to the backend API. register pairs the device id with a push
 * registration id, and unregister sends the device id alone. Both share one post helper. Each call
 * creates its own HTTP client, reads and drops the response body, and shuts the client down on
 * every path.
 */
package com.zensato.themall.gcm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Tells the backend which push registration id belongs to this device. Called on the push
 * service's worker thread, so the posts run in place.
 */
public class Device {

	static final String LOG_TAG = "Device";

	public static void register(String deviceId, String registrationId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("dev_id", deviceId));
		nameValuePairs.add(new BasicNameValuePair("reg_id", registrationId));
		post("register/", nameValuePairs);
	}

	public static void unregister(String deviceId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("dev_id", deviceId));
		post("unregister/", nameValuePairs);
	}

	/**
	 * A failed post is only logged and not sent again: the app registers only while no
	 * registration id is stored.
	 */
	private static void post(String action, List<NameValuePair> nameValuePairs) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// action is joined directly after API_URL, so API_URL must end with a slash for
			// "register/" to form a path.
			HttpPost httppost = new HttpPost(Settings.API_URL + action);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// The status code is not read: any response that arrives counts as done, and only
			// exceptions reach the log.
			EntityUtils.consume(httpClient.execute(httppost).getEntity());
		} catch (Exception e) {
			Log.d(LOG_TAG, "Device " + action + " failed: " + e.getMessage());
		} finally {
			// Runs after success and after an exception alike, so no call leaves its connections
			// open.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
