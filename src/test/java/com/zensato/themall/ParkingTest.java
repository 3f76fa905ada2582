/*
 * Drives the parking screen and the screens it starts, with no device. A tap records the
 * start-for-result request. The child screen is built from that request, and its result code and
 * intent go back through receiveResult, as note and the timer test do. Each check reads the place
 * where the app keeps the state: note.txt and parkingImage.jpg in the app's files, parking.mp3 on
 * external storage, the hour, minute and currentDbVersion values in default shared preferences,
 * and alarms in the shadow AlarmManager.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyveto.ae.KhalidiyahMall.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The parking reminder: note, timer and its alarm, photo, voice memo and the delete button.
 */
public class ParkingTest extends MallTestBase {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static ParkingActivity open() {
		return Robolectric.buildActivity(ParkingActivity.class).setup().get();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps a view that starts a screen for a result and returns that request. */
	static Intent tap(Activity parking, int id) {
		parking.findViewById(id).performClick();
		// Pops the next request, so each request can be read only once. The click must have
		// started an activity for a result, because the .intent read needs one.
		return shadowOf(parking).getNextStartedActivityForResult().intent;
	}

	static void note(ParkingActivity parking, String text) {
		Intent request = tap(parking, R.id.addnote);
		// The editor is built from that same request, so it sees every extra the parking screen
		// put into it, such as "note".
		AddNoteActivity editor = Robolectric.buildActivity(AddNoteActivity.class, request).setup().get();
		((EditText) editor.findViewById(R.id.addtext)).setText(text);
		editor.findViewById(R.id.btn_save).performClick();
		// Hands the editor's result code and intent back as though the editor had finished, so the
		// parking screen's result handling runs.
		shadowOf(parking).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void noteIsSavedShownKeptAndRemovedWhenEmpty() throws Exception {
		ParkingActivity parking = open();
		// The spaces around the text are dropped before saving, as the file content checked next
		// shows.
		note(parking, " Level 2, row C ");
		File file = app().getFileStreamPath("note.txt");
		assertEquals("Level 2, row C", new String(Files.readAllBytes(file.toPath())));
		// Reopening shows the note is read back from note.txt and not only kept in the view. While
		// a note exists, the reminder image is gone.
		parking = open();
		assertEquals("Level 2, row C", text(parking, R.id.addnote));
		assertEquals(View.GONE, parking.findViewById(R.id.noteReminderImage).getVisibility());

		// A blank note deletes the file rather than saving spaces. It also empties the field,
		// brings back the reminder image and leaves an empty "note" extra for the next edit.
		note(parking, " ");
		assertFalse(file.exists());
		assertEquals("", text(parking, R.id.addnote));
		assertEquals(View.VISIBLE, parking.findViewById(R.id.noteReminderImage).getVisibility());
		assertEquals("", tap(parking, R.id.addnote).getStringExtra("note"));
	}

	/** Gives the host an alarm sound that plays, as a phone has. */
	static void alarmSoundPlayable() {
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Ring volume is set above zero, and the default alarm URI is registered with a 3000 ms
		// duration, so ShadowMediaPlayer can prepare and play that sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void timerSchedulesTheAlarmAndTheAlarmShowsTheAlert() throws Exception {
		ParkingActivity parking = open();
		Intent request = tap(parking, R.id.showtime);
		ParkingTimerActivity timer = Robolectric.buildActivity(ParkingTimerActivity.class, request).setup().get();
		TimePicker picker = (TimePicker) timer.findViewById(R.id.timePicker);
		// The picker keeps minutes in tens. From 10, setting 21 gives 30, and from 30, setting 29
		// gives 20.
		assertEquals(10, (int) picker.getCurrentMinute());
		picker.setCurrentHour(1);
		picker.setCurrentMinute(21);
		assertEquals(30, (int) picker.getCurrentMinute());
		picker.setCurrentMinute(29);
		assertEquals(20, (int) picker.getCurrentMinute());
		long before = System.currentTimeMillis();
		timer.findViewById(R.id.btn_save).performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The picked time is 1 h 20 min, which is 80 minutes. The alarm is expected 75 minutes
		// after saving, within 5 s, so it fires five minutes before the time runs out.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 75 * 60000L) < 5000);
		shadowOf(parking).receiveResult(request, shadowOf(timer).getResultCode(), shadowOf(timer).getResultIntent());
		// The parking screen shows the result as "hour : minute", here 1 and 20.
		assertEquals("1 : 20", text(parking, R.id.showtime));

		// the alarm runs the service, which brings up the main screen with the alert
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		// Started with no flags and start id 1, using the intent saved in the alarm's
		// PendingIntent.
		Robolectric.buildService(ParkingAlarmService.class, service).create().startCommand(0, 1);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TheMallActivity.class.getName(), started.getComponent().getClassName());
		// Registered before the main screen is built, so the ringer it starts on the alert can
		// actually play.
		alarmSoundPlayable();
		final TheMallActivity main = Robolectric.buildActivity(TheMallActivity.class, started).setup().get();
		waitFor(() -> main.container.getVisibility() == View.VISIBLE);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Parking Alert", shadowOf(alert).getTitle().toString());
		ShadowVibrator vibrator = shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(vibrator.isVibrating());
		assertTrue(main.ringer.isPlaying());
		// Showing the alert has already set the stored minute to 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("minute", -1));
		// The same Ringtone instance is kept, so the check after the click looks at the player
		// that was playing.
		Ringtone ringer = main.ringer;
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs any work the click posted before the ringer and vibrator are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ringer.isPlaying());
		assertFalse(vibrator.isVibrating());
		parking = open();
		// A fresh parking screen also shows 00 : 00, so the timer itself was cleared and not only
		// the alert.
		assertEquals("00 : 00", text(parking, R.id.showtime));
	}

