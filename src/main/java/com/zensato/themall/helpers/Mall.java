/*
 * Maps one mall record between the server's JSON, the public fields of a Mall object and the
 * SQLite table mall_mall. initTableForMall fetches one mall by id, parses it with parse/getMall
 * and inserts it with addToDb. updateTableForMall sends the last sync time and, when a record
 * comes back, replaces the row with updateInDb, which deletes and then inserts. Both record the
 * sync through LastUpdate under the key "mall_mall", so createTable must have run before either
 * method, and before getMallFromDb reads a row back.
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

/**
 * Plain data holder whose fields match the table's columns one for one, so every column that
 * createTable declares is written by addToDb and read by getMallFromDb.
 */
public class Mall {
	public int dbid;
	public String name;
	public String description;
	public String image;
	public String locality;
	public String city;
	public String state;
	public String country;
	public String address;
	public String website;
	public String email;
	public String phone;
	public String contact;	
	public String facebook;
	public String twitter;
	public String youtube;
	public String googleplus;
	public String pinterest;
	public String opening_hours;
	public String guest_services;
	public double latitude;
	public double longitude;
	public String location_image;

	public String directions;
	
	/**
	 * Builds the query by appending the id, so id 7 gives "select * from mall_mall where dbid=7".
	 * It returns null when no row matches and otherwise fills every field from the first row.
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column name is absent from the
	 * result.
	 */
	public static Mall getMallFromDb(SQLiteDatabase db,long mallId) {
		String query= "select * from mall_mall where dbid="+mallId;
		Cursor rows =db.rawQuery(query, null);
		Mall item = null;
        if (rows.moveToFirst()) {
        	item = new Mall();
        	item.dbid = rows.getInt(rows.getColumnIndexOrThrow("dbid"));
 	        item.name = rows.getString(rows.getColumnIndexOrThrow("name"));
 	        item.description = rows.getString(rows.getColumnIndexOrThrow("description"));
 	        item.image= rows.getString(rows.getColumnIndexOrThrow("image"));
	        item.locality = rows.getString(rows.getColumnIndexOrThrow("locality"));
	        item.city = rows.getString(rows.getColumnIndexOrThrow("city"));
	        item.state = rows.getString(rows.getColumnIndexOrThrow("state"));
	        item.country = rows.getString(rows.getColumnIndexOrThrow("country"));
	        item.address = rows.getString(rows.getColumnIndexOrThrow("address"));
 	       item.website = rows.getString(rows.getColumnIndexOrThrow("website"));
	        item.email= rows.getString(rows.getColumnIndexOrThrow("email"));
	        item.phone = rows.getString(rows.getColumnIndexOrThrow("phone"));
	        item.contact= rows.getString(rows.getColumnIndexOrThrow("contact"));
	        item.facebook= rows.getString(rows.getColumnIndexOrThrow("facebook"));
	        item.twitter = rows.getString(rows.getColumnIndexOrThrow("twitter"));
	        item.youtube = rows.getString(rows.getColumnIndexOrThrow("youtube"));
	        item.googleplus= rows.getString(rows.getColumnIndexOrThrow("googleplus"));
	        item.pinterest= rows.getString(rows.getColumnIndexOrThrow("pinterest"));
	        item.opening_hours = rows.getString(rows.getColumnIndexOrThrow("opening_hours"));
	        item.guest_services = rows.getString(rows.getColumnIndexOrThrow("guest_services"));
	        item.latitude = rows.getDouble(rows.getColumnIndexOrThrow("latitude"));
	        item.longitude = rows.getDouble(rows.getColumnIndexOrThrow("longitude"));
	        item.location_image = rows.getString(rows.getColumnIndexOrThrow("location_image"));
	        item.directions = rows.getString(rows.getColumnIndexOrThrow("directions"));
        }
        // The cursor is closed before returning in both the found and the not-found case.
        rows.close();
        return item;
	}
	
