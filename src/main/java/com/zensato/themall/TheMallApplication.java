/*
 * Holds process-wide state: server and media URLs, one open per-mall SQLite database, an HTTP
 * client, and foreground tracking fed by activity callbacks. Each mall's data lives in a file
 * named "Mall_<dbid>.db". It is either copied from bundled assets (copyNewDatabaseIfNeeded, then
 * copyDatabaseFromRes) or built in a ".db.temp" file that replaces the real one only when the
 * calling AsyncTask was not cancelled. setCurrentMallDatabase opens one of these files for the
 * rest of the app. onActivityPause and onActivityResume switch ads and may restart the main
 * screen, so mMainActivity must be set before they run.
 */
package com.zensato.themall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zensato.themall.helpers.Brand;
import com.zensato.themall.helpers.Category;
import com.zensato.themall.helpers.Contest;
import com.zensato.themall.helpers.Event;
import com.zensato.themall.helpers.Facility;
import com.zensato.themall.helpers.FacilityType;
import com.zensato.themall.helpers.FavoriteStore;
import com.zensato.themall.helpers.Floor;
import com.zensato.themall.helpers.LastUpdate;
import com.zensato.themall.helpers.Mall;
import com.zensato.themall.helpers.Offer;
import com.zensato.themall.helpers.Participation;
import com.zensato.themall.helpers.SessionStoreApp;
import com.zensato.themall.helpers.Store;
import com.zensato.themall.helpers.Utils;
import com.cyveto.ae.KhalidiyahMall.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class TheMallApplication extends Application {
	/**
	 * Assigned in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static TheMallApplication sInstance;
	// default, replaced from resources in onCreate
	public static String serverUrl = "http://10.0.2.2:8000/";
	/**
	 * Built from the default serverUrl when the class loads, and rebuilt in onCreate once
	 * serverUrl comes from resources.
	 */
	public static String mediaUrl = serverUrl + "media/";
	/**
	 * The value -1 marks a multi-mall build (see isMultiMallApp). Any other value is the id of the
	 * single mall.
	 */
	public static int mallDbid = 1;
	public static boolean parkingReminderPending = false;
	/**
	 * Moment the app left the foreground, or null while it is active. onActivityResume uses it to
	 * measure the time away.
	 */
	private Date mInactiveSince;
	public TheMallActivity mMainActivity = null;
    private DefaultHttpClient mHttpClient = new DefaultHttpClient();
    public AdLoader adLoader = null;
    
    /**
     * Copied from the static mallDbid when the object is built, then changed only by
     * setCurrentMallDatabase.
     */
    public int currentMallDbid = mallDbid;
    public SQLiteDatabase currentMallDb = null; 
    
    private boolean mInForeground = false;
    
    public static TheMallApplication getInstance(){
    	return sInstance;
    }
    
    public DefaultHttpClient getHttpClient(){
    	return mHttpClient;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // load values from resources
        serverUrl = getString(R.string.server_url);
        mediaUrl = serverUrl + "media/";
        
        SessionStoreApp.restore();
        // Must be initialised before any ImageLoader use, such as the loader field in
        // TitledActivity. Timeouts are 60 s to read and 15 s to connect.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
    		.httpReadTimeout(60000)
    		.httpConnectTimeout(15000)
    		.denyCacheImageMultipleSizesInMemory()
    		.build();
        ImageLoader.getInstance().init(config);
    }
    
    public boolean isMultiMallApp(){
    	return mallDbid == -1;
    }
    
    /**
     * A missing cookie counts as expired. Otherwise the cookie's own expiry is checked against the
     * current time.
     */
    public static boolean isSessionExpired(){
    	Cookie sessionCookie = SessionStoreApp.getAppSessionCookie();
    	return sessionCookie == null ? true : sessionCookie.isExpired(new Date());
    }
    
    /**
     * Only checks that the file exists. It does not open it or check its schema.
     */
    public boolean isDatabaseExists(int dbid){
    	String dbName = "Mall_"+dbid+".db";
    	String dbPath = getDatabasePath(dbName).getAbsolutePath();
    	File dbFile = new File(dbPath);
        
        return dbFile.exists();
    }
    
    /**
     * The previous handle is closed first, so only one mall database stays open. If the file is
     * new, opening it through MallDbHelper creates every table.
     */
    public void setCurrentMallDatabase(int dbid){
    	if(currentMallDb != null)
    		currentMallDb.close();
    	
    	String dbName = "Mall_"+dbid+".db";
    	MallDbHelper dbHelper = new MallDbHelper(this, dbName, null, 1);
    	currentMallDb = dbHelper.getWritableDatabase();
    	currentMallDbid = dbid;
    }
    
    public SQLiteDatabase getCurrentMallDatabase(){
    	return currentMallDb;
    }
    
    /**
     * Streams serverUrl + "download/latestdb/<dbid>/" into filename in 1024-byte chunks,
     * overwriting the file. Any I/O error reaches the caller after both streams are closed.
     */
    public void downloadLatestDatabase(int dbid, String filename) throws Exception {
    	String query = "download/latestdb/" + dbid + "/";

    	URL url = new URL(serverUrl + query);
        URLConnection connection = url.openConnection();
        connection.connect();

        // download the file
        InputStream input = new BufferedInputStream(url.openStream());
        OutputStream output = null;
        try {
            output = new FileOutputStream(filename);

            byte data[] = new byte[1024];

            while (true) {
                int count = input.read(data);
               if (count == -1)
            	   break;

                output.write(data, 0, count);
            }

            output.flush();
        } finally {
            if (output != null)
                output.close();
            input.close();
        }
    }
    
    /**
     * Builds a new mall database off to the side, so a failed or cancelled run never touches
     * Mall_<dbid>.db.
     */
    public void initDatabaseForMall(int dbid, AsyncTask<?,?,?> task) throws Exception{
    	String dbTmpName = "Mall_"+dbid+".db.temp";
    	String dbName = "Mall_"+dbid+".db";
    	
    	SQLiteDatabase mallDb;
        // create empty database
    	MallDbHelper dbHelper = new MallDbHelper(this, dbTmpName, null, 1);
    	mallDb = dbHelper.getWritableDatabase();
    	mallDb.close();
    	Utils.removeFile(getDatabasePath(dbTmpName).getAbsolutePath());
    	
    	downloadLatestDatabase(dbid, getDatabasePath(dbTmpName).getAbsolutePath());

        // Cancellation is checked after each step. Returning early leaves the temp file in place
        // and skips the final rename.
        if(task.isCancelled())
    		return;

        // Tables are filled in a fixed order: Mall, Floor, Category, Brand, FacilityType,
        // Facility, Store, Event, Offer, then Contest.
        MallDbHelper updateDbHelper = new MallDbHelper(this, dbTmpName, null, 1);
    	mallDb = updateDbHelper.getWritableDatabase();
    	HttpClient httpclient = new DefaultHttpClient();
    	try {
    		Mall.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Floor.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Category.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Brand.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		FacilityType.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Facility.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Store.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Event.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Offer.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Contest.updateTableForMall(dbid, mallDb, httpclient);
    		
    		if(task.isCancelled())
    			return;
    	}
	    finally{
	    	// Runs on every path, including an early return on cancel or an exception, so the
	    	// client and the temp database are always released.
	    	httpclient.getConnectionManager().shutdown();
	    	mallDb.close();
	    }
    	// Example: if the task is cancelled after Brand, Mall_5.db stays as it was and the partial
    	// Mall_5.db.temp is left behind.
    	if(!task.isCancelled())
    		Utils.renameFile(getDatabasePath(dbTmpName).getAbsolutePath(), getDatabasePath(dbName).getAbsolutePath());
    }
    
    /**
     * Works on a copy of the existing Mall_<dbid>.db, so that file must already exist. Only the
     * tables listed below are refreshed; FacilityType and Facility are not touched here. Contest
     * is updated before Offer.
     */
    public void updateDatabaseForMall(int dbid, AsyncTask<?,?,?> task) throws Exception{
    	String dbTmpName = "Mall_"+dbid+".db.temp";
    	String dbName = "Mall_"+dbid+".db";
    	Utils.removeFile(getDatabasePath(dbTmpName).getAbsolutePath());
    	Utils.copyFile(getDatabasePath(dbName).getAbsolutePath(), getDatabasePath(dbTmpName).getAbsolutePath());
    	
 		MallDbHelper dbHelper = new MallDbHelper(this, dbTmpName, null, 1);
    	SQLiteDatabase mallDb = dbHelper.getWritableDatabase();
    	HttpClient httpclient = new DefaultHttpClient();
    	try
    	{
    		Mall.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Floor.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Category.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Brand.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Store.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Event.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Contest.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    		Offer.updateTableForMall(dbid, mallDb, httpclient);
    		if(task.isCancelled())
    			return;
    	}
    	finally{
    		httpclient.getConnectionManager().shutdown();
    		mallDb.close();
    	}
    	if(!task.isCancelled())
    		Utils.renameFile(getDatabasePath(dbTmpName).getAbsolutePath(), getDatabasePath(dbName).getAbsolutePath());
    }

    /**
     * Replaces Mall_<dbid>.db with the copy bundled under assets "db/". If no file exists yet, an
     * empty database is created first so the databases directory is there.
     */
    public void copyDatabaseFromRes(int dbid){
    	String dbName = "Mall_"+dbid+".db";
    	
    	SQLiteDatabase mallDb;
        boolean dbExist = isDatabaseExists(dbid);
        if(!dbExist)
        {
        	// create empty database 
        	MallDbHelper dbHelper = new MallDbHelper(this, dbName, null, 1);
        	mallDb = dbHelper.getWritableDatabase();
        	mallDb.close();
        }

        Utils.removeFile(getDatabasePath(dbName).getAbsolutePath());
        
        InputStream myinput = null;
        OutputStream myoutput = null;
        try {
        	myinput = getAssets().open("db/"+dbName);

			String outfilename = getDatabasePath(dbName).getAbsolutePath();

			//Open the database file as the output stream
			myoutput = new FileOutputStream(outfilename);

        	//transfer bytes from the inputfile to the outputfile
        	byte[] buffer = new byte[1024];
        	int length;
        	// The loop stops as soon as read returns 0 or less.
        	while ((length = myinput.read(buffer))>0){
        		myoutput.write(buffer, 0, length);
        	}

        	//Close the streams
	    	myoutput.flush();
        	myoutput.close();
       		myinput.close();
        } catch (Exception e) {
        	// A partial copy is removed, so that the caller builds the database from the server
        	// instead of opening a broken file.
        	try {
        		if (myoutput != null)
        			myoutput.close();
        		if (myinput != null)
        			myinput.close();
        	} catch (Exception ignored) {
        	}
        	Utils.removeFile(getDatabasePath(dbName).getAbsolutePath());
        }
        
        // Stores the bundled version so copyNewDatabaseIfNeeded skips the copy until the resource
        // value changes; after a failed copy the database built from the server stands in for it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        int appDbVersion = getResources().getInteger(R.integer.dbVersion);
		editor.putInt("currentDbVersion", appDbVersion);
		editor.commit();
    }
    
    /**
     * Copies when the file is missing, or when the stored version (0 if never stored) differs from
     * R.integer.dbVersion. Example: stored 3 and resource 4 means the file is replaced by the
     * bundled copy, dropping any server updates.
     */
    public void copyNewDatabaseIfNeeded(int dbid){
    	if(isDatabaseExists(dbid)){
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			int dbver = settings.getInt("currentDbVersion", 0);
			int appDbVersion = getResources().getInteger(R.integer.dbVersion);
			if(dbver != appDbVersion)
				copyDatabaseFromRes(dbid);
    	}
		else
			copyDatabaseFromRes(dbid);
    }
    
    /**
     * Uses fixed version 1 and an empty onUpgrade, so onCreate is the only schema code. It runs
     * only for a file without a schema and creates 13 tables.
     */
    static class MallDbHelper extends SQLiteOpenHelper {
        public MallDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LastUpdate.createTable(db);
            Mall.createTable(db);
            Floor.createTable(db);
            Category.createTable(db);
            Brand.createTable(db);
            FacilityType.createTable(db);
            Facility.createTable(db);
            Store.createTable(db);
            Event.createTable(db);
            Offer.createTable(db);
            FavoriteStore.createTable(db);
            Contest.createTable(db);
            Participation.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
    
    /**
     * Looks at the top task only. It returns true when that task's top activity belongs to another
     * package, and false when the list is empty.
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) 
        {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) 
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Records the time only and leaves mInForeground unchanged. The next onActivityResume still
     * measures the time away from this moment.
     */
    public void onForeignActivityLaunched(Activity activity){
    	mInactiveSince = new Date();
    }
    
    public void onActivityPause(Activity activity){
    	// A finishing activity is left out, so closing one of the app's own screens does not count
    	// as leaving the app.
    	if(activity.isFinishing())
    		return;
    	
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	
    	// Leaving the foreground means another package is on top or the screen is off. In that
    	// case ads are paused through mMainActivity, which must not be null.
    	if(isApplicationBroughtToBackground(this) || !pm.isScreenOn())
    	{
    		mInactiveSince = new Date();
    		mInForeground = false;
        	mMainActivity.deactivateAds();
    	}
    }
    
    /**
     * Every resume clears mInactiveSince and marks the app as in the foreground. Ads are
     * reactivated only when a time away was recorded.
     */
    public void onActivityResume(Activity activity){
    	if(mInactiveSince != null)
    	{
	    	Date now = new Date();
			// Example: left at 10:00:00 and resumed at 12:05:00 gives 7500 s, which is at least
			// 7200, so TheMallActivity is brought back with FLAG_ACTIVITY_CLEAR_TOP.
			long secondsInactive = (now.getTime() - mInactiveSince.getTime())/1000;
			// restart from the main activity after two hours in background
			if(secondsInactive >= 7200L)
			{
				Intent intent = new Intent(mMainActivity, TheMallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mMainActivity.startActivity(intent);
			}
			mMainActivity.activateAds();
    	}
		mInactiveSince = null;
		mInForeground = true;
    }
    
    public boolean isInForeground(){
    	return mInForeground;
    }
    public void setInBackground(){
    	mInForeground = false;
    }
}
