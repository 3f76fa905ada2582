/*
 * Keeps a local set of favorite store ids in a one-column SQLite table; adding and removing are
 * plain inserts and deletes by id.
 */
package com.zensato.themall.helpers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class FavoriteStore {

	public static void createTable(SQLiteDatabase db) {
        // UNIQUE makes re-adding an id a no-op: insert reports -1 instead of creating a second
        // row.
        String sqlSchema1 = "CREATE TABLE IF NOT EXISTS favorite_stores ("+
        						"store_dbid integer NOT NULL,"+
        						"UNIQUE (store_dbid)"+
        						");";
       
		db.execSQL(sqlSchema1);
	}
	
	public static void addToDb(SQLiteDatabase db, int storeId) {
		ContentValues newValues = new ContentValues();
		newValues.put("store_dbid", storeId);
		db.insert("favorite_stores", null, newValues);
	}
	
	public static void deleteFromDb(SQLiteDatabase db, int itemid) {
		String where = "store_dbid=" + itemid;
		db.delete("favorite_stores", where, null);
	}
	
}
