/*
 * Syncs a mall's contests from the server into the SQLite table contest_contest and reads single
 * contests back by id. Each JSON item carries store data, a prize, a question with four choices,
 * and start and end times in yyyy-MM-dd HH:mm:ss form. Dates are parsed into Date on the way in
 * and formatted back to the same text pattern for storage. initTableForMall inserts every parsed
 * contest. updateTableForMall removes each returned id and re-adds it only while it is visible and
 * not expired, so hidden or ended contests drop out of the table. LastUpdate records the sync
 * after the loop.
 */
package com.zensato.themall.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensato.themall.TheMallApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contest {
	public int dbid;
	public int store_dbid;
	public String headline;
	public String description;
	public String image;
	/**
	 * visible and expired come only from JSON; the table has no columns for them, so a Contest
	 * read from the database has both false.
	 */
	public boolean visible;
	public boolean expired;
	public String store_name;

	/**
	 * Parsed with the default time zone of the device, and formatted back with the same pattern
	 * and zone when stored.
	 */
	public Date start_time;
	public Date end_time;
	public String prize;
	public String question;
	public String choice1;
	public String choice2;
	public String choice3;
	public String choice4;	
	
	/**
	 * json holds JSON array text. Any element with a missing field or a bad date fails the whole
	 * list.
	 */
	public static List<Contest> parseAll(final String json) throws JSONException {
		ArrayList<Contest> list = new ArrayList<Contest>();
		JSONArray jArray = new JSONArray(json);	
		int count = jArray.length();
		for (int i=0; i < count; i++) {			
			list.add(Contest.getContest(jArray.getJSONObject(i)));
		}
		return list;
	}
	
	public static  Contest parse(final String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getContest(jObject);
	}

	
	/**
	 * Every key read here is required: a missing key or a value of the wrong type throws
	 * JSONException, and the whole parseAll fails with it.
	 */
	private static Contest getContest(JSONObject jobject) throws JSONException {
		Contest item = new Contest();
		item.dbid = jobject.getInt("id");
		item.image = jobject.getString("image");
		item.headline = jobject.getString("headline");
		item.description = jobject.getString("description");
		item.store_dbid = jobject.getInt("store_id");
		item.visible = jobject.getBoolean("visible");
		item.expired = jobject.getBoolean("expired");
		

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		
		// Both dates are parsed in one try, so a bad start_time stops before end_time is read.
		try {
			item.start_time = df.parse(jobject.getString("start_time"));
			item.end_time = df.parse(jobject.getString("end_time"));				
		} catch (ParseException e) {
			// The ParseException is rewrapped so callers deal with only one exception type,
			// JSONException.
			throw new JSONException("Error Parsing date");
		}

		item.store_name = jobject.getString("store_name");
		item.prize = jobject.getString("prize");
		item.question = jobject.getString("question");
		item.choice1 = jobject.getString("choice1");
		item.choice2 = jobject.getString("choice2");
		item.choice3 = jobject.getString("choice3");
		item.choice4 = jobject.getString("choice4");

		return item;
	}

	
	
	/**
	 * All text columns and both datetime columns are NOT NULL, and store_dbid is the only column
	 * that may be null.
	 */
	public static void createTable(final SQLiteDatabase db) {
		String sqlSchema = "CREATE TABLE IF NOT EXISTS contest_contest ("
			+"dbid integer NOT NULL PRIMARY KEY,"
			+"store_dbid integer ,"
			+"headline varchar(256) NOT NULL,"
			+"description text NOT NULL,"
			+"image varchar(100) NOT NULL,"
			+"store_name varchar(256) NOT NULL,"
			
			+"prize varchar(256) NOT NULL,"
			+"question text NOT NULL,"
			+"choice1 varchar(256) NOT NULL,"
			+"choice2 varchar(256) NOT NULL,"
			+"choice3 varchar(256) NOT NULL,"
			
			+"choice4 varchar(256) NOT NULL,"
			+"start_time datetime NOT NULL,"
			+"end_time datetime NOT NULL "
			+ ");";
		db.execSQL(sqlSchema);
	}
	
	public static void addToDb(final SQLiteDatabase db, final Contest item) {
		ContentValues newValues = new ContentValues();
		newValues.put ("dbid", item.dbid);
		newValues.put ("headline", item.headline);
		newValues.put ("image", item.image);
		
		newValues.put ("description", item.description);
		newValues.put ("store_dbid", item.store_dbid);
		// Uses the same pattern as getContest and getContestFromDb, so stored text parses back to
		// the same Date.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		// start_time and end_time must be set; format throws on a null Date, which only a contest
		// built outside getContest could have.
		newValues.put ("start_time", df.format(item.start_time));
		newValues.put ("end_time", df.format(item.end_time));
		newValues.put ("store_name", item.store_name);
		
		newValues.put ("prize", item.prize);
		newValues.put ("question", item.question);
		newValues.put ("choice1", item.choice1);
		newValues.put ("choice2", item.choice2);
		newValues.put ("choice3", item.choice3);
		
		newValues.put ("choice4", item.choice4);
		// The dbid primary key means inserting an id that is already stored returns -1 and leaves
		// the old row in place.
		db.insert("contest_contest", null, newValues);
	} 

	public static void deleteFromDb(final SQLiteDatabase db, final int itemid) {
		String where = "dbid="+itemid;
		db.delete("contest_contest", where, null);
	} 

	public static void updateInDb(final SQLiteDatabase db, final Contest item) {
		try {
			deleteFromDb(db, item.dbid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A contest the server marks hidden or expired is deleted and not re-added, so the table
		// holds only live contests.
		if ( item.visible&&(!item.expired)) {
			addToDb(db, item);
		}
	} 

	/**
	 * Returns null when no row has this dbid; dbid is the primary key, so at most one row can
	 * match and only the first is read.
	 */
	public static Contest getContestFromDb(final SQLiteDatabase db, final int itemid) {
		Contest item = null;
		String query = "select * from contest_contest where dbid="+itemid;
		Cursor rows = db.rawQuery(query, null);

		if (rows.moveToFirst()) {
			item = new Contest();
			item.dbid = rows.getInt(rows.getColumnIndexOrThrow("dbid"));
			item.headline = rows.getString(rows.getColumnIndexOrThrow("headline"));
			item.image = rows.getString(rows.getColumnIndexOrThrow("image"));
			item.description = rows.getString(rows.getColumnIndexOrThrow("description"));
			item.store_dbid = rows.getInt(rows.getColumnIndexOrThrow("store_dbid"));
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			// A stored date that fails to parse is ignored, leaving start_time or end_time null
			// while the rest of the contest is still returned.
			try {
				item.start_time = df.parse(rows.getString(rows.getColumnIndexOrThrow("start_time")));
				item.end_time = df.parse(rows.getString(rows.getColumnIndexOrThrow("end_time")));				
			} catch (ParseException e) {
			}

			item.store_name = rows.getString(rows.getColumnIndexOrThrow("store_name"));
			item.prize = rows.getString(rows.getColumnIndexOrThrow("prize"));
			item.question = rows.getString(rows.getColumnIndexOrThrow("question"));
			item.choice1 = rows.getString(rows.getColumnIndexOrThrow("choice1"));
			item.choice2 = rows.getString(rows.getColumnIndexOrThrow("choice2"));
			item.choice3 = rows.getString(rows.getColumnIndexOrThrow("choice3"));
			item.choice4 = rows.getString(rows.getColumnIndexOrThrow("choice4"));
	    }	        	        
		
        // The cursor is closed on both the found and the not-found path before the result is
        // returned.
        rows.close(); 
        return item;
	} 
	
	public static void initTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		// For mallDbid 5 the request goes to serverUrl + contest/contests/5/; unlike updateInDb,
		// this path does not filter on visible or expired.
		String query = "contest/contests/"+mallDbid+"/";
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Contest> list = parseAll(result);
		for (Contest ob : list) {
			addToDb(db, ob);
		}
		LastUpdate.updateInDb(db, "contest_contest");
	}

	public static void updateTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		// The updated parameter carries the stored sync time, so the server can send only contests
		// changed since then, including ones that have since become hidden or expired.
		String query = "contest/contests/"+mallDbid+"/?updated="+LastUpdate.getLastUpdatedTime(db, "contest_contest");
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Contest> list = parseAll(result);
		for (Contest ob : list) {
			updateInDb(db, ob);
		}
		LastUpdate.updateInDb(db, "contest_contest");
	}
	
}
