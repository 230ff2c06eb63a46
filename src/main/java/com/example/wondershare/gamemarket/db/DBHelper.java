/*
 * Creates the SQLite database at version 1 with two tables: app_infos holds one record per app and
 * its state, and download_info holds download progress keyed by URL.
 */
package com.example.wondershare.gamemarket.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建数据库及表
 * 
 * 
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {

		// A null cursor factory means the default cursors are used.
		super(context, "appmarket.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("create table app_infos(_id integer PRIMARY KEY AUTOINCREMENT,packagename char,id char,name char, icon_url char, count char,size char,apk_url char,state char,localfile char)");
		db.execSQL("create table download_info(_id integer PRIMARY KEY AUTOINCREMENT,app_id integer,compelete_size integer,app_url char,fileSize integer)");

	}

	/**
	 * This method is empty, so raising the version number leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
