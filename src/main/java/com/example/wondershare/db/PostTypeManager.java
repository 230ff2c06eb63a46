/*
 * Caches post categories in the PostType table: savePostInfo inserts a list of PostTypeModel rows,
 * and getPostType reads them back. Each method closes the shared database when it is done, and
 * IMDataBase reopens it on the next call.
 */
package com.example.wondershare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.wondershare.model.PostTypeModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老冰壳ptid类型
 */
public class PostTypeManager {
	private Context mContext = null;

	private static PostTypeManager instance;
	IMDBHelper dbHelper;
	static IMDataBase db;

	public PostTypeManager(Context context) {
		this.mContext = context;
		dbHelper = new IMDBHelper(this.mContext, DBString.DB_NAME, null,
				DBString.DB_VERSION);
		db = IMDataBase.getInstance(dbHelper);
	}

	public static PostTypeManager getInstance(Context context) {
		if (instance == null)
			instance = new PostTypeManager(context);
		return instance;
	}

	/**
	 * 获取PostType表数据
	 */
	public List<PostTypeModel> getPostType(JSONObject json)
			throws JSONException {
		Cursor cursor = null;
		List<PostTypeModel> postTypeList = new ArrayList<PostTypeModel>();
		// Every PostType row is returned, in no order set here; ptorder is stored, but this query
		// does not sort on it.
		String sql = "select * from PostType where 1=1 ";
		try {
			// Any error while reading is swallowed, and the rows read so far are returned.
			cursor = db.rawQuery(sql, null);
			if (cursor.getCount() != 0)
				while (cursor.moveToNext()) {
					PostTypeModel postTypeModel = new PostTypeModel();
					postTypeModel.setPtid(cursor.getString(cursor
							.getColumnIndex("ptid")));
					postTypeModel.setPtname(cursor.getString(cursor
							.getColumnIndex("ptname")));
					postTypeModel.setPtdescribe(cursor.getString(cursor
							.getColumnIndex("ptdescribe")));
					// ishot is an integer column but is read as a string, so a stored 1 comes back
					// as "1".
					postTypeModel.setIshot(cursor.getString(cursor
							.getColumnIndex("ishot")));
					postTypeModel.setPic(cursor.getString(cursor
							.getColumnIndex("pic")));
					postTypeModel.setPicmd5(cursor.getString(cursor
							.getColumnIndex("picmd5")));
					postTypeModel.setPtorder(cursor.getInt(cursor
							.getColumnIndex("ptorder")));
					postTypeList.add(postTypeModel);
				}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.closeDB();
		}
		return postTypeList;
	}
	
	/**
	 * 插入PostType表数据
	 */
	public void savePostInfo(List<PostTypeModel> postTypeList) {
		for (int i = 0; i < postTypeList.size(); i++) {
			PostTypeModel postTypeModel = postTypeList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("ptid", postTypeModel.getPtid());
			cv.put("ptname", postTypeModel.getPtname());
			cv.put("ptdescribe", postTypeModel.getPtdescribe());
			cv.put("ishot", postTypeModel.getIshot());
			cv.put("pic", postTypeModel.getPic());
			cv.put("picmd5", postTypeModel.getPicmd5());
			cv.put("ptorder", postTypeModel.getPtorder());
			// ptid is the primary key, so a duplicate ptid is rejected for that row while later
			// rows are still inserted; the database is closed after each one.
			db.insert("PostType", null, cv);
			if (db != null)
				db.closeDB();
		}
	}
}
