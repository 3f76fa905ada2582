/*
 * Exercises push handling as the GCM library delivers it. A broadcast carrying the app's package
 * as both category and target reaches the receiver, which starts GCMIntentService, and push then
 * runs that service by hand. Registration shows in backend.devices(), keyed by ANDROID_ID. A
 * message either starts the main screen or posts a notification, depending on whether the app is
 * in the foreground. The same foreground tracking decides the restart after a long absence.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.cyveto.ae.KhalidiyahMall.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push messages through GCMIntentService, and the foreground tracking they and the long-absence
 * restart rest on.
 */
public class PushTest extends MallTestBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Hands a push intent to the receiver and runs the service it starts. */
	static void push(Intent intent) {
		// Cleared so the started service read below is the one this broadcast starts, not one left
		// over from startMall.
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(intent.addCategory(app().getPackageName()).setPackage(app().getPackageName()));
		idle();
		Intent work = shadowOf(app()).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, work).create().startCommand(0, 1);
	}

	static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationPostsTheDeviceAndUnregistrationRemovesIt() throws Exception {
		// Set before startMall, so the registration posted to the backend is keyed "phone-1".
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		startMall();
		// startMall has started the service, and running it completes the registration.
		Intent work = shadowOf(app()).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, work).create().startCommand(0, 1);
		waitFor(() -> backend.devices().size() == 1);
		assertEquals(GCMRegistrar.getRegistrationId(app()), backend.devices().get("phone-1"));

		// A REGISTRATION intent carrying "unregistered" makes the app remove the device from the
		// backend.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
		waitFor(() -> backend.devices().isEmpty());
	}

	@Test
	public void messageBringsTheAppUpOrIsNotified() throws Exception {
		TheMallActivity main = startMall();
		// Cleared so the check below sees only the activity the message starts.
		shadowOf(app()).clearNextStartedActivities();
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Sale today"));
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(TheMallActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// After back, the app is no longer in the foreground. The same message then becomes a
		// notification that opens the main screen, and no activity is started.
		main.onBackPressed();
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Sale today"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() == 1);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Sale today", shadowOf(note).getContentText().toString());
		assertEquals(TheMallActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void comingBackAfterTwoHoursRestartsAtTheMainScreen() throws Exception {
		startMall();
		ActivityController<ShoppingListActivity> list = Robolectric.buildActivity(ShoppingListActivity.class).setup();
		shadowOf(app()).clearNextStartedActivities();
		PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
		// Tries one second under two hours and then exactly two hours. 7199 s must not restart and
		// 7200 s must, so exactly one restart intent is expected.
		for (long away : new long[] { 7199, 7200 }) {
			// The screen is turned off for the pause and back on for the resume.
			shadowOf(pm).setIsInteractive(false);
			list.pause();
			assertFalse(TheMallApplication.getInstance().isInForeground());
			// mInactiveSince is backdated by reflection after the pause, so the resume sees that
			// much time away.
			ReflectionHelpers.setField(TheMallApplication.getInstance(), "mInactiveSince", new Date(System.currentTimeMillis() - away * 1000));
			shadowOf(pm).setIsInteractive(true);
			list.resume();
			assertTrue(TheMallApplication.getInstance().isInForeground());
		}
		Intent restart = shadowOf(app()).getNextStartedActivity();
		assertEquals(TheMallActivity.class.getName(), restart.getComponent().getClassName());
		// CLEAR_TOP brings back an existing main screen and clears the screens above it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
