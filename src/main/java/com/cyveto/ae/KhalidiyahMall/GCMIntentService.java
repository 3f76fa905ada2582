/*
 * Handles Google Cloud Messaging callbacks. Registration and unregistration pass the device's
 * Android ID to Device. Errors are only logged. Each incoming message either brings
 * TheMallActivity forward, when the app is in the foreground, or posts a notification with the
 * message text. The text is kept in the msg field so that showNotification can read it after
 * onMessage stores it.
 */
package com.cyveto.ae.KhalidiyahMall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.zensato.themall.TheMallActivity;
import com.zensato.themall.TheMallApplication;
import com.zensato.themall.gcm.Device;
import com.zensato.themall.gcm.Settings;

public class GCMIntentService extends GCMBaseIntentService  {
	NotificationManager mNM;

	String msg = "";

	public GCMIntentService() {
		// Settings.GCM_SENDER is the sender id handed to the base service.
		super(Settings.GCM_SENDER);
	}

	static final String LOG_TAG = "GCMIntentService";

	@Override
	public void onError(Context context, String errorId) {
		Log.d(LOG_TAG, "Messaging registration error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(LOG_TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The text is stored in a field rather than passed as an argument, so showNotification
		// must run after this assignment.
		msg = intent.getExtras().getString("msg");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Bring the app to front when visible, otherwise post a notification
		if (TheMallApplication.getInstance().isInForeground()) {
			Intent i = new Intent(this, TheMallActivity.class);
			// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
			// existing TheMallActivity and removes the activities above it instead of stacking a
			// new one.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			showNotification();
		}

	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "onRegistered()");
		// The device is keyed by its Android ID, and onUnregistered looks it up the same way so
		// both calls refer to the same entry.
		String deviceID = android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		Device.register(deviceID, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		String deviceID = android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		Device.unregister(deviceID);
	}

	private void showNotification() {
		CharSequence text = getText(R.string.app_name);

		Intent i = new Intent(this, TheMallActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT keeps reusing one pending intent and refreshes
		// it with the latest intent.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(text).setContentText(msg)
				.setContentIntent(PendingIntent.getActivity(this, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.build();

		// The fixed id 1 means each new message replaces the previous notification rather than
		// adding another one.
		mNM.notify(1, notification);

	}
}
