/*
 * Turns server JSON describing mall facilities into Facility objects and mirrors them in two
 * SQLite tables: one row per facility, plus one link row for each floor it appears on.
 * initTableForMall downloads the full list and inserts it. updateTableForMall asks only for
 * changes since the time LastUpdate stored for mall_facility and replaces each facility returned.
 * Both record that time afterwards, so createTable and LastUpdate's table must exist before either
 * runs.
 */
package com.zensato.themall.helpers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zensato.themall.TheMallApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facility {

	int dbid;
	int type_dbid;
	/**
	 * Read from JSON but not written to the table; updateInDb uses it to decide whether a changed
	 * facility is kept or dropped.
	 */
	public boolean visible;
	double latitude;
	double longitude;
	/**
	 * Floors this facility appears on; each becomes one mall_facility_floors row.
	 */
	ArrayList<Integer> floor_dbids = new ArrayList<Integer>();
	
	/**
	 * Expects a JSON array of facility objects; "[]" yields an empty list, and one malformed
	 * element aborts the whole parse with JSONException.
	 */
	public static List<Facility> parseAll(String json) throws JSONException {
		ArrayList<Facility> facilityList = new ArrayList<Facility>();
		
		JSONArray jArray = new JSONArray(json);
		int count = jArray.length();
		for(int i=0; i<count; i++) {
			JSONObject jObject = jArray.getJSONObject(i);
			facilityList.add(getFacility(jObject));
		}		
		return facilityList;
	}

	public static Facility parse(String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getFacility(jObject);
	}

	
	/**
	 * Every key must be present with the right type, since the org.json get calls throw instead of
	 * returning a default; floor_ids must be an array, possibly empty.
	 */
	private static Facility getFacility(JSONObject jobject) throws JSONException {
		Facility item = new Facility();
		item.dbid = jobject.getInt("id");
		item.type_dbid = jobject.getInt("type_id");
		item.latitude = jobject.getDouble("latitude");
		item.longitude = jobject.getDouble("longitude");
		item.visible = jobject.getBoolean("visible");
		
		JSONArray jArray = jobject.getJSONArray("floor_ids");
		int count = jArray.length();
		for(int i=0; i<count; i++) {
			item.floor_dbids.add(jArray.getInt(i));
		}
		
		return item;
	}

	public static void createTable(SQLiteDatabase db) {
        // The pair constraint stops the same facility from being linked to one floor twice.
        String sqlSchema1 = "CREATE TABLE IF NOT EXISTS mall_facility_floors ("+
        						"facility_dbid integer NOT NULL,"+
        						"floor_dbid integer NOT NULL,"+
        						"UNIQUE (facility_dbid, floor_dbid)"+
        						");";
       
        String sqlSchema2 = "CREATE TABLE IF NOT EXISTS mall_facility ("+
        						"dbid integer NOT NULL PRIMARY KEY,"+
        						"type_dbid integer NOT NULL,"+
        						"latitude real NOT NULL,"+
        						"longitude real NOT NULL"+
        						");";

		db.execSQL(sqlSchema1);
		db.execSQL(sqlSchema2);
	}
	
	public static void addToDb(SQLiteDatabase db, Facility item) {
		ContentValues newValues = new ContentValues();
		newValues.put("dbid", item.dbid);
		newValues.put("type_dbid", item.type_dbid);
		newValues.put("latitude", item.latitude);
		newValues.put("longitude", item.longitude);
		// SQLiteDatabase.insert returns -1 rather than throwing when a constraint fails, so a
		// duplicate dbid or floor pair is skipped without an exception.
		db.insert("mall_facility", null, newValues);
		
		for(int floor_dbid: item.floor_dbids) {
			newValues = new ContentValues();
			newValues.put("facility_dbid", item.dbid);
			newValues.put("floor_dbid", floor_dbid);
			db.insert("mall_facility_floors", null, newValues);			
		}
	}
	
	public static void deleteFromDb(SQLiteDatabase db, int itemid) {
		// Removes the facility and every floor link for it, so a following addToDb rebuilds the
		// links from the new floor list.
		String where = "dbid=" + itemid;
		db.delete("mall_facility", where, null);
		
		where = "facility_dbid=" + itemid;
		db.delete("mall_facility_floors", where, null);
	}
	
	public static void updateInDb(SQLiteDatabase db, Facility item) {
		try {
			deleteFromDb(db, item.dbid);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// A facility sent with visible false ends up deleted locally; one with visible true is
		// reinserted with its current fields and floors.
		if ( item.visible )
			addToDb(db, item);
	}
		
	public static void initTableForMall(int mallDbid, SQLiteDatabase db, HttpClient httpclient) throws Exception {
		
        String query = "mall/facilities/" + mallDbid + "/";
        HttpGet httpget = new HttpGet(TheMallApplication.serverUrl + query);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        // BasicResponseHandler throws for any status of 300 or more, so a failed request aborts
        // before the table is touched.
        String response = httpclient.execute(httpget, responseHandler);
        
        List<Facility> facilityList = parseAll(response);
        for (Facility facility: facilityList){
        	addToDb(db, facility);
        }
        LastUpdate.updateInDb(db, "mall_facility");
	}

	public static void updateTableForMall(int mallDbid, SQLiteDatabase db, HttpClient httpclient) throws Exception {
		
        // Passes the stored seconds value as the updated parameter, or "0" when no update has been
        // recorded for mall_facility.
        String query = "mall/facilities/" + mallDbid + "/?updated=" + LastUpdate.getLastUpdatedTime(db, "mall_facility");
        HttpGet httpget = new HttpGet(TheMallApplication.serverUrl + query);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = httpclient.execute(httpget, responseHandler);
        
        List<Facility> facilityList = parseAll(response);
        for (Facility facility: facilityList){
        	updateInDb(db, facility);
        }
        // Stamped only after every row is applied; if the request or parsing throws, the old time
        // stays and the next update asks again from it.
        LastUpdate.updateInDb(db, "mall_facility");
	}

}
