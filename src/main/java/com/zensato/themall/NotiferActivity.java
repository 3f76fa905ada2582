/*
 * Reports each resume and pause of the activity to the application singleton, passing the activity
 * itself.
 */
package com.zensato.themall;

import android.app.Activity;

public class NotiferActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		
		TheMallApplication.getInstance().onActivityResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		TheMallApplication.getInstance().onActivityPause(this);
	}
}
