/*
 * Persists the HTTP client's first cookie into the private SharedPreferences file "app-session"
 * and later rebuilds it into the client's cookie store. save writes the version, name, value,
 * domain, path and expiry under fixed keys. restore reads them back, clear removes them, and
 * getAppSessionCookie supplies the cookie that save writes.
 */
package com.zensato.themall.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensato.themall.TheMallApplication;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SessionStoreApp {
	
	private static final String KEY = "app-session";
	private static final String VERSION = "version";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String DOMAIN = "domain";
	private static final String PATH = "path";
	private static final String EXPIRY = "expiry";
	
	
	/**
	 * Saves only the first cookie in the client's store, and returns false when there is none.
	 * The expiry is written as epoch milliseconds; a session cookie, which has none, is written
	 * with 0, so it does not outlive the process.
	 */
	public static boolean save() {		
		TheMallApplication application = TheMallApplication.getInstance();
		SharedPreferences.Editor editor = application.getSharedPreferences(KEY,
				Context.MODE_PRIVATE).edit();
		
		Cookie cookie = getAppSessionCookie();
		if (cookie == null)
			return false;
		
		editor.putInt(VERSION, cookie.getVersion());
		editor.putString(NAME, cookie.getName());
		editor.putString(VALUE, cookie.getValue());
		editor.putString(DOMAIN, cookie.getDomain());
		editor.putString(PATH, cookie.getPath());
		editor.putLong(EXPIRY, cookie.getExpiryDate() == null ? 0 : cookie.getExpiryDate().getTime());
		
		return editor.commit();
	}

	/**
	 * Always returns true and always adds a cookie. If nothing was saved, the cookie is named
	 * "sessionId" with value "0", version 0, and a null domain and path.
	 */
	public static boolean restore() {
		TheMallApplication application = TheMallApplication.getInstance();
		SharedPreferences session = application
				.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		
		BasicClientCookie cookie = new BasicClientCookie(session.getString(NAME, "sessionId"),
				session.getString(VALUE, "0"));
		cookie.setVersion(session.getInt(VERSION, 0));
		cookie.setDomain(session.getString(DOMAIN, null));
		cookie.setPath(session.getString(PATH, null));

		// A stored 0, or no stored expiry at all, becomes Date(0), the epoch instant.
		cookie.setExpiryDate(new Date(session.getLong(EXPIRY, 0)));
		
		application.getHttpClient().getCookieStore().addCookie(cookie);
	
		return true;
	}
	
	/**
	 * Removes every key in the "app-session" file; commit writes synchronously.
	 */
	public static void clear() {
		SharedPreferences.Editor editor = TheMallApplication.getInstance()
				.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Returns the first cookie in the store's list order, or null when the store is empty.
	 */
	public static Cookie getAppSessionCookie() {
		TheMallApplication application = TheMallApplication.getInstance();
		List<Cookie> cookies = application.getHttpClient().getCookieStore().getCookies();
		if (!cookies.isEmpty()) {
			return cookies.get(0);
		} else {
			return null;
		}
	}

}
