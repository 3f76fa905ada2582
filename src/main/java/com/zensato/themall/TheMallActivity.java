/*
 * Runs the mall app's main screen. On creation it requests GCM registration when no id is stored,
 * then prepares the mall database in a background AsyncTask: an init task when no database exists,
 * an update task otherwise. The main container stays hidden and a cancellable progress dialog
 * shows until the task finishes. The flags updateRunning and scheduleUpdate let setupDatabase
 * drop, and scheduleSetupDatabase defer, a request made while a task runs; the deferred request is
 * replayed from onPostExecute. The title bar's right button opens the mall's Facebook page once
 * and acts as a refresh after that. The activity also plays the parking reminder alarm.
 */
package com.zensato.themall;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.zensato.themall.gcm.Settings;
import com.zensato.themall.helpers.Mall;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;

public class TheMallActivity extends TitledActivity {

	/**
	 * Replaced on each doSetupDatabase call and dismissed by the task's onPostExecute.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Kept as a field so the progress dialog's cancel listener can cancel whichever task is
	 * running.
	 */
	AsyncTask<Integer,Void,String> mActiveTask;
	
	/**
	 * Hidden while a database task runs and shown again once it succeeds or is cancelled.
	 */
	View container;
	
	/**
	 * True from doSetupDatabase until onPostExecute or the cancel listener clears it.
	 */
	boolean updateRunning;
	/**
	 * Set only by scheduleSetupDatabase during a run and consumed by the next onPostExecute.
	 */
	boolean scheduleUpdate;
	
	SharedPreferences privatePrefs;
	/**
	 * Mirrors the "fb_liked" preference and picks both the right button's icon and what it does.
	 */
	boolean alreadyLiked = false;
	
