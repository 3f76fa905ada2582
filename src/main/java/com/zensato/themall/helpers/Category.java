/*
 * Mirrors a mall's categories from the server into the mall_category SQLite table. A first load
 * goes through initTableForMall, which fetches everything and inserts it. Later loads go through
 * updateTableForMall, which sends the time LastUpdate holds for mall_category as the updated
 * parameter and swaps in each returned row. Parsing is parseAll over a JSON array, and LastUpdate
 * is called last in both paths, after the rows are written.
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

public class Category {
	int dbid;
	String name;
	String image;
	
	/**
	 * json holds JSON array text. An empty array gives an empty list; one element lacking id,
	 * image or name fails the whole parse.
	 */
	public static List<Category> parseAll(final String json) throws JSONException {
		ArrayList<Category> list = new ArrayList<Category>();
		JSONArray jArray = new JSONArray(json);	
		int count = jArray.length();
		for (int i=0; i < count; i++) {			
			list.add(Category.getCategory(jArray.getJSONObject(i)));
		}
		return list;
	}
	
	/**
	 * Takes a single JSON object, not an array, and needs the same keys.
	 */
	public static  Category parse(final String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		return getCategory(jObject);
	}

	
	/**
	 * Reads id, image and name; any missing key throws JSONException, so no half-filled Category
	 * is returned.
	 */
	private static Category getCategory(JSONObject jobject) throws JSONException {
		Category item = new Category();
		item.dbid = jobject.getInt("id");
		item.image = jobject.getString("image");
		item.name = jobject.getString("name");

		return item;
	}

	
	
	/**
	 * The table is created only if absent; both dbid and name reject duplicates.
	 */
	public static void createTable(final SQLiteDatabase db) {
		String sqlSchema = "CREATE TABLE IF NOT EXISTS mall_category ("
			+"dbid integer NOT NULL PRIMARY KEY,"
			+"name varchar(100) NOT NULL UNIQUE,"
			+"image varchar(100) NOT NULL "
			+ ");";
		db.execSQL(sqlSchema);
	}
	
	public static void addToDb(final SQLiteDatabase db, final Category item) {
		ContentValues newValues = new ContentValues();
		newValues.put ("dbid", item.dbid);
		newValues.put ("name", item.name);
		newValues.put ("image", item.image);
		// A duplicate dbid or name makes insert return -1 without an exception, so that category
		// is left out.
		db.insert("mall_category", null, newValues);
	} 

	public static void deleteFromDb(final SQLiteDatabase db, final int itemid) {
		String where = "dbid="+itemid;
		db.delete("mall_category", where, null);
	} 

	/**
	 * Delete then insert acts as an upsert keyed on dbid; the delete runs inside a try so that a
	 * failed delete still reaches addToDb.
	 */
	public static void updateInDb(final SQLiteDatabase db, final Category item) {
		try {
			deleteFromDb(db, item.dbid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		addToDb(db, item);
	} 
	
	public static void initTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		// With mallDbid 3 the URL is serverUrl + mall/categories/3/; every returned category is
		// inserted, with no delete first.
		String query = "mall/categories/"+mallDbid+"/";
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Category> list = parseAll(result);
		for (Category ob : list) {
			addToDb(db, ob);
		}
		LastUpdate.updateInDb(db, "mall_category");
	}

	public static void updateTableForMall(final int mallDbid, final SQLiteDatabase db, HttpClient httpclient) throws Exception {
		// Adds ?updated= plus the stored time, e.g. mall/categories/3/?updated= followed by that
		// value, so the server can limit the reply to changed rows.
		String query = "mall/categories/"+mallDbid+"/?updated="+LastUpdate.getLastUpdatedTime(db, "mall_category");
		HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
		ResponseHandler <String> handler = new BasicResponseHandler();
		String result =  httpclient.execute(request, handler);
		List<Category> list = parseAll(result);
		for (Category ob : list) {
			updateInDb(db, ob);
		}
		// Not reached if the request or parseAll throws, so the stored time only moves after a
		// sync that got this far.
		LastUpdate.updateInDb(db, "mall_category");
	}
	
}
