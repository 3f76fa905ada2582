/*
 * Records, for each synced table name, the Unix time in seconds of its last completed download.
 * The other helpers read this back as the updated parameter for incremental requests.
 */
package com.zensato.themall.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class LastUpdate {

	String table_name;
	String update_time;
		
	public static void createTable(SQLiteDatabase db) {
        String sqlSchema = "CREATE TABLE IF NOT EXISTS last_update ("+
        						"table_name varchar(100) NOT NULL UNIQUE,"+
        						"update_time varchar(100) NOT NULL "+ 
        			       ");";

		db.execSQL(sqlSchema);
	}
	
	private static void addToDb(SQLiteDatabase db, String tbName) {
		// Milliseconds divided by 1000 give whole seconds: 12345678 ms becomes "12345".
		long t = new Date().getTime() / 1000;
		String uptime = "" + t;
		
		ContentValues newValues = new ContentValues();
		newValues.put("table_name", tbName);
		newValues.put("update_time", uptime);
		
		db.insert("last_update", null, newValues);
		
	}
	
	private static void deleteFromDb(SQLiteDatabase db, String tbName) {
		String where = "table_name='" + tbName + "'";
		db.delete("last_update", where, null);
	}
	
	/**
	 * table_name is UNIQUE, so the old row is removed first; otherwise the insert would fail and
	 * the stale time would remain.
	 */
	public static void updateInDb(SQLiteDatabase db, String tbName) {
		try {
			deleteFromDb(db, tbName);
		} catch(Exception e) {
			e.printStackTrace();
		}
		addToDb(db, tbName);
	}
	
	public static String getLastUpdatedTime(SQLiteDatabase db, String tbName) {

		String[] result_columns = new String[] { 
				"update_time"
		};
		
		// Returned when no row exists for the table, that is, before its first download.
		String updatedTime = "0";

		String where = "table_name=\"" +tbName+"\"";
		String whereArgs[] = null;
		String groupBy = null;
		String having = null;
		String order = null;

		Cursor selectedRow = db.query( "last_update", result_columns, where,
		whereArgs, groupBy, having, order );
		
		if (selectedRow.moveToFirst()) {
			updatedTime = selectedRow.getString(selectedRow.getColumnIndexOrThrow("update_time"));
		}

		selectedRow.close();

		return updatedTime;
	}
	
}