	/**
	 * While the reminder alert is active this is non-null together with ringer; the null checks
	 * test only vibrator.
	 */
	Vibrator vibrator;
	Ringtone ringer;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.main);
    	
    	privatePrefs = getPreferences(MODE_PRIVATE);
    	// Defaults to false, so a first launch shows the like icon instead of refresh.
    	alreadyLiked = privatePrefs.getBoolean("fb_liked", false);
        
    	if (!alreadyLiked)
        	this.setTitlebar(
        			getString(R.string.mall_name), "", "", 
        			R.drawable.ic_info, R.drawable.ic_fblike);
    	else
    		this.setTitlebar(
    				getString(R.string.mall_name), "", "", 
    				R.drawable.ic_info, R.drawable.ic_refresh);
    	
    	container = findViewById(R.id.mainContainer);
    	
    	Context applicationContext = getApplicationContext();
		
		// The GCM helper library's checks throw when the device or manifest cannot support GCM, so
		// they come before any registration call.
		GCMRegistrar.checkDevice(this);
    	GCMRegistrar.checkManifest(this);
    	
		final String regId = GCMRegistrar.getRegistrationId(applicationContext);
		
		// An empty id means the device is not yet registered; a stored id is kept and nothing is
		// requested.
		if (regId.equals("")) {
		 
            GCMRegistrar.register(applicationContext, Settings.GCM_SENDER);
        } 
    	
    	// Both flags are reset before setupDatabase, which reads updateRunning.
    	updateRunning = false;
    	scheduleUpdate = false;

    	// INIT AND/OR UPDATE DATABASE
        setupDatabase(TheMallApplication.mallDbid);
        
        // SHOW ADS if needed
        activateAds();

        Button offers_button = (Button)findViewById(R.id.offers_button);
        offers_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                startActivity(new Intent(TheMallActivity.this, OfferListActivity.class));
            }
        });
        
        Button events_button = (Button)findViewById(R.id.events_button);
        events_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(TheMallActivity.this, EventListActivity.class));
        	}
        });
        
        Button contests_button = (Button)findViewById(R.id.contests_button);
        contests_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(TheMallActivity.this, ContestListActivity.class));
        	}
        });
        
        Button stores_button = (Button)findViewById(R.id.stores_button);
        stores_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(TheMallActivity.this, StoreListActivity.class));
        	}
        });
        
        Button dining_button = (Button)findViewById(R.id.dining_button);
        dining_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(TheMallActivity.this, DiningActivity.class);
        		startActivity(intent);
        	}
        });
        
        Button entertain_button = (Button)findViewById(R.id.entertain_button);
        entertain_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {

        		Intent intent = new Intent(TheMallActivity.this, FilteredStoreListActivity.class);
        		
        		// Lists the stores linked to category_dbid 1 through mall_store_categories; dbid
        		// is aliased to _id because Android cursor adapters need that column.
        		String query =
        	    		"select " +
        	    				"mall_store.dbid as _id, " +
        	    				"mall_store.name, " +
        	    				"mall_store.image, " +
        	    				"mall_store.categories " +
        	    		"from " +
        	    				"mall_store, mall_store_categories " +
        	    		"where " +
        	    				"mall_store_categories.category_dbid=1 " +
        	    				"and mall_store_categories.store_dbid=mall_store.dbid " +
        	    		"order by " +
        	    				"mall_store.name collate nocase asc";

        		// FilteredStoreListActivity receives the SQL and the screen title as extras.
        		intent.putExtra("query", query);
        		intent.putExtra("title", getString(R.string.entertainment));
        		
        		startActivity(intent);
        	}
        });
        
        Button shoppinglist_button = (Button)findViewById(R.id.shoppinglist_button);
        shoppinglist_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(TheMallActivity.this, ShoppingListActivity.class));
        	}
        });
        
        Button parking_button = (Button)findViewById(R.id.parking_button);
        parking_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(TheMallActivity.this, ParkingActivity.class));
        	}
        });
        
        Button map_button = (Button)findViewById(R.id.map_button);
        map_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(TheMallActivity.this, MapActivity.class);
        		startActivity(intent);
        	}
        });
		
        // Publishes this instance to the application; onDestroy sets it back to null.
        TheMallApplication.getInstance().mMainActivity = this;
        
        // The alert needs both the application flag and a "reminder" extra; the flag is cleared
        // first so the alarm plays once per reminder.
        if (TheMallApplication.parkingReminderPending && getIntent().hasExtra("reminder")) {
        	
        	TheMallApplication.parkingReminderPending = false;
        	showReminder();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	
    	super.onNewIntent(intent);
    	
        // Same check for an intent delivered to an already running instance rather than through
        // onCreate.
        if (TheMallApplication.parkingReminderPending && intent.hasExtra("reminder")) {
        	
        	TheMallApplication.parkingReminderPending = false;
        	showReminder();
        }
    }
    
    @Override
    public void onBackPressed() {
    	
    	super.onBackPressed();
    	
    	// Mark application as not in foreground
    	TheMallApplication.getInstance().setInBackground();
    }

	private void showReminder() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Resets the stored reminder time to 0:00 in the default shared preferences.
		editor.putInt("hour", 0);
		editor.putInt("minute", 0);
		editor.commit();
		
		// vibrate
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 2000 ms; the ringer below keeps playing until the dialog's button or
		// onDestroy stops it.
		vibrator.vibrate(2000);

		// show alarm
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		ringer = RingtoneManager.getRingtone(getApplicationContext(), notification);
		ringer.play();
		
		new AlertDialog.Builder(TheMallActivity.this)
			.setTitle("Parking Alert")
			.setMessage("You have only five minutes left in car parking.")
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Clearing both fields here keeps onDestroy from stopping them a second time.
					if (vibrator != null) {
						vibrator.cancel();
						vibrator = null;
						ringer.stop();
						ringer = null;
					}

					dialog.dismiss();
				}
			})
			.show();
	}
    
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	
		// Stops the alarm if the activity is destroyed while the reminder dialog is still open.
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
			ringer.stop();
			ringer = null;
		}
    	
    	TheMallApplication.getInstance().mMainActivity = null;
    	
    	// HIDE ADS if needed
    	deactivateAds();
    }
    
    /**
     * Hides the ad button when the showAds integer resource is not 1. Otherwise it reuses the
     * application's AdLoader only if that loader belongs to this activity; if not, it creates one
     * bound to this activity and its button. It then reloads on every call.
     */
    public void activateAds() {
    	
    	Button adButton = (Button)findViewById(R.id.adButton);
    	if (getResources().getInteger(R.integer.showAds) != 1) {
    		adButton.setVisibility(View.GONE);
    		return;
    	}
    	// One loader per main screen: a new main screen replaces the loader of the one before.
    	TheMallApplication app = TheMallApplication.getInstance();
    	if (app.adLoader == null || app.adLoader.context != this) {
    		app.adLoader = new AdLoader(this);
    		app.adLoader.addButton(adButton);
    	}
    	app.adLoader.reload();
    }

    /**
     * Aborts only this activity's own loader, so a loader created by a newer main screen is left
     * running.
     */
    public void deactivateAds() {
    	AdLoader adLoader = TheMallApplication.getInstance().adLoader;
    	if (adLoader != null && adLoader.context == this)
    		adLoader.abortReload();
    }
    
    /**
     * Runs copyNewDatabaseIfNeeded before the existence check so the check sees any database it
     * copied. This method does not test updateRunning itself; setupDatabase and
     * scheduleSetupDatabase do that before calling it.
     */
    private void doSetupDatabase(int mallDbid) {
    	
    	TheMallApplication app = TheMallApplication.getInstance();
    	
    	app.copyNewDatabaseIfNeeded(mallDbid);
    	
        if (app.isDatabaseExists(mallDbid)) {
        	
        	// first open the db, then do the sync..
        	app.setCurrentMallDatabase(mallDbid);
        	
        	// there is a database, only need update if needed
		    mActiveTask = new UpdateDatabaseTask();
		        
			// Empty title, indeterminate, and cancelable true, so the back key fires the listener
			// below.
			mProgressDialog = ProgressDialog.show(
					this, 
					"", 
					getString(R.string.updating), 
					true, 
					true,
					new DialogInterface.OnCancelListener() {
			
						@Override
						public void onCancel(DialogInterface dialog) {
						
							// A cancelled AsyncTask does not get onPostExecute, so this listener
							// clears both flags and shows the container itself; any scheduled
							// update is dropped.
							mActiveTask.cancel(true);
							dialog.dismiss();
							
							updateRunning = false;
							scheduleUpdate = false;
							
							container.setVisibility(View.VISIBLE);
						}
					});
	
			//...ensures that the dialog will ignore touch events outside its bounds
			mProgressDialog.setCanceledOnTouchOutside(false);
				        	
			// start the background task
	        mActiveTask.execute(mallDbid);
        }
        else {
        	// no database, ensure first time launch
		    mActiveTask = new InitDatabaseTask();
		        
			mProgressDialog = ProgressDialog.show(
					this, 
					"", 
					getString(R.string.preparing_first_time), 
					true, 
					true,
					new DialogInterface.OnCancelListener() {
			
						@Override
						public void onCancel(DialogInterface dialog) {
						
							// Cancelling the first-time setup leaves no usable database, so the
							// activity closes.
							mActiveTask.cancel(true);
							dialog.dismiss();
							finish();
						}
					});
	
			//...ensures that the dialog will ignore touch events outside its bounds
			mProgressDialog.setCanceledOnTouchOutside(false);
				        	
			// start the background task
	        mActiveTask.execute(mallDbid);
        }
        
        // Set after execute() without a race, because onPostExecute is posted to this same UI
        // thread and can only run after this method returns.
        updateRunning = true;
    }
    
    /**
     * A call made while a task runs is ignored, not deferred.
     */
    public void setupDatabase(int mallDbid) {
    	
    	if (!updateRunning) {
    		
	        container.setVisibility(View.GONE);
	    	doSetupDatabase(mallDbid);
    	}
    }
    
    /**
     * A call made while a task runs sets scheduleUpdate, so doSetupDatabase runs again when that
     * task finishes.
     */
    public void scheduleSetupDatabase(int mallDbid) {
    	
    	if (updateRunning) {
    		scheduleUpdate = true;
    	}
    	else {
    		
	        container.setVisibility(View.GONE);
	    	doSetupDatabase(mallDbid);
    	}
    }
    
    /**
     * Returns an empty string on success and the error text otherwise; onPostExecute treats any
     * non-empty result as failure. The task passes itself to initDatabaseForMall.
     */
    private class InitDatabaseTask extends AsyncTask<Integer, Void, String> {

    	int mallDbid;
    	
		protected String doInBackground(Integer... params) {
	        try  {
	        	// Saved so onPostExecute can use the same mall id.
	        	mallDbid = params[0];
	        	TheMallApplication.getInstance().initDatabaseForMall(mallDbid, this);
	            return "";
	        }  catch (Exception e) {
	            // notify with message; one without a message is named by its class
	            return e.getMessage() != null ? e.getMessage() : e.toString();
	        }
		}
		
		// can use UI thread here
		protected void onPostExecute(final String err) {
			
	        mProgressDialog.dismiss();

	        // On failure the container stays hidden and the dialog's button closes the activity;
	        // on success the new database becomes current and the screen is shown.
	        if (err.length() > 0) {
		
				new AlertDialog.Builder(TheMallActivity.this)
					.setTitle(R.string.error)
					.setMessage(R.string.init_error)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							TheMallActivity.this.finish();
						}
					})
					.show();
			} else {
				TheMallApplication.getInstance().setCurrentMallDatabase(mallDbid);
		        container.setVisibility(View.VISIBLE);    
			}
	        
	        // The flag is cleared before any scheduled replay, which sets it again through
	        // doSetupDatabase; the replay runs whether or not this init failed.
	        updateRunning = false;
	        if (scheduleUpdate) {
	        	
	        	scheduleUpdate = false;
	        	
		        container.setVisibility(View.GONE);
		    	doSetupDatabase(mallDbid);
	        }
		}
	}

    /**
     * Same result convention as InitDatabaseTask, but a failure is only shown as a toast.
     */
    private class UpdateDatabaseTask extends AsyncTask<Integer, Void, String> {

    	int mallDbid;
    	
		protected String doInBackground(Integer... params) {
	        try  {
	        	mallDbid = params[0];
	        	TheMallApplication.getInstance().updateDatabaseForMall(mallDbid, this);
	            return "";
	        }  catch (Exception e) {
	            // notify with message; one without a message is named by its class
	            return e.getMessage() != null ? e.getMessage() : e.toString();
	        }
		}
		
		// can use UI thread here
		protected void onPostExecute(final String err) {
			
	        mProgressDialog.dismiss();

	        if (err.length() > 0) {
		
				//...notify with message
	        	Toast.makeText(TheMallActivity.this, err, Toast.LENGTH_LONG).show();
			}
	        
	        // Runs on both success and failure, since an existing database was already open, and
	        // the container is shown either way.
	        TheMallApplication.getInstance().setCurrentMallDatabase(mallDbid);
	        container.setVisibility(View.VISIBLE);
	        updateRunning = false;
	        
	        if (scheduleUpdate) {
	        	
	        	scheduleUpdate = false;
	        	
		        container.setVisibility(View.GONE);
		    	doSetupDatabase(mallDbid);
	        }
		}
	}

	@Override
	protected void onRightButtonClicked(View v) {

		// Once liked, the right button refreshes by calling doSetupDatabase with the application's
		// mall id.
		if (alreadyLiked)
			doSetupDatabase(TheMallApplication.mallDbid);
		else {
			// Reads the mall record from the current database to get its Facebook address, which
			// is passed through Utils.getHttpUrl before parsing.
			Mall mall = Mall.getMallFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), TheMallApplication.mallDbid);
    		Uri facebookUrl = Uri.parse(Utils.getHttpUrl(mall.facebook));
    		Intent intent = new Intent(Intent.ACTION_VIEW, facebookUrl);
    		startActivity(intent);
    		
    		// Opening the page counts as a like: the flag is saved under the same "fb_liked" key
    		// that onCreate reads, and the icon becomes refresh, so the next click takes the
    		// refresh path.
    		alreadyLiked = true;
    		
			SharedPreferences.Editor prefEditor = privatePrefs.edit();
			prefEditor.putBoolean("fb_liked", true);
			prefEditor.commit();
    		
			Button button = (Button)v;
			button.setBackgroundResource(R.drawable.ic_refresh);
		}
			
	}

	@Override
	protected void onLeftButtonClicked(View v) {
		// The left title button opens the info screen.
		startActivity(new Intent(this, InfoActivity.class));
	}
		
}
