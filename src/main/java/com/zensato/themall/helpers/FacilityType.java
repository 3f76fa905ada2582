/*
 * Parses facility-type records (id, name, image) from server JSON and stores them in the
 * mall_facilitytype table. initTableForMall fetches a mall's full list and inserts it.
 * updateTableForMall fetches with the stamp LastUpdate holds for mall_facilitytype and replaces
 * each returned row. Types carry no visibility flag, so every returned type is reinserted.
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

public class FacilityType {

	int dbid;
	String image;
	String name;
	
	public static List<FacilityType> parseAll(String json) throws JSONException {
		ArrayList<FacilityType> facilityTypeList = new ArrayList<FacilityType>();
		
		JSONArray jArray = new JSONArray(json);
		int count = jArray.length();
		for(int i=0; i<count; i++) {
			JSONObject jObject = jArray.getJSONObject(i);
			facilityTypeList.add(getFacilityType(jObject));
		}		
		return facilityTypeList;
	}

	public static FacilityType parse(String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getFacilityType(jObject);
	}

	
	/**
	 * name and image must be present as strings; a missing key throws JSONException and fails the
	 * whole list.
	 */
	private static FacilityType getFacilityType(JSONObject jobject) throws JSONException {
		FacilityType item = new FacilityType();
		item.dbid = jobject.getInt("id");
		item.image = jobject.getString("image");
		item.name = jobject.getString("name");
		return item;
	}

	public static void createTable(SQLiteDatabase db) {
        String sqlSchema = "CREATE TABLE IF NOT EXISTS mall_facilitytype ("+
        						"dbid integer NOT NULL PRIMARY KEY,"+
        						"name varchar(100) NOT NULL UNIQUE,"+ 
        						"image varchar(100) NOT NULL "+ 
        			       ");";

		db.execSQL(sqlSchema);
	}
	
	public static void addToDb(SQLiteDatabase db, FacilityType item) {
		ContentValues newValues = new ContentValues();
		newValues.put("dbid", item.dbid);
		newValues.put("name", item.name);
		newValues.put("image", item.image);
		
		db.insert("mall_facilitytype", null, newValues);
		
	}
	
	public static void deleteFromDb(SQLiteDatabase db, int itemid) {
		String where = "dbid=" + itemid;
		db.delete("mall_facilitytype", where, null);
	}
	
	/**
	 * Delete-then-insert replaces the row by dbid; if no row existed yet, the type is simply
	 * added.
	 */
	public static void updateInDb(SQLiteDatabase db, FacilityType item) {
		try {
			deleteFromDb(db, item.dbid);
		} catch(Exception e) {
			e.printStackTrace();
		}
		addToDb(db, item);
	}
	
	public static void initTableForMall(int mallDbid, SQLiteDatabase db, HttpClient httpclient) throws Exception {
		
        String query = "mall/facilitytypes/" + mallDbid + "/";
        HttpGet httpget = new HttpGet(TheMallApplication.serverUrl + query);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = httpclient.execute(httpget, responseHandler);
        List<FacilityType> facilityList = parseAll(response);
        for (FacilityType item: facilityList){
        	addToDb(db, item);
        }
        LastUpdate.updateInDb(db, "mall_facilitytype");
	}

	public static void updateTableForMall(int mallDbid, SQLiteDatabase db, HttpClient httpclient) throws Exception {
		
        // Sends "0" on the first run, when no stamp exists for mall_facilitytype, and otherwise
        // the Unix seconds of the last sync.
        String query = "mall/facilitytypes/" + mallDbid + "/?updated=" + LastUpdate.getLastUpdatedTime(db, "mall_facilitytype");
        HttpGet httpget = new HttpGet(TheMallApplication.serverUrl + query);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String response = httpclient.execute(httpget, responseHandler);
        List<FacilityType> facilityList = parseAll(response);
        for (FacilityType item: facilityList){
        	updateInDb(db, item);
        }
        // Recorded after all returned types are written, so the next update starts from this
        // moment.
        LastUpdate.updateInDb(db, "mall_facilitytype");
	}

}
