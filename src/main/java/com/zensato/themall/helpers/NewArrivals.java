/*
 * Parses a JSON array of new-arrival entries into objects, mapping "id" to dbid and "store_id" to
 * store_dbid. It has no database code. An empty array gives an empty list, and any element missing
 * a key throws JSONException for the whole list.
 */
package com.zensato.themall.helpers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewArrivals {	
	public int dbid;
	public int store_dbid;	
	public String image;	
	public String headline;
	public String description;

	public static List<NewArrivals> parseAll(String json) throws JSONException {
		List<NewArrivals> list = new ArrayList<NewArrivals>();
		
		JSONArray jArray = new JSONArray(json);
		int count = jArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = jArray.getJSONObject(i);
			NewArrivals item = getNewArrivals(obj);
			list.add(item);
		}		
		return list;
	}	

	private static NewArrivals getNewArrivals(JSONObject jobject) throws JSONException {
		NewArrivals item = new NewArrivals();
		item.dbid = jobject.getInt("id");
		item.store_dbid = jobject.getInt("store_id");
		item.image= jobject.getString("image");
		item.headline = jobject.getString("headline");
		item.description= jobject.getString("description");
		
		return item;
	}	
}
