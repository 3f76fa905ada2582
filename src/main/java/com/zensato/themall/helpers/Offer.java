/*
 * Maps offers between the server's JSON, Offer objects and the SQLite table latest_offer.
 * initTableForMall inserts every offer a mall returns. updateTableForMall deletes each returned
 * offer and re-inserts it only if it is visible and not expired. Both mark the sync through
 * LastUpdate under "latest_offer". Dates use one pattern throughout, and tags are stored as a
 * single comma-joined text column, so createTable must run before the other database methods.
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

public class Offer {
	public int dbid;	
	public int store_dbid;
	public String store_name;

	public String headline;
	public String image;
	public String description;
	public Date start_time;
	public Date end_time;
	
	public boolean visible;
	public boolean expired;
	
	/**
	 * Created with the object so getOffer can append tags directly, in the order of the JSON
	 * array.
	 */
	public ArrayList<String> tags = new ArrayList<String>();

	public static List<Offer> parseAll(String json) throws JSONException {
		List<Offer> offerList = new ArrayList<Offer>();
		
		JSONArray jArray = new JSONArray(json);
		int count = jArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = jArray.getJSONObject(i);
			Offer offer = getOffer(obj);
			offerList.add(offer);
		}		
		return offerList;
	}	
	
	public static Offer parse(String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getOffer(jObject);		
	}
	
	/**
	 * Reads the store's name and id along with the visible and expired flags. The table keeps no
	 * column for the flags; they are only used by updateInDb to decide whether to re-insert.
	 */
	private static Offer getOffer(JSONObject jobject) throws JSONException {
		Offer offer = new Offer();
		offer.dbid = jobject.getInt("id");
		offer.image = jobject.getString("image");
		offer.headline = jobject.getString("headline");
		offer.description = jobject.getString("description");
		offer.store_dbid = jobject.getInt("store_id");
		offer.store_name = jobject.getString("store_name");
		offer.visible = jobject.getBoolean("visible");
		offer.expired = jobject.getBoolean("expired");
		

		// The pattern uses a 24-hour clock and the device's default time zone. addToDb and
		// getOfferFromDb use the same pattern, so a stored value parses back to the same instant.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			offer.start_time = df.parse(jobject.getString("start_time"));
			offer.end_time = df.parse(jobject.getString("end_time"));
		} catch (ParseException e) {
			// The ParseException is rethrown as JSONException so callers handle a single exception
			// type, and a bad date aborts the whole parse.
			throw new JSONException("Error Parsing date");
		}
		
		// Each tag is an object, and only its "name" is kept; for example,
		// [{"name":"Sale"},{"name":"Shoes"}] gives ["Sale","Shoes"].
		JSONArray jArray = jobject.getJSONArray("tags");
		int count = jArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject ob = jArray.getJSONObject(i);
			offer.tags.add(ob.getString("name"));
		}
		return offer;
	}	
	
	/**
	 * store_dbid is the only nullable column; tags and both times are required as text.
	 */
	public static void createTable(SQLiteDatabase db) {
		String sqlSchema1 ="CREATE TABLE IF NOT EXISTS latest_offer (" +
				"dbid integer NOT NULL PRIMARY KEY," +
				"store_dbid integer ," +								
				"headline varchar(256) NOT NULL," +
				"description text NOT NULL," +
				"image varchar(100) NOT NULL," +				
				"store_name varchar(256) NOT NULL," +
				"tags text NOT NULL," +
				
				"start_time datetime NOT NULL," +
				"end_time datetime NOT NULL" +
				" );";
		
		db.execSQL(sqlSchema1);
	}
	
	
	public static void addToDb(SQLiteDatabase db,Offer item) {	
		ContentValues newValues = new ContentValues();			
        newValues.put("dbid",item.dbid);
        newValues.put("headline", item.headline);
        newValues.put("image", item.image);
        newValues.put("description", item.description);
        newValues.put("store_dbid",item.store_dbid);
        

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        newValues.put("start_time", df.format(item.start_time));
        newValues.put("end_time", df.format(item.end_time));

        newValues.put("store_name", item.store_name);
        // Joins the tags with ", " and omits it after the last one, so ["Sale","Shoes"] becomes
        // "Sale, Shoes". An empty list gives "", which still satisfies NOT NULL.
        String tagText = "";
        int count=item.tags.size();
        for (int i=0;i<count;i++) {
        	tagText+=item.tags.get(i);
        	if (i!=count-1) {
        		tagText+= ", ";
        	}        	
        }
        newValues.put("tags",tagText );
        // As with any SQLiteDatabase.insert, a dbid that already exists returns -1 and leaves the
        // old row in place.
        db.insert("latest_offer", null, newValues);

	}	
	public static void deleteFromDb(SQLiteDatabase db,int itemid) {		
		String where = "dbid="+itemid;
		db.delete("latest_offer",where , null);
	}
	
	/**
	 * The delete runs first and the add is conditional, so an offer that comes back hidden or
	 * expired ends up removed from the table.
	 */
	public static void updateInDb(SQLiteDatabase db,Offer item) {	
		try {
			deleteFromDb(db,item.dbid);
		}catch(Exception e) {
			e.printStackTrace();
		}
		if (item.visible && !item.expired) {			
			addToDb(db,item);
		}
	}
	
	/**
	 * Returns null when no row matches. store_name and tags are not read back into the object. If
	 * a stored time does not match the pattern, the catch leaves that time null, and the end time
	 * too when the start fails.
	 */
	public static Offer getOfferFromDb(SQLiteDatabase db,int itemid) {
		String query= "select * from latest_offer where dbid="+itemid;
		Cursor rows =db.rawQuery(query, null);
        Offer item = null;
        if (rows.moveToFirst()) {
        	item = new Offer();
   	        item.dbid = rows.getInt(rows.getColumnIndexOrThrow("dbid"));
   	        item.headline = rows.getString(rows.getColumnIndexOrThrow("headline"));
   	        item.image = rows.getString(rows.getColumnIndexOrThrow("image"));
   	        item.description = rows.getString(rows.getColumnIndexOrThrow("description"));
   	     item.store_dbid = rows.getInt(rows.getColumnIndexOrThrow("store_dbid"));
   	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		     try {
		     	item.start_time = df.parse(rows.getString(rows.getColumnIndexOrThrow("start_time")));
		      	item.end_time = df.parse(rows.getString(rows.getColumnIndexOrThrow("end_time")));
		     } catch (ParseException e) {
			
		     }
        }
        rows.close();
        return item;
	}	
	
	/**
	 * For mall id 7 the path is serverUrl + "latest/offers/7/". All parsed offers are inserted,
	 * whatever their visible and expired flags.
	 */
	public static void initTableForMall(int mallDbid,SQLiteDatabase db,HttpClient httpclient) throws Exception {		 		
		String query = "latest/offers/"+mallDbid+"/";
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler<String> handler = new BasicResponseHandler();    	
        String result = httpclient.execute(request, handler);
        List<Offer> allobs = Offer.parseAll(result);
        for (Offer ob:allobs) {        
        	Offer.addToDb(db,ob);
        }
        LastUpdate.updateInDb(db,"latest_offer");
	}
	
	/**
	 * The body must parse as a JSON array. An empty array changes no rows but still refreshes the
	 * sync time.
	 */
	public static void updateTableForMall(int mallDbid,SQLiteDatabase db,HttpClient httpclient) throws Exception {		 		
		String query = "latest/offers/"+mallDbid+"/?updated="+LastUpdate.getLastUpdatedTime(db, "latest_offer");
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler<String> handler = new BasicResponseHandler();    	
        String result = httpclient.execute(request, handler);
        List<Offer> allobs = Offer.parseAll(result);
        for (Offer ob:allobs) {       	 
        	Offer.updateInDb(db,ob);
        }   
        LastUpdate.updateInDb(db,"latest_offer");		
	}

}
