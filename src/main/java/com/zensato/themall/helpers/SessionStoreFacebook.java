/*
 * Writes a Facebook session's access token and expiry to private shared preferences and reads them
 * back. Calling save after login and restore at start round-trips the same two values.
 */
package com.zensato.themall.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook token and its expiry in the "facebook-session" preferences, as
 * SessionStoreApp does for the app's cookie.
 */
public class SessionStoreFacebook {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously and returns false if the preferences could not be written.
		return editor.commit();
	}

	/**
	 * Returns whether the restored session is still valid.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		// If nothing was saved, the token becomes null and the expiry 0. The returned validity
		// then rests on how the session treats those values.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
}
