/*
 * Sets the shared pending-reminder flag and opens the main screen with a reminder extra. It then
 * stops itself right away, so each alarm is handled in one short start.
 */
package com.zensato.themall;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the parking timer's alarm: brings up the main screen, which shows the parking alert.
 */
public class ParkingAlarmService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TheMallApplication.parkingReminderPending = true;

		Intent i = new Intent(this, TheMallActivity.class);
		i.putExtra("reminder", true);
		// NEW_TASK is required to start an activity from a service context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP closes any screens that sit above an existing main screen in its task, instead
		// of stacking another one on top.
		startActivity(i);

		stopSelf(startId);
		// If the process is killed, the system does not recreate this service to deliver the start
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
