/*
 * Caches a mall's events in the SQLite table latest_event and reads one event back by its id.
 * Events come from the server as a JSON array of objects with an id, store id, headline,
 * description, image, visibility flags and yyyy-MM-dd HH:mm:ss start and end times.
 * initTableForMall loads every event. updateTableForMall fetches changes since LastUpdate's time
 * for latest_event, and each event stays only while it is visible and not expired. Dates go to the
 * table as formatted text and are parsed again on read.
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

public class Event {
	public int dbid;
	public int store_dbid;
	public String headline;
	public String description;
	public String image;
	/**
	 * Not stored in latest_event, so events read by getEventFromDb always have these false.
	 */
	public boolean visible;
	public boolean expired;
	public Date start_time;
	public Date end_time;
	
	/**
	 * json holds JSON array text. An empty array gives an empty list; a missing field or a bad
	 * date fails the whole list.
	 */
	public static List<Event> parseAll(final String json) throws JSONException {
		ArrayList<Event> list = new ArrayList<Event>();
		JSONArray jArray = new JSONArray(json);	
		int count = jArray.length();
		for (int i=0; i < count; i++) {			
			list.add(Event.getEvent(jArray.getJSONObject(i)));
		}
		return list;
	}
	
	public static  Event parse(final String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getEvent(jObject);
	}

	
	/**
	 * Every key read here is required: a missing key or a wrong type throws JSONException, and
	 * store_id is read as an int.
	 */
	private static Event getEvent(JSONObject jobject) throws JSONException {
		Event item = new Event();
		item.dbid = jobject.getInt("id");
		item.image = jobject.getString("image");
		item.headline = jobject.getString("headline");
		item.description = jobject.getString("description");
		item.store_dbid = jobject.getInt("store_id");
		item.visible = jobject.getBoolean("visible");
		item.expired = jobject.getBoolean("expired");
		
		// A fresh SimpleDateFormat per call, using the device's default time zone; the same
		// pattern is used wherever event dates are stored or read.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

		try {
			item.start_time = df.parse(jobject.getString("start_time"));
			item.end_time = df.parse(jobject.getString("end_time"));				
		} catch (ParseException e) {
			// A bad date becomes a JSONException, so parseAll rejects the whole response rather
			// than keeping the event without dates.
			throw new JSONException("Error Parsing date");
		}

		return item;
	}

	
	
	/**
	 * store_dbid may be null; every other column is NOT NULL, and dbid is the primary key.
	 */
	public static void createTable(final SQLiteDatabase db) {
		String sqlSchema = "CREATE TABLE IF NOT EXISTS latest_event ("
			+"dbid integer NOT NULL PRIMARY KEY,"
			+"store_dbid integer ,"
			+"headline varchar(256) NOT NULL,"
			+"description text NOT NULL,"
			+"image varchar(100) NOT NULL,"
			
			+"start_time datetime NOT NULL,"
			+"end_time datetime NOT NULL "
			+ ");";
		db.execSQL(sqlSchema);
	}
	
	public static void addToDb(final SQLiteDatabase db, final Event item) {
		ContentValues newValues = new ContentValues();
		newValues.put ("dbid", item.dbid);
		newValues.put ("headline", item.headline);
		newValues.put ("image", item.image);
		
		newValues.put ("description", item.description);
		newValues.put ("store_dbid", item.store_dbid);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		// Format throws on a null Date; events from getEvent always have both dates.
		newValues.put ("start_time", df.format(item.start_time));
		newValues.put ("end_time", df.format(item.end_time));
		
		// A dbid already in the table makes insert return -1 and keeps the existing row unchanged.
		db.insert("latest_event", null, newValues);
	} 

	public static void deleteFromDb(final SQLiteDatabase db, final int itemid) {
		String where = "dbid="+itemid;
		db.delete("latest_event", where, null);
	} 

	public static void updateInDb(final SQLiteDatabase db, final Event item) {
		try {
			// The delete runs even for events about to be dropped, which is how hidden or expired
			// events leave the table.
			deleteFromDb(db, item.dbid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: visible true and expired false re-adds the event; visible false, or expired
		// true, leaves it deleted.
		if (item.visible&&(!item.expired)) {
			addToDb(db, item);
		}
	} 

	/**
	 * Returns null if no row matches; otherwise fills only the stored columns.
	 */
	public static Event getEventFromDb(final SQLiteDatabase db, final int itemid) {
		Event item = null;
		String query = "select * from latest_event where dbid="+itemid;
		Cursor rows = db.rawQuery(query, null);

		if (rows.moveToFirst()) {
			item = new Event();
			item.dbid = rows.getInt(rows.getColumnIndexOrThrow("dbid"));
			item.headline = rows.getString(rows.getColumnIndexOrThrow("headline"));
			item.image = rows.getString(rows.getColumnIndexOrThrow("image"));
			item.description = rows.getString(rows.getColumnIndexOrThrow("description"));
			item.store_dbid = rows.getInt(rows.getColumnIndexOrThrow("store_dbid"));
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			// A date that does not parse is skipped without error and leaves that field null.
			try {
				item.start_time = df.parse(rows.getString(rows.getColumnIndexOrThrow("start_time")));
				item.end_time = df.parse(rows.getString(rows.getColumnIndexOrThrow("end_time")));				
			} catch (ParseException e) {
			}

	    }	        	        
		
        // Closing here covers both the hit and the miss; the cursor is not used after this.
        rows.close(); 
        return item;
	} 
	
	public static void initTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		// Example: mallDbid 5 requests serverUrl + latest/events/5/; a status of 300 or more makes
		// BasicResponseHandler throw before any row is written.
		String query = "latest/events/"+mallDbid+"/";
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Event> list = parseAll(result);
		for (Event ob : list) {
			addToDb(db, ob);
		}
		LastUpdate.updateInDb(db, "latest_event");
	}

	public static void updateTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		String query = "latest/events/"+mallDbid+"/?updated="+LastUpdate.getLastUpdatedTime(db, "latest_event");
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Event> list = parseAll(result);
		for (Event ob : list) {
			updateInDb(db, ob);
		}
		// Called only after the loop ends without an exception, so a failed fetch or parse leaves
		// the earlier time for the next updated= query.
		LastUpdate.updateInDb(db, "latest_event");
	}
	
}
