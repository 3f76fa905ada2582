package com.zensato.themall.helpers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New-arrival item parsed from the server JSON only; it has no table here.
 */
public class NewArrivals {	
	public int dbid;
	public int store_dbid;	
	public String image;	
	public String headline;
	public String description;

	/**
	 * Expects a top-level array. The keys "id" and "store_id" map to dbid and store_dbid. A
	 * missing key in any element fails the whole call.
	 */
	public static List<NewArrivals> parseAll(String json) throws JSONException {
		List<NewArrivals> simpleList = new ArrayList<NewArrivals>();
		
		JSONArray jArray = new JSONArray(json);
		int count = jArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = jArray.getJSONObject(i);
			NewArrivals simple = getNewArrivals(obj);
			simpleList.add(simple);
		}		
		return simpleList;
	}	

	private static NewArrivals getNewArrivals(JSONObject jobject) throws JSONException {
		NewArrivals simple = new NewArrivals();
		simple.dbid = jobject.getInt("id");
		simple.store_dbid = jobject.getInt("store_id");
		simple.image= jobject.getString("image");
		simple.headline = jobject.getString("headline");
		simple.description= jobject.getString("description");
		
		return simple;
	}	
}