	/**
	 * Expects a top-level JSON array of mall objects; an empty array gives an empty list, and one
	 * element with a missing key throws JSONException for the whole call.
	 */
	public static List<Mall> parseAll(String json) throws JSONException {
		ArrayList<Mall> mallList = new ArrayList<Mall>();
		
		JSONArray jArray = new JSONArray(json);
		int count = jArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = jArray.getJSONObject(i);
			Mall mall = getMall(obj);
			mallList.add(mall);
		}		
		return mallList;
	}
	
	/**
	 * Expects a single JSON object rather than an array; the single-record endpoints use this
	 * form.
	 */
	public static Mall parse(String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getMall(jObject);		
	}
	
	/**
	 * The server key "id" maps to dbid, and every other key has the same name as its field;
	 * latitude and longitude are read as doubles and the rest as strings.
	 */
	private static Mall getMall(JSONObject jobject) throws JSONException {
		Mall mall = new Mall();
		mall.dbid = jobject.getInt("id");
		mall.name = jobject.getString("name");
		mall.description = jobject.getString("description");
		mall.image= jobject.getString("image");
		mall.locality = jobject.getString("locality");
		mall.city= jobject.getString("city");
		mall.state = jobject.getString("state");
		mall.country= jobject.getString("country");
		
		mall.address= jobject.getString("address");
		mall.website = jobject.getString("website");
		mall.email= jobject.getString("email");
		mall.phone = jobject.getString("phone");
		mall.contact= jobject.getString("contact");
		
		mall.facebook= jobject.getString("facebook");
		mall.twitter = jobject.getString("twitter");
		mall.youtube = jobject.getString("youtube");
		mall.googleplus= jobject.getString("googleplus");
		mall.pinterest= jobject.getString("pinterest");
		
		mall.opening_hours = jobject.getString("opening_hours");
        mall.guest_services = jobject.getString("guest_services");
        mall.latitude = jobject.getDouble("latitude");
        mall.longitude = jobject.getDouble("longitude");
        mall.location_image = jobject.getString("location_image");
        
        mall.directions = jobject.getString("directions");
        
		return mall;
	}	
	
	/**
	 * IF NOT EXISTS lets this run on every start without error. Every column is NOT NULL, so a
	 * Mall with any null field cannot be inserted. SQLite does not enforce the varchar lengths.
	 */
	public static void createTable(SQLiteDatabase db) {
		String sqlSchema ="CREATE TABLE IF NOT EXISTS mall_mall (" +
				"dbid integer NOT NULL PRIMARY KEY," +
				"name varchar(100) NOT NULL," +
				"description text NOT NULL," +
				"image varchar(100) NOT NULL," +
				"locality varchar(100) NOT NULL," +
				"city varchar(50) NOT NULL," +
				"state varchar(50) NOT NULL," +
				"country varchar(50) NOT NULL," +
				
				"address text NOT NULL," +
				"website varchar(200) NOT NULL," +
				"email varchar(75) NOT NULL," +
				"phone varchar(100) NOT NULL," +
				"contact text NOT NULL," +
				
				"facebook varchar(256) NOT NULL," +
				"twitter varchar(256) NOT NULL," +
				"youtube varchar(256) NOT NULL," +
				"googleplus varchar(256) NOT NULL," +
				"pinterest varchar(256) NOT NULL," +
				
				"opening_hours text NOT NULL," +
				"guest_services text NOT NULL," +
				
				"latitude real NOT NULL," +
				"longitude real NOT NULL," +
				"location_image varchar(100) NOT NULL," +
				
				"directions text NOT NULL" +
				" );";
		
		db.execSQL(sqlSchema);
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure. A dbid that
	 * already exists (the primary key) or a null field therefore leaves the table unchanged
	 * without an exception, which is why updateInDb deletes first.
	 */
	public static void addToDb(SQLiteDatabase db,Mall mall) {	
		ContentValues newValues = new ContentValues();			
        newValues.put("dbid",mall.dbid);	           
        newValues.put("name", mall.name);
        newValues.put("description", mall.description);
        newValues.put("image", mall.image);
        newValues.put("locality",mall.locality);
        newValues.put("city", mall.city);
        newValues.put("state", mall.state);
        newValues.put("country", mall.country);
        
        newValues.put("address",mall.address);
        newValues.put("website", mall.website);
        newValues.put("email", mall.email);
        newValues.put("phone", mall.phone);
        newValues.put("contact",mall.contact);
        
        newValues.put("facebook",mall.facebook);
        newValues.put("twitter", mall.twitter);
        newValues.put("youtube", mall.youtube);
        newValues.put("googleplus", mall.googleplus);
        newValues.put("pinterest",mall.pinterest);
        
        newValues.put("opening_hours", mall.opening_hours);
        newValues.put("guest_services",mall.guest_services);
        
        newValues.put("latitude", mall.latitude);
        newValues.put("longitude", mall.longitude);
        newValues.put("location_image", mall.location_image);
        
        newValues.put("directions", mall.directions);

        db.insert("mall_mall", null, newValues);
  	}

	/**
	 * The id is concatenated into the where clause; an id with no row deletes nothing and raises
	 * no error.
	 */
	public static void deleteFromDb(SQLiteDatabase db,int mallid) {		
		String where = "dbid="+mallid;
		db.delete("mall_mall",where , null);
	}
	
	/**
	 * Replaces a row as delete-then-insert, outside a transaction. A failed delete is only
	 * printed, and the insert is still attempted.
	 */
	public static void updateInDb(SQLiteDatabase db,Mall mall) {
		try {
			deleteFromDb(db,mall.dbid);
		}catch(Exception e) {
			e.printStackTrace();
		}	
		addToDb(db,mall);
	}	
	

	/**
	 * For id 7 the request path is serverUrl + "mall/mall/7/". BasicResponseHandler throws for a
	 * status of 300 or above, so nothing is written and LastUpdate is not touched in that case.
	 */
	public static void initTableForMall(int mallDbid,SQLiteDatabase db,HttpClient httpclient) throws Exception {		 		
		String query = "mall/mall/"+mallDbid+"/";		
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);		
		ResponseHandler<String> handler = new BasicResponseHandler();    	
        String result = httpclient.execute(request, handler);        
        Mall ob = Mall.parse(result);
        Mall.addToDb(db,ob);        
        LastUpdate.updateInDb(db, "mall_mall");                
	}
	/**
	 * Appends "?updated=" with the time that LastUpdate recorded for mall_mall, so the server can
	 * answer relative to the previous sync.
	 */
	public static void updateTableForMall(int mallDbid,SQLiteDatabase db,HttpClient httpclient) throws Exception {
		String query = "mall/mall/"+mallDbid+"/?updated="+LastUpdate.getLastUpdatedTime(db, "mall_mall");		
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);		
		ResponseHandler<String> handler = new BasicResponseHandler();    	
        String result = httpclient.execute(request, handler);
        // A body that is exactly the text "null" is taken to mean there is no record to apply, and
        // the stored row is kept.
        if (!result.equals("null")) {
	        Mall ob = Mall.parse(result);
	        Mall.updateInDb(db,ob);
        }   
        // The sync time is refreshed even when nothing was applied, so the next request asks only
        // about changes after this call.
        LastUpdate.updateInDb(db,"mall_mall");        	
	}
	
}
