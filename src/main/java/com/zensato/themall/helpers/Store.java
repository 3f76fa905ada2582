/*
 * Holds one mall store's details and moves them between the server's JSON and a local SQLite
 * cache. Server text becomes Store objects through parseAll or parse, which both build each object
 * in getStore. addToDb writes a store into mall_store and into three link tables for floors,
 * categories and brands, and getStoreFromDb reads the main row back. initTableForMall fetches a
 * mall's full store list and inserts it. updateTableForMall fetches only what changed since the
 * time kept by LastUpdate and replaces each store through updateInDb. createTable must run before
 * any insert, and mall_category and mall_brand should already be filled so that addToDb can copy
 * their names.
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

public class Store {

    public int dbid;
    public String name;
    public String shopno;
    public String description;
    public String image;
    public String website;
    public String email;
    public String phone;
    public String contact;
    public String facebook;
    public String twitter;
    public String googleplus;
    public String pinterest;
    public String youtube;
    public String opening_hours;
    /**
     * Filled only by getStore from JSON; getStoreFromDb leaves this list and the other id and tag
     * lists empty, so cached floors are read with getFloorsForStore instead.
     */
    public ArrayList<Integer> floor_dbids = new ArrayList<Integer>();
    public ArrayList<Integer> category_dbids = new ArrayList<Integer>();
    public ArrayList<Integer> brand_dbids = new ArrayList<Integer>();
    public ArrayList<String> tags = new ArrayList<String>();
    public double latitude, longitude;
    public boolean want_reviews;
    public String new_arrivals_name;
    /**
     * Comes only from JSON and has no column in mall_store, so a store read from the database has
     * it false; updateInDb uses it to decide whether to insert the store again.
     */
    public boolean visible;
    /**
     * Whole number only: getStore truncates the server value, so 4.7 becomes 4.
     */
    public int rating;

    public Store(){}

    /**
     * Returns null when no row has this dbid. dbid is the primary key, so at most one row can
     * match and only the first is read.
     */
    public static Store getStoreFromDb(SQLiteDatabase db, long storeId){
        Store item = null;
        String query = "select * from mall_store where dbid="+storeId;
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            item = new Store();
            item.dbid = rows.getInt(rows.getColumnIndexOrThrow("dbid"));
            item.name = rows.getString(rows.getColumnIndexOrThrow("name"));
            item.shopno = rows.getString(rows.getColumnIndexOrThrow("shopno"));
            item.description = rows.getString(rows.getColumnIndexOrThrow("description"));
            item.image = rows.getString(rows.getColumnIndexOrThrow("image"));
            item.website = rows.getString(rows.getColumnIndexOrThrow("website"));
            item.email = rows.getString(rows.getColumnIndexOrThrow("email"));
            item.phone = rows.getString(rows.getColumnIndexOrThrow("phone"));
            item.contact = rows.getString(rows.getColumnIndexOrThrow("contact"));
            item.facebook = rows.getString(rows.getColumnIndexOrThrow("facebook"));
            item.twitter = rows.getString(rows.getColumnIndexOrThrow("twitter"));
            item.youtube = rows.getString(rows.getColumnIndexOrThrow("youtube"));
            item.googleplus = rows.getString(rows.getColumnIndexOrThrow("googleplus"));
            item.pinterest = rows.getString(rows.getColumnIndexOrThrow("pinterest"));
            item.opening_hours = rows.getString(rows.getColumnIndexOrThrow("opening_hours"));
            item.latitude = rows.getDouble(rows.getColumnIndexOrThrow("latitude"));
            item.longitude = rows.getDouble(rows.getColumnIndexOrThrow("longitude"));
            // The column holds 1 or 0, because addToDb puts a Boolean into ContentValues; any
            // nonzero value reads as true.
            item.want_reviews = (rows.getInt(rows.getColumnIndexOrThrow("want_reviews")) != 0);
            item.new_arrivals_name = rows.getString(rows.getColumnIndexOrThrow("new_arrivals_name"));
            item.rating = rows.getInt(rows.getColumnIndexOrThrow("rating"));
        }
        rows.close();
        return item;
    }

    /**
     * The string must be a JSON array of store objects. An empty array gives an empty list. One
     * bad element throws JSONException, and then no list is returned at all.
     */
    public static List<Store> parseAll(String str) throws JSONException {
        ArrayList<Store> list = new ArrayList<Store>();
        JSONArray jArray = new JSONArray(str);

        int count = jArray.length();
        for (int i = 0; i < count; i++) {
            list.add(getStore(jArray.getJSONObject(i)));
        }
        return list;
    }

    public static Store parse(String str) throws JSONException {
        JSONObject jObject = new JSONObject(str);
        return getStore(jObject);
    }

    /**
     * Every key read here is required, since the get methods throw JSONException when a key is
     * missing. Each of the four arrays must also be present, even if it is empty.
     */
    private static Store getStore(JSONObject jobject) throws JSONException {

        Store s = new Store();
        s.dbid = jobject.getInt("id");
        s.name = jobject.getString("name");
        s.shopno = jobject.getString("shopno");
        s.description = jobject.getString("description");
        s.image = jobject.getString("image");
        s.website = jobject.getString("website");
        s.email = jobject.getString("email");
        s.phone = jobject.getString("phone");
        s.contact = jobject.getString("contact");
        s.facebook = jobject.getString("facebook");
        s.twitter = jobject.getString("twitter");
        s.youtube = jobject.getString("youtube");
        s.googleplus = jobject.getString("googleplus");
        s.pinterest = jobject.getString("pinterest");
        s.opening_hours = jobject.getString("opening_hours");
        s.latitude = jobject.getDouble("latitude");
        s.longitude = jobject.getDouble("longitude");
        s.want_reviews  = jobject.getBoolean("want_reviews");
        s.new_arrivals_name = jobject.getString("new_arrivals_name");
        s.visible = jobject.getBoolean("visible");
        // The cast drops the fraction toward zero, so 3.9 becomes 3.
        s.rating = (int)(jobject.getDouble("rating"));

        JSONArray jArray = jobject.getJSONArray("floor_ids");
        int count = jArray.length();
        for (int i = 0; i < count; i++) {
            s.floor_dbids.add(jArray.getInt(i));
        }

        jArray = jobject.getJSONArray("category_ids");
        count = jArray.length();
        for (int i = 0; i < count; i++) {
            s.category_dbids.add(jArray.getInt(i));
        }

        jArray = jobject.getJSONArray("brand_ids");
        count = jArray.length();
        for (int i = 0; i < count; i++) {
            s.brand_dbids.add(jArray.getInt(i));
        }

        // Each tag is an object, and only its name string is kept.
        jArray = jobject.getJSONArray("tags");
        count = jArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject ob = jArray.getJSONObject(i);
            s.tags.add(ob.getString("name"));
        }

        return s;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless, but it also means an existing table is never
     * changed to a new schema. The UNIQUE pairs on the link tables reject a second identical store
     * and target link.
     */
    public static void createTable(SQLiteDatabase db) {
        String sqlSchema1 = "CREATE TABLE IF NOT EXISTS mall_store_floors"
                + " (store_dbid integer NOT NULL,"
                + "floor_dbid integer NOT NULL,"
                + "UNIQUE (store_dbid, floor_dbid));";

        String sqlSchema2 = "CREATE TABLE IF NOT EXISTS mall_store_categories"
                + " (store_dbid integer NOT NULL,"
                + "category_dbid integer NOT NULL,"
                + "UNIQUE (store_dbid, category_dbid));";

        String sqlSchema3 = "CREATE TABLE IF NOT EXISTS mall_store_brands"
                + " (store_dbid integer NOT NULL,"
                + "brand_dbid integer NOT NULL,"
                + "UNIQUE (store_dbid, brand_dbid));";

        // The tags, categories and brands columns hold names joined with ", ", written by addToDb.
        // There is no column for visible or for the id lists.
        String sqlSchema4 = "CREATE TABLE IF NOT EXISTS mall_store"
                + " (dbid integer NOT NULL PRIMARY KEY,"
                + "name varchar(100) NOT NULL,"
                + "shopno varchar(100) NOT NULL,"
                + "description text NOT NULL,"
                + "image varchar(100) NOT NULL,"
                + "website varchar(200) NOT NULL,"
                + "email varchar(75) NOT NULL,"
                + "phone varchar(100) NOT NULL,"
                + "contact text NOT NULL,"
                + "facebook varchar(256) NOT NULL,"
                + "twitter varchar(256) NOT NULL,"
                + "googleplus varchar(256) NOT NULL,"
                + "pinterest varchar(256) NOT NULL,"
                + "youtube varchar(256) NOT NULL,"
                + "opening_hours text NOT NULL,"
                + "tags text NOT NULL,"
                + "categories text NOT NULL,"
                + "brands text NOT NULL,"
                + "latitude real NOT NULL,"
                + "longitude real NOT NULL,"
                + "rating integer NOT NULL,"
                + "want_reviews bool NOT NULL,"
                + "new_arrivals_name varchar(100) NOT NULL);";

        db.execSQL(sqlSchema1);
        db.execSQL(sqlSchema2);
        db.execSQL(sqlSchema3);
        db.execSQL(sqlSchema4);
    }

    /**
     * The order matters. The main row goes in first, with empty category and brand text to satisfy
     * NOT NULL. The link rows follow. Then the names are looked up through those links and written
     * into the main row. If a row with the same dbid already exists, the main insert fails inside
     * db.insert, which returns -1 rather than throwing. updateInDb deletes first for that reason.
     */
    public static void addToDb(SQLiteDatabase db, Store item) {
        ContentValues newValues = new ContentValues();
        newValues.put("dbid", item.dbid);
        newValues.put("name", item.name);
        newValues.put("shopno", item.shopno);
        newValues.put("description", item.description);
        newValues.put("image", item.image);
        newValues.put("website", item.website);
        newValues.put("email", item.email);
        newValues.put("phone",item.phone);
        newValues.put("contact",item.contact);
        newValues.put("facebook", item.facebook);
        newValues.put("twitter", item.twitter);
        newValues.put("youtube", item.youtube);
        newValues.put("googleplus", item.googleplus);
        newValues.put("pinterest", item.pinterest);
        newValues.put("opening_hours", item.opening_hours);
        newValues.put("want_reviews", item.want_reviews);
        newValues.put("latitude", item.latitude);
        newValues.put("longitude", item.longitude);
        newValues.put("rating", item.rating);
        newValues.put("new_arrivals_name",item.new_arrivals_name);

        // Joins the tags with ", " and none after the last one. For example, ["Shoes","Kids"]
        // becomes "Shoes, Kids", and no tags gives "".
        String tagText = "";
        int count = item.tags.size();
        for (int i = 0; i < count; i++) {
            tagText += item.tags.get(i);
            if (i != count - 1) {
                tagText += ", ";
            }
        }
        newValues.put("tags", tagText);

        // These are placeholders for the NOT NULL columns; the real names are written by the
        // update at the end of this method.
        newValues.put("categories", "");
        newValues.put("brands", "");

        db.insert("mall_store", null, newValues);


        for (int ob : item.floor_dbids) {
            newValues = new ContentValues();
            newValues.put("store_dbid", item.dbid);
            newValues.put("floor_dbid", ob);
            db.insert("mall_store_floors", null, newValues);
        }

        for (int ob : item.category_dbids) {
            newValues = new ContentValues();
            newValues.put("store_dbid", item.dbid);
            newValues.put("category_dbid", ob);
            db.insert("mall_store_categories", null, newValues);
        }

        for (int ob : item.brand_dbids) {
            newValues = new ContentValues();
            newValues.put("store_dbid", item.dbid);
            newValues.put("brand_dbid", ob);
            db.insert("mall_store_brands", null, newValues);
        }

        // This has to come after the link inserts above, because getCategories and getBrands join
        // on mall_store_categories and mall_store_brands.
        String cats = getCategories(item.dbid,db);
        String brands = getBrands(item.dbid,db);
        newValues = new ContentValues();
        newValues.put("categories", cats);
        newValues.put("brands", brands);
        String where = "dbid="+item.dbid;
        db.update("mall_store", newValues, where, null);
    }

    /**
     * Removes the main row and all its link rows; an id with no rows changes nothing.
     */
    public static void deleteFromDb(SQLiteDatabase db, int itemid) {

        String where = "dbid=" + itemid;
        db.delete("mall_store", where, null);

        where = "store_dbid=" + itemid;
        db.delete("mall_store_floors", where, null);

        where = "store_dbid=" + itemid;
        db.delete("mall_store_categories", where, null);

        where = "store_dbid=" + itemid;
        db.delete("mall_store_brands", where, null);
    }

    /**
     * Replaces a cached store by deleting it and adding it again. A store that arrives with
     * visible false stays deleted, which is how hidden stores leave the cache. A failure in the
     * delete is printed and ignored, and the insert is still tried.
     */
    public static void updateInDb(SQLiteDatabase db, Store item) {

        try {
            deleteFromDb(db, item.dbid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A store whose delete failed may still have its old row, and then the main insert in
        // addToDb is rejected by the primary key.
        if (item.visible) {
            addToDb(db, item);
        }
    }

    /**
     * This fills the tables without deleting anything first, so a store whose dbid is already
     * cached keeps its old row. The whole response is parsed before any insert. A network or JSON
     * error therefore writes nothing and leaves the LastUpdate time unchanged.
     */
    public static void initTableForMall(int mallDbid, SQLiteDatabase db,
            HttpClient httpclient) throws Exception {

        // For mallDbid 12 the request goes to serverUrl + "mall/stores/12/".
        String query = "mall/stores/"+mallDbid+"/";
        HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
        ResponseHandler<String> handler = new BasicResponseHandler();
        String result = httpclient.execute(request, handler);

        List<Store> list = Store.parseAll(result);
        for (Store ob : list) {
            Store.addToDb(db, ob);
        }

        // Records the sync time, which updateTableForMall later sends as its updated parameter.
        LastUpdate.updateInDb(db, "mall_store");
    }

    /**
     * Sends the last sync time so the server returns only stores that changed since then. Each
     * returned store is replaced through updateInDb, so both changed and newly hidden stores are
     * handled.
     */
    public static void updateTableForMall(int mallDbid, SQLiteDatabase db,
            HttpClient httpclient) throws Exception {

        // For mallDbid 12 this gives "mall/stores/12/?updated=" followed by the stored time for
        // mall_store.
        String query = "mall/stores/"+mallDbid+"/?updated="+
                LastUpdate.getLastUpdatedTime(db, "mall_store");
        HttpGet request = new HttpGet(TheMallApplication.serverUrl+query);
        ResponseHandler<String> handler = new BasicResponseHandler();
        String result = httpclient.execute(request, handler);

        List<Store> list = Store.parseAll(result);
        for (Store ob : list) {
            Store.updateInDb(db, ob);
        }
        // This is reached only after every store is applied. If any step throws, the old time
        // stays, and the next call asks for the same changes again.
        LastUpdate.updateInDb(db, "mall_store");
    }

    /**
     * This is an inner join, so a linked category id with no row in mall_category adds nothing. A
     * separator follows each name except the last: three rows give "A, B, C", and no rows give "".
     */
    public static String getCategories(int storeId, SQLiteDatabase db) {
        String categories = "";
        String query = "select mall_category.name from mall_category, "
                + "mall_store_categories where "
                + "mall_store_categories.store_dbid=" + storeId
                + " and mall_store_categories.category_dbid=mall_category.dbid";
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            int count = rows.getCount();
            do {
                categories += rows.getString(rows.getColumnIndexOrThrow("name"));
                if (rows.getPosition() < count - 1) {
                    categories += ", ";
                }
            } while (rows.moveToNext());

        }
        rows.close();
        return categories;
    }

    /**
     * Works the same way as getCategories, over mall_store_brands and mall_brand.
     */
    public static String getBrands(int storeId, SQLiteDatabase db) {
        String brands = "";
        String query = "select mall_brand.name from mall_brand, "
                + "mall_store_brands where mall_store_brands.store_dbid="+storeId
                + " and mall_store_brands.brand_dbid=mall_brand.dbid";
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            int count = rows.getCount();
            do {
                brands += rows.getString(rows.getColumnIndexOrThrow("name"));
                if (rows.getPosition() < count - 1) {
                    brands += ", ";
                }
            } while (rows.moveToNext());

        }
        rows.close();
        return brands;
    }


    /**
     * count(*) always returns exactly one row, so the result depends only on whether latest_offer
     * has at least one row for this store.
     */
    public static boolean hasOffers(int storeId, SQLiteDatabase db) {
        boolean running = false;
        String query = "select count(*) as count from latest_offer where store_dbid="+storeId;
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            if(rows.getInt(rows.getColumnIndexOrThrow("count")) > 0) {
                running =true;
            }
        }
        rows.close();
        return running;
    }


    /**
     * Same count check as hasOffers, over favorite_stores.
     */
    public static boolean isFavorite(int storeId, SQLiteDatabase db) {
        boolean fav = false;
        String query = "select count(*) as count from favorite_stores where store_dbid="+storeId;
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            if(rows.getInt(rows.getColumnIndexOrThrow("count")) > 0) {
                fav =true;
            }
        }
        rows.close();
        return fav;
    }

    /**
     * Same count check as hasOffers, over contest_contest.
     */
    public static boolean hasContests(int storeId, SQLiteDatabase db) {
        boolean hasContests = false;
        String query = "select count(*) as count from contest_contest where store_dbid="+storeId;
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            if(rows.getInt(rows.getColumnIndexOrThrow("count")) > 0) {
                hasContests =true;
            }
        }
        rows.close();
        return hasContests;
    }

    /**
     * Returns floor ids in ascending order, or an empty list when the store has no floor links.
     */
    public static List<Integer> getFloorsForStore(SQLiteDatabase db, int storeId) {
        ArrayList<Integer> floorList = new ArrayList<Integer>();
        String query = "select floor_dbid from mall_store_floors"+
                " where store_dbid="+storeId+" order by floor_dbid asc";
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            do {
                floorList.add(rows.getInt(
                        rows.getColumnIndexOrThrow("floor_dbid")));
            } while (rows.moveToNext());
        }
        rows.close();
        return floorList;
    }

    /**
     * Changes only the cached value. The next updateTableForMall that returns this store replaces
     * the whole row, including the rating, with the server's data.
     */
    public static void updateRatingOfStore(SQLiteDatabase db, int storeId, int rating) {
        ContentValues newValues = new ContentValues();
        newValues.put("rating", rating);
        String where = "dbid="+storeId;
        db.update("mall_store", newValues, where, null);
    }

    /**
     * SQLite compares numbers by value, so an int argument such as 3 matches a stored 3.0, but
     * never a stored 3.5. The loop keeps overwriting storeId, so with several matches the last row
     * wins, and 0 is returned when none match.
     */
    public static int getStoreIdFromLocation(SQLiteDatabase db,int floorDbid, int latitude,int longitude) {
        int storeId = 0;
        String query = "select mall_store.dbid from mall_store,mall_store_floors"
                + " where mall_store.latitude=" + latitude
                + " and mall_store.longitude=" + longitude
                + " and mall_store_floors.store_dbid=mall_store.dbid"
                + " and mall_store_floors.floor_dbid="+floorDbid;
        Cursor rows = db.rawQuery(query, null);
        if (rows.moveToFirst()) {
            do {
                storeId = rows.getInt(rows.getColumnIndexOrThrow("dbid"));
            } while (rows.moveToNext());
        }
        rows.close();
        return storeId;
    }
}
