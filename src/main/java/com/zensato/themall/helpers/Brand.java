/*
 * Keeps a local SQLite copy of a mall's brands in the mall_brand table, built from the server's
 * JSON. initTableForMall fetches the full list and inserts each row. updateTableForMall asks only
 * for changes since the time LastUpdate returns for mall_brand, and replaces each row by delete
 * then insert. Both parse with parseAll and call LastUpdate only after the rows are written, so
 * createTable must have run first.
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

public class Brand {
	int dbid;
	String name;
	String image;
	
	/**
	 * json holds JSON array text. An empty array gives an empty list; one element lacking id,
	 * image or name throws, and no list is returned.
	 */
	public static List<Brand> parseAll(final String json) throws JSONException {
		ArrayList<Brand> list = new ArrayList<Brand>();
		JSONArray jArray = new JSONArray(json);	
		int count = jArray.length();
		for (int i=0; i < count; i++) {			
			list.add(Brand.getBrand(jArray.getJSONObject(i)));
		}
		return list;
	}
	
	public static  Brand parse(final String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getBrand(jObject);
	}

	
	/**
	 * The server key id becomes dbid; getInt and getString throw JSONException when a key is
	 * missing.
	 */
	private static Brand getBrand(JSONObject jobject) throws JSONException {
		Brand item = new Brand();
		item.dbid = jobject.getInt("id");
		item.image = jobject.getString("image");
		item.name = jobject.getString("name");

		return item;
	}

	
	
	/**
	 * IF NOT EXISTS lets this run on every open; name must be unique as well as dbid.
	 */
	public static void createTable(final SQLiteDatabase db) {
		String sqlSchema = "CREATE TABLE IF NOT EXISTS mall_brand ("
			+"dbid integer NOT NULL PRIMARY KEY,"
			+"name varchar(100) NOT NULL UNIQUE,"
			+"image varchar(100) NOT NULL "
			+ ");";
		db.execSQL(sqlSchema);
	}
	
	public static void addToDb(final SQLiteDatabase db, final Brand item) {
		ContentValues newValues = new ContentValues();
		newValues.put ("dbid", item.dbid);
		newValues.put ("name", item.name);
		newValues.put ("image", item.image);
		// insert returns -1 rather than throwing on a constraint clash, so a brand whose dbid or
		// name is already stored is not added.
		db.insert("mall_brand", null, newValues);
	} 

	public static void deleteFromDb(final SQLiteDatabase db, final int itemid) {
		// itemid is an int, so the clause is plain text such as dbid=42.
		String where = "dbid="+itemid;
		db.delete("mall_brand", where, null);
	} 

	public static void updateInDb(final SQLiteDatabase db, final Brand item) {
		try {
			// Removing the old row first lets the insert below reuse the same dbid; an id with no
			// row deletes nothing.
			deleteFromDb(db, item.dbid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		addToDb(db, item);
	} 
	
	public static void initTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		// For mallDbid 7 this requests serverUrl + mall/brands/7/; BasicResponseHandler throws for
		// any status of 300 or more.
		String query = "mall/brands/"+mallDbid+"/";
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Brand> list = parseAll(result);
		for (Brand ob : list) {
			addToDb(db, ob);
		}
		// Reached only when fetch and parse succeed, so a failed sync keeps the previous recorded
		// time.
		LastUpdate.updateInDb(db, "mall_brand");
	}

	public static void updateTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		String query = "mall/brands/"+mallDbid+"/?updated="+LastUpdate.getLastUpdatedTime(db, "mall_brand");
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Brand> list = parseAll(result);
		for (Brand ob : list) {
			updateInDb(db, ob);
		}
		LastUpdate.updateInDb(db, "mall_brand");
	}
	
}
