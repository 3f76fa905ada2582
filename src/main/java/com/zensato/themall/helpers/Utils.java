/*
 * Static helpers with no shared state: file moves and copies, UTF-8 text reading, link and e-mail
 * checks, and a same-day test. Each call stands alone, so callers need no setup and no particular
 * order.
 */
package com.zensato.themall.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Small file, text and date helpers shared by the screens and the database sync.
 */
public class Utils {

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	/**
	 * A missing file is not an error.
	 */
	public static void removeFile(String path) {
		// The boolean from delete is dropped, so callers cannot tell whether anything was removed.
		new File(path).delete();
	}

	/**
	 * Replaces the destination if it exists.
	 */
	public static void renameFile(String from, String to) {
		File dest = new File(to);
		// Both boolean results are ignored, so the caller is not told whether the rename took
		// place.
		dest.delete();
		new File(from).renameTo(dest);
	}

	public static void copyFile(String from, String to) throws IOException {
		InputStream input = new FileInputStream(from);
		OutputStream output = new FileOutputStream(to);
		// Copies in 1024-byte chunks. read returns -1 at the end of the file, which ends the loop.
		byte[] buffer = new byte[1024];
		int length;
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}
		output.flush();
		output.close();
		input.close();
	}

	/**
	 * Links are stored without a scheme at times, e.g. "www.example.com" gives
	 * "http://www.example.com"; a link that has one is returned as it is.
	 */
	public static String getHttpUrl(String url) {
		// The check is case-sensitive, and url must not be null.
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		return "http://" + url;
	}

	public static boolean isSameDay(Date first, Date second) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(first);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(second);
		// Year and day of year are compared in the default time zone. For example, 23:59 on one
		// day and 00:01 on the next have different DAY_OF_YEAR values, so they count as different
		// days.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[1024];
		int length;
		// read returns -1 only at the end of the stream. Shorter reads are appended exactly as
		// long as they are.
		while ((length = reader.read(buffer)) != -1) {
			text.append(buffer, 0, length);
		}
		reader.close();
		return text.toString();
	}

	public static boolean isEmailValid(String email) {
		// matches() needs the whole string to fit the pattern, so an address followed by a
		// trailing space is rejected.
		return EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * Reads the whole body of a response, which also frees its connection for the next request.
	 */
	public static String GetRequestMessageData(HttpResponse response) throws IOException {
		// UTF-8 is only the fallback; EntityUtils prefers a charset that the response's
		// Content-Type names.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
