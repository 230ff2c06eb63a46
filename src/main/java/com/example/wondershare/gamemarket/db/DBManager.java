/*
 * Runs raw SQL against the database opened by DBHelper and returns rows as lists of maps from
 * column name to string. All instances share one static lock, so statements from different threads
 * and instances never overlap. releaseConn closes the helper under the same lock.
 */
package com.example.wondershare.gamemarket.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * appmarket.db的SQL执行类;连接在releaseConn后关闭,下次使用时重新打开。
 * 界面线程、轮询线程和异步任务各有实例,语句经同一把锁依次执行。
 */
public class DBManager {

	private static final Object LOCK = new Object();

	private DBHelper helper;

	public DBManager(Context context) {
		helper = new DBHelper(context);
	}

	/**
	 * 执行增删改语句,参数按顺序绑定(非字符串按其值或toString)
	 */
	public boolean upateTableBySQL(String sql, Object[] args) {
		synchronized (LOCK) {
			try {
				// A null args array is replaced by an empty one, because execSQL with bind
				// arguments rejects null. Any SQL error is printed and reported as false.
				helper.getWritableDatabase().execSQL(sql, args == null ? new Object[0] : args);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public boolean deleteTableBySQL(String sql) {
		return upateTableBySQL(sql, null);
	}

	/**
	 * 查询第一行,列名→值;无记录时为空Map
	 */
	public Map<String, String> querySimpleMap(String sql, String[] args) {
		// A limit of 1 stops reading after the first row instead of loading every row.
		List<Map<String, String>> list = query(sql, args, 1);
		return list.isEmpty() ? new HashMap<String, String>() : list.get(0);
	}

	/**
	 * 查询所有行;无记录时为空List
	 */
	public List<Map<String, String>> queryMuitlMap(String sql, String[] args) {
		return query(sql, args, Integer.MAX_VALUE);
	}

	private List<Map<String, String>> query(String sql, String[] args, int max) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (LOCK) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = helper.getWritableDatabase();
				cursor = db.rawQuery(sql, args);
				// The limit is checked before moveToNext, so no extra row is read once max is
				// reached. Every column is read with getString, so numeric values come back as
				// text.
				while (list.size() < max && cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						map.put(cursor.getColumnName(i), cursor.getString(i));
					}
					list.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return list;
	}

	public void releaseConn() {
		synchronized (LOCK) {
			helper.close();
		}
	}
}
