/*
 * Opens the app's SQLite file with the name and version fixed in DBString, creating its tables
 * from DBString.CREATE_TABLES and rebuilding them from scratch on upgrade.
 */
package com.example.wondershare.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IMDBHelper extends SQLiteOpenHelper {

	public IMDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The name and version parameters are ignored; the DBString values are used instead.
		super(context, DBString.DB_NAME, factory, DBString.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : DBString.CREATE_TABLES)
			db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String sql : DBString.TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + sql);
		}
		for (String sql : DBString.CREATE_TABLES)
			db.execSQL(sql);
	}
}
