/*
 * Records which contests have been entered in the table contest_participation, one row per contest
 * id. The UNIQUE constraint makes a repeated addToDb insert fail with -1 and no exception, so each
 * id is kept once. isParticipated counts matching rows and returns true when that count is above
 * zero.
 */
package com.zensato.themall.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Participation {
	
	public static void createTable(SQLiteDatabase db) {
			String sqlSchema1 ="CREATE TABLE IF NOT EXISTS contest_participation (" +
					"contest_dbid integer NOT NULL," +
					"UNIQUE (contest_dbid)" +					
					");";
			db.execSQL(sqlSchema1);
	}	
	public static void addToDb(SQLiteDatabase db,int contestId) {	
		ContentValues newValues = new ContentValues();			
        newValues.put("contest_dbid",contestId);
        db.insert("contest_participation", null, newValues);
	}	
	public static boolean isParticipated(int contestId,SQLiteDatabase db) {
		String query= "select count(*) as count from contest_participation where contest_dbid="+contestId;
		Cursor rows =db.rawQuery(query, null);
        boolean participated = false;
        if (rows.moveToFirst()) {
        	participated = rows.getInt(rows.getColumnIndexOrThrow("count")) > 0;
        }
        rows.close();
        return participated;
	}
}