	@Test
	public void alarmShowsTheAlertOnTheMainScreenThatIsOpen() throws Exception {
		// Here the main screen is already open, so the started intent goes in through newIntent
		// rather than into a second activity.
		ActivityController<TheMallActivity> main = Robolectric.buildActivity(TheMallActivity.class).setup();
		waitFor(() -> main.get().container.getVisibility() == View.VISIBLE);
		Robolectric.buildService(ParkingAlarmService.class).create().startCommand(0, 1);
		alarmSoundPlayable();
		main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Parking Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aMemoThatCannotBePlayedLeavesNothingToStop() throws Exception {
		// The one-byte file makes the memo exist, and the registered IOException makes preparing
		// it fail. Afterwards stop must stay disabled and record stay enabled.
		File memo = new File(Environment.getExternalStorageDirectory(), "parking.mp3");
		Files.write(memo.toPath(), new byte[] { 1 });
		ShadowMediaPlayer.addException(DataSource.toDataSource(memo.getAbsolutePath()), new IOException("unreadable"));
		ParkingActivity parking = open();
		parking.findViewById(R.id.play).performClick();
		assertFalse(parking.findViewById(R.id.stop).isEnabled());
		assertTrue(parking.findViewById(R.id.record).isEnabled());
	}

	@Test
	public void photoAndMemoRunThroughTheHostAndDeleteClearsAll() throws Exception {
		// Syncs the main screen first. The last check reads currentDbVersion as 1, so the delete
		// must leave that preference alone.
		startMall();
		ParkingActivity parking = open();
		Intent request = tap(parking, R.id.addphoto);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// No camera runs. The test writes a 640x480 JPEG at quality 90 to the output path the app
		// asked for, then reports RESULT_OK with an empty intent, so the app must read the photo
		// from the path it chose.
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream shot = new FileOutputStream(out.getPath());
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
		shot.close();
		shadowOf(parking).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertNotNull(((ImageButton) parking.findViewById(R.id.addphoto)).getDrawable());
		// The photo is kept in the app's files as parkingImage.jpg.
		assertTrue(app().getFileStreamPath("parkingImage.jpg").length() > 0);

		File memo = new File(Environment.getExternalStorageDirectory(), "parking.mp3");
		parking.findViewById(R.id.record).performClick();
		// mRecorder is private and is read by reflection, to check that recording goes from the
		// microphone to parking.mp3 on external storage.
		MediaRecorder recorder = ReflectionHelpers.getField(parking, "mRecorder");
		assertEquals(memo.getAbsolutePath(), shadowOf(recorder).getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
		parking.findViewById(R.id.stop).performClick();
		// The shadow recorder writes no file, so one byte is written here. That file is then there
		// for playback and for the delete check.
		Files.write(memo.toPath(), new byte[] { 1 });
		assertTrue(parking.findViewById(R.id.play).isEnabled());
		// A 3000 ms entry for the memo path lets the player prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		parking.findViewById(R.id.play).performClick();
		MediaPlayer player = ReflectionHelpers.getField(parking, "mMediaPlayer");
		assertTrue(player.isPlaying());
		parking.findViewById(R.id.stop).performClick();
		assertFalse(player.isPlaying());

		note(parking, "Row C");
		// Stores an hour, so the delete has a timer to clear, seen afterwards as 00 : 00.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("hour", 2).commit();
		// One tap must remove the memo, photo and note files and reset the photo, note and timer
		// views, as checked below.
		parking.getWindow().findViewById(R.id.right_button).performClick();
		assertFalse(memo.exists());
		assertFalse(app().getFileStreamPath("parkingImage.jpg").exists());
		assertFalse(app().getFileStreamPath("note.txt").exists());
		assertEquals(null, ((ImageButton) parking.findViewById(R.id.addphoto)).getDrawable());
		assertEquals("", text(parking, R.id.addnote));
		assertEquals("00 : 00", text(parking, R.id.showtime));
		assertEquals("", tap(parking, R.id.addnote).getStringExtra("note"));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("currentDbVersion", 0));
	}
}
