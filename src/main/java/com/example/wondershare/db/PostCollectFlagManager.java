/*
 * Reads and writes the PostCollect table, which records per uid and pcid whether an item is
 * collected. Each method closes the shared database when done and relies on IMDataBase to reopen
 * it on the next call.
 */
package com.example.wondershare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.example.wondershare.model.CollectFlagModel;

import java.util.List;

/**
 * 老冰壳文章/民生转播/声音/短剧收藏(是否收藏了)
 */
public class PostCollectFlagManager {
	private Context mContext = null;

	private static PostCollectFlagManager instance;
	IMDBHelper dbHelper;
	static IMDataBase db;

	public PostCollectFlagManager(Context context) {
		this.mContext = context;
		dbHelper = new IMDBHelper(this.mContext, DBString.DB_NAME, null,
				DBString.DB_VERSION);
		db = IMDataBase.getInstance(dbHelper);
	}

	public static PostCollectFlagManager getInstance(Context context) {
		if (instance == null)
			instance = new PostCollectFlagManager(context);
		return instance;
	}
	
	/**
	 * 获取PostCollect表数据
	 */
	public int getPostCollectFlag(String uid,String pcid) {
		Cursor cursor = null;
		// Stays -1 when no row matches; when several rows match, the flag from the last row the
		// cursor returns is kept.
		int flag = -1;
		String sql = "select * from PostCollect where 1=1 and uid = ? and pcid = ?";
		try {
			cursor = db.rawQuery(sql, new String[] { uid, pcid });
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					flag = cursor.getInt(cursor
							.getColumnIndex("flag"));
				}
			}
		} catch (Exception e) {
			Log.e("=========", "getPostCollectFlag:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.closeDB();
		}
		return flag;
	}
	
	/**
	 * 获取PostCollect表记录数
	 */
	public int getPostCollectFlagCount() {
		int num = 0 ;
		Cursor cursor = null;
		String sql = "select * from PostCollect where 1=1";
		try {
			cursor = db.rawQuery(sql, null);
			// Counts by fetching every row; any exception leaves the result at 0.
			num = cursor.getCount();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.closeDB();
		}
		return num;
	}
	
	/**
	 * 插入PostCollect表数据
	 */
	public void savePostCollectFlag(CollectFlagModel collectFlagModel) {
		ContentValues cv = new ContentValues();
		cv.put("uid", collectFlagModel.getUid());
		cv.put("pcid", collectFlagModel.getPcid());
		cv.put("flag", collectFlagModel.getFlag());
		// Only uid, pcid and flag are set, so pctype and pctime stay null. PostCollect has no key,
		// so saving an existing uid/pcid pair adds another row.
		db.insert("PostCollect", null, cv);
		if (db != null)
			db.closeDB();
	}
	
	/**
	 * 插入PostCollect表数据
	 */
	public void savePostCollectFlag(List<CollectFlagModel> CollectFlagList) {
		// The database is closed after each insert and reopened by the next one; an empty list
		// does nothing.
		for (int i = 0; i < CollectFlagList.size(); i++) {
			CollectFlagModel collectFlagModel = CollectFlagList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("uid", collectFlagModel.getUid());
			cv.put("pcid", collectFlagModel.getPcid());
			cv.put("flag", collectFlagModel.getFlag());
			db.insert("PostCollect", null, cv);
			if (db != null)
				db.closeDB();
		}
	}
}
