/*
 * Lets the user pick a parking duration in a 24-hour picker whose minutes move in 10-minute steps.
 * Save schedules a wake-up alarm that starts ParkingAlarmService five minutes before the duration
 * runs out. The chosen hour and minute are then returned to the caller in a result intent. Cancel
 * finishes without setting a result.
 */
package com.zensato.themall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TimePicker;

import com.cyveto.ae.KhalidiyahMall.R;

import java.util.Calendar;

public class ParkingTimerActivity extends TitledActivity {

		private static final int TIME_PICKER_INTERVAL = 10;
		/**
		 * Set around setCurrentMinute so the change it triggers is not snapped a second time.
		 */
		private boolean mIgnoreEvent = false;
		TimePicker mTimePicker;
		   //10 min Interval
		   private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
				
		   @Override
		   public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
		        // A step up lands one past a multiple of ten and moves to the next one, so 11
		        // becomes 20; any other value falls back, so 19 becomes 10.
		        if (!mIgnoreEvent && minute % TIME_PICKER_INTERVAL != 0) {
		            int minuteFloor = minute - minute % TIME_PICKER_INTERVAL;
		            minute = minuteFloor
		                    + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
		            // Snapping up from 51 gives 60, which wraps to 0.
		            minute = (minute == 60) ? 0 : minute;
		            mIgnoreEvent = true;
		            timePicker.setCurrentMinute(minute);
		            mIgnoreEvent = false;
		        }
		    }
		};
 
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.timer);
			setTitlebar(getString(R.string.setTimer),"","", -1, -1); 
			
		    mTimePicker = (TimePicker)findViewById(R.id.timePicker);
		    mTimePicker.setOnTimeChangedListener(mStartTimeChangedListener);  
		    mTimePicker.setIs24HourView(true);
		    mTimePicker.setCurrentHour(0);
			// The picker starts at 0 hours 10 minutes, which already fits the 10-minute step.
			mTimePicker.setCurrentMinute(TIME_PICKER_INTERVAL);

		    Button btn_save = (Button)findViewById(R.id.btn_save);
		    btn_save.setOnClickListener(new OnClickListener() {
		    	private PendingIntent pendingIntent;

		    	public void onClick(View v) {
		        	Intent i = new Intent(ParkingTimerActivity.this, ParkingAlarmService.class);
		        	// Request code 3 with flags 0 identifies the alarm's PendingIntent for
		        	// ParkingAlarmService.
		        	pendingIntent = PendingIntent.getService(ParkingTimerActivity.this, 3, i, 0);
		        	
		        
		        	final int hour = mTimePicker.getCurrentHour();
		        	final int minute = mTimePicker.getCurrentMinute();
		        	
		        	final Calendar calendar = Calendar.getInstance();
		        	int hourMinutes = hour*60;
		        	int totalMinutes = minute +hourMinutes;
		        	calendar.setTimeInMillis(System.currentTimeMillis());
		        	// For example, 1 hour 10 minutes is 70 minutes, so the alarm fires 65 minutes
		        	// from now.
		        	calendar.add(Calendar.MINUTE, totalMinutes-5);   // Notify 5 min before the set time runs out
		        	
		        	AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		        	am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);    
		        	
		        	// These extras are what ParkingActivity reads and stores in its preferences.
		        	i.putExtra("hour", hour);
		        	i.putExtra("minute", minute);
		        	setResult(RESULT_OK,i);
		        	finish();
		        }
		    });
		    
		    Button button_cancel = (Button)findViewById(R.id.btn_cancel);		   
		    button_cancel.setOnClickListener(new Button.OnClickListener() {
		    	public void onClick(View v) {
		    		finish();
		    	}
		    });		   
		}
}
