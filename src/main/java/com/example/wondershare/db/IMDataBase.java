/*
 * Shares one pair of SQLiteDatabase handles from an IMDBHelper across the managers in this
 * package. Writes go through db and reads through rdb. Each data method reopens its handle through
 * the helper when it has been closed. All methods but execSQL hold a lock on IMDBHelper.class, so
 * a manager can close the database after every operation and the next call opens it again.
 */
package com.example.wondershare.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class IMDataBase {
	IMDBHelper helper = null;
	/**
	 * SQLiteOpenHelper normally returns the same object from getReadableDatabase as from
	 * getWritableDatabase, so db and rdb usually refer to one connection, and closing either
	 * closes both.
	 */
	SQLiteDatabase db;// 写的数据库
	SQLiteDatabase rdb;// 读的数据库
	static IMDataBase instance;

	public IMDataBase(IMDBHelper helper) {
		this.helper = helper;
		this.db = this.helper.getWritableDatabase();
		this.rdb = this.helper.getReadableDatabase();
	}
	
	/**
	 * The helper is used only on the first call; later calls return the existing instance and
	 * ignore the argument, so every manager shares the connection of the first helper passed in.
	 */
	public static IMDataBase getInstance(IMDBHelper help)
	{
		if(instance == null)
			instance = new IMDataBase(help); 
		return instance;
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		// Cursors from query and rawQuery become unusable once this runs, so callers finish with
		// and close them first, as the managers do in their finally blocks.
		synchronized (IMDBHelper.class) {
			if(db.isOpen())
				this.db.close();
			if (rdb.isOpen())
				this.rdb.close();
		}
	}

	/**
	 * 删除
	 * 
	 * @param table
	 *            表名
	 * @param whereClause
	 *            where语句
	 * @param whereArgs
	 *            参数
	 * @return int 影响的行数
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		synchronized (IMDBHelper.class) {
			if(!db.isOpen())
				db = helper.getWritableDatabase();
			return db.delete(table, whereClause, whereArgs);
		}
	}

	public void execSQL(String sql) {
		if(!db.isOpen())
			db = helper.getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * 插入
	 * 
	 * @param table
	 *            表名
	 * @param nullColumnHack
	 * @param values
	 *            数据的对象
	 * @return long 最后插入的数据id
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		synchronized (IMDBHelper.class) {
			if(!db.isOpen())
				db = helper.getWritableDatabase();
			return db.insert(table, nullColumnHack, values);
		}
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		synchronized (IMDBHelper.class) {
			if(!rdb.isOpen())
				rdb = helper.getReadableDatabase();
			return rdb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		synchronized (IMDBHelper.class) {
			if(!rdb.isOpen())
				rdb = helper.getReadableDatabase();
			return rdb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
	}
	
	public Cursor query(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		synchronized (IMDBHelper.class) {
			if(!rdb.isOpen())
				rdb = helper.getReadableDatabase();
			return rdb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		synchronized (IMDBHelper.class) {
			if (!rdb.isOpen())
				rdb = helper.getReadableDatabase();
			return rdb.rawQuery(sql, selectionArgs);
		}
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		synchronized (IMDBHelper.class) {
			if (!db.isOpen())
				db = helper.getWritableDatabase();
			return db.update(table, values, whereClause, whereArgs);
		}
	}

}
