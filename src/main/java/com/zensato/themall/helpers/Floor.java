/*
 * Maps mall floors between server JSON, the mall_floor SQLite table and Floor objects. Floors
 * arrive through initTableForMall, a full download, or updateTableForMall, which fetches changes
 * since the stamp LastUpdate keeps for mall_floor. During updates, hidden floors are removed
 * rather than stored. getFloorsFromDb then reads the stored floors back, sorted by level.
 */
package com.zensato.themall.helpers;

import android.content.ContentValues;
import android.database.Cursor;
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

public class Floor {
	
	public int dbid;
	public int level;
	public String name;
	public String mapimage;
	public String maphtml;
	/**
	 * Parsed from JSON but never stored; updateInDb uses it to keep or drop a floor.
	 */
	public boolean visible;
	
	/**
	 * Expects a JSON array; an empty array yields an empty list, and any bad element throws before
	 * anything is returned.
	 */
	public static List<Floor> parseAll(String json) throws JSONException {
		ArrayList<Floor> floorList = new ArrayList<Floor>();
		
		JSONArray jArray = new JSONArray(json);
		int count = jArray.length();
		for(int i=0; i<count; i++) {
			JSONObject jObject = jArray.getJSONObject(i);
			floorList.add(getFloor(jObject));
		}		
		return floorList;
	}

	public static Floor parse(String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getFloor(jObject);
	}

	
	/**
	 * All six keys are required; org.json's getters throw JSONException on a missing key or wrong
	 * type, for example a level string that is not numeric.
	 */
	private static Floor getFloor(JSONObject jobject) throws JSONException {
		Floor floor = new Floor();
		floor.dbid = jobject.getInt("id");
		floor.level = jobject.getInt("level");
		floor.name = jobject.getString("name");
		floor.mapimage = jobject.getString("mapimage");
		floor.maphtml = jobject.getString("maphtml");
		floor.visible = jobject.getBoolean("visible");
		return floor;
	}

	public static void createTable(SQLiteDatabase db) {
        String sqlSchema = "CREATE TABLE IF NOT EXISTS mall_floor ("+
        						"dbid integer NOT NULL PRIMARY KEY,"+
        						"level integer NOT NULL,"+
        						"name varchar(100) NOT NULL,"+ 
        						"mapimage varchar(100) NOT NULL,"+ 
        						"maphtml text NOT NULL"+ 
        			       ");";

		db.execSQL(sqlSchema);
	}
	
	public static void addToDb(SQLiteDatabase db, Floor item) {
		ContentValues newValues = new ContentValues();
		newValues.put("dbid", item.dbid);
		newValues.put("level", item.level);
		newValues.put("name", item.name);
		newValues.put("mapimage", item.mapimage);
		newValues.put("maphtml", item.maphtml);
		
		// With dbid as the primary key, inserting an id already present returns -1 and leaves the
		// old row unchanged.
		db.insert("mall_floor", null, newValues);
		
	}
	
	public static void deleteFromDb(SQLiteDatabase db, int itemid) {
		String where = "dbid=" + itemid;
		db.delete("mall_floor", where, null);
	}
	
	public static void updateInDb(SQLiteDatabase db, Floor item) {
		try {
			deleteFromDb(db, item.dbid);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// A floor sent with visible false is only deleted, so it no longer appears in
		// getFloorsFromDb.
		if ( item.visible )
			addToDb(db, item);
	}
	
	public static List<Floor> getFloorsFromDb(SQLiteDatabase db) {
		ArrayList<Floor> floorList = new ArrayList<Floor>();

		// Ascending level order: levels 2, -1 and 0 come back as -1, 0, 2.
		String query = "select dbid, level, mapimage, maphtml, name from mall_floor order by level asc";
		Cursor rows = db.rawQuery(query, null);
		
		// moveToFirst is false on an empty table, giving an empty list; otherwise the do-while
		// reads each row once.
		if (rows.moveToFirst()) {
			do {
				Floor item = new Floor();
				item.dbid = rows.getInt(rows.getColumnIndexOrThrow("dbid"));
				item.level = rows.getInt(rows.getColumnIndexOrThrow("level"));
				item.name = rows.getString(rows.getColumnIndexOrThrow("name"));
				item.mapimage = rows.getString(rows.getColumnIndexOrThrow("mapimage"));
				item.maphtml = rows.getString(rows.getColumnIndexOrThrow("maphtml"));
				// visible is not a column, so each returned floor keeps the default false.
				floorList.add(item);
			} while ( rows.moveToNext() );
		}
		// Closed after reading to release the cursor; the list keeps only the values already read
		// from it.
		rows.close();
		return floorList;
	}
	
	public static void initTableForMall(int mallDbid, SQLiteDatabase db, HttpClient httpclient) throws Exception {
		
        String query = "mall/floors/" + mallDbid + "/";
        HttpGet httpget = new HttpGet(TheMallApplication.serverUrl + query);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = httpclient.execute(httpget, responseHandler);
        List<Floor> floorList = parseAll(response);
        for (Floor floor: floorList){
        	addToDb(db, floor);
        }
        LastUpdate.updateInDb(db, "mall_floor");
	}

	public static void updateTableForMall(int mallDbid, SQLiteDatabase db, HttpClient httpclient) throws Exception {
		
        // A first sync with no stored stamp sends updated=0.
        String query = "mall/floors/" + mallDbid + "/?updated=" + LastUpdate.getLastUpdatedTime(db, "mall_floor");
        HttpGet httpget = new HttpGet(TheMallApplication.serverUrl + query);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = httpclient.execute(httpget, responseHandler);
        List<Floor> floorList = parseAll(response);
        for (Floor floor: floorList){
        	updateInDb(db, floor);
        }
        // The stamp is written after the loop; a thrown exception leaves the previous stamp in
        // place.
        LastUpdate.updateInDb(db, "mall_floor");		
	}
}
