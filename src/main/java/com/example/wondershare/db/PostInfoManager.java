/*
 * Caches posts in the PostInfo table. savePostInfo inserts rows, and getPostInfo pages through
 * them by type, category and time. updatePostInfo_PraiseStep overwrites a count, and clearPostInfo
 * empties the table. Every method closes the shared database at the end, and IMDataBase reopens it
 * on the next call.
 */
package com.example.wondershare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.example.wondershare.model.PostInfoModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老冰壳文章/民生转播/声音/短剧数据(统一放在一起)
 */
public class PostInfoManager {
	private Context mContext = null;

	private static PostInfoManager instance;
	IMDBHelper dbHelper;
	static IMDataBase db;

	public PostInfoManager(Context context) {
		this.mContext = context;
		dbHelper = new IMDBHelper(this.mContext, DBString.DB_NAME, null,
				DBString.DB_VERSION);
		db = IMDataBase.getInstance(dbHelper);
	}

	public static PostInfoManager getInstance(Context context) {
		if (instance == null)
			instance = new PostInfoManager(context);
		return instance;
	}
	
	/**
	 * 清空PostInfo表
	 */
	public void clearPostInfo() {
		// A null where clause deletes every row.
		db.delete("PostInfo", null, null);
		if (db!=null)
			db.closeDB();
	}

	/**
	 * 获取PostInfo表数据
	 */
	public List<PostInfoModel> getPostInfo(JSONObject json)
			throws JSONException {
		Cursor cursor = null;
		List<PostInfoModel> postInfoList = new ArrayList<PostInfoModel>();
		// All five keys must be present; a missing one throws JSONException before the database is
		// touched.
		int ptype = json.getInt("ptype");
		String ptid = json.getString("ptid");
		int action = json.getInt("action");
		String pid = json.getString("pid");
		int getcount = json.getInt("getcount");
		// 0老冰壳，1老冰壳资讯，2老冰壳民生转播(民生转播有两个ptype 3、5)3合家欢 4老冰壳声音(声音有多个ptid) 5资讯图片的地址
		String sql = "select * from PostInfo where 1=1 ";
		// A request for ptype 2 selects stored types 0 and 1, ptype 1 selects 1, 2, 3 and 5, and
		// any other value matches only itself.
		if (ptype == 2){
			sql = "select * from PostInfo where 1=1 ";
			sql = sql + "and ptype in(0,1) ";
		} else if (ptype == 1){
			sql = "select * from PostInfo where 1=1 ";
			sql = sql + "and ptype in(1,2,3,5) ";
		} else {
			sql = "select * from PostInfo where 1=1 and ptype = " + ptype
					+ " ";
		}
		
		List<String> args = new ArrayList<String>();
		// An empty ptid or pid leaves out that filter.
		if (!ptid.equals("")) {
			sql = sql + "and ptid = ? ";
			args.add(ptid);
		}
		// action 1 asks for posts older than pid, and any other value asks for newer ones. If pid
		// is not in the table, the subquery yields NULL, the comparison is never true, and no rows
		// come back.
		if (!pid.equals("")) {
			sql = sql + " and ptime " + (action == 1 ? "<" : ">")
					+ " (select ptime from PostInfo where pid = ?) ";
			args.add(pid);
		}
		// Example: ptype 1, ptid "", action 1, pid "p9", getcount 20 gives select * from PostInfo
		// where 1=1 and ptype in(1,2,3,5)  and ptime < (select ptime from PostInfo where pid = ?)
		// order by ptime desc limit 0 , 20 with argument p9, which returns the 20 newest posts
		// older than p9.
		sql = sql + " order by ptime desc limit 0 , " + getcount;
		try {
			// Any error while reading is swallowed, so the caller gets the rows read so far,
			// possibly none.
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor.getCount() != 0)
				while (cursor.moveToNext()) {
					PostInfoModel postInfoModel = new PostInfoModel();
					postInfoModel.setPid(cursor.getString(cursor
							.getColumnIndex("pid")));
					postInfoModel.setPtitle(cursor.getString(cursor
							.getColumnIndex("ptitle")));
					postInfoModel.setPdetails(cursor.getString(cursor
							.getColumnIndex("pdetails")));
					postInfoModel.setPtype(cursor.getInt(cursor
							.getColumnIndex("ptype")));
					postInfoModel.setUid(cursor.getString(cursor
							.getColumnIndex("uid")));
					postInfoModel.setUnickname(cursor.getString(cursor
							.getColumnIndex("unickname")));
					postInfoModel.setPtime(cursor.getLong(cursor
							.getColumnIndex("ptime")));
					postInfoModel.setPraisecount(cursor.getInt(cursor
							.getColumnIndex("praisecount")));
					postInfoModel.setStepcount(cursor.getInt(cursor
							.getColumnIndex("stepcount")));
					postInfoModel.setUpic(cursor.getString(cursor
							.getColumnIndex("upic")));
					postInfoModel.setUpicmd5(cursor.getString(cursor
							.getColumnIndex("upicmd5")));
					postInfoModel.setPic(cursor.getString(cursor
							.getColumnIndex("pic")));
					postInfoModel.setPicmd5(cursor.getString(cursor
							.getColumnIndex("picmd5")));
					postInfoModel.setPictype(cursor.getString(cursor
							.getColumnIndex("pictype")));
					postInfoModel.setPicwidth(cursor.getInt(cursor
							.getColumnIndex("picwidth")));
					postInfoModel.setPicheight(cursor.getInt(cursor
							.getColumnIndex("picheight")));
					postInfoModel.setPtid(cursor.getString(cursor
							.getColumnIndex("ptid")));
					postInfoList.add(postInfoModel);
				}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.closeDB();
		}
		return postInfoList;
	}
	
	/**
	 * 插入PostInfo表数据
	 */
	public void savePostInfo(List<PostInfoModel> postInfoList) {
		for (int i = 0; i < postInfoList.size(); i++) {
			PostInfoModel postInfoModel = postInfoList.get(i);
			ContentValues cv = new ContentValues();
			cv.put("pid", postInfoModel.getPid());
			cv.put("ptitle", postInfoModel.getPtitle());
			cv.put("pdetails", postInfoModel.getPdetails());
			cv.put("ptype", postInfoModel.getPtype());
			cv.put("uid", postInfoModel.getUid());
			cv.put("unickname", postInfoModel.getUnickname());
			cv.put("ptime", postInfoModel.getPtime());
			cv.put("praisecount", postInfoModel.getPraisecount());
			cv.put("stepcount", postInfoModel.getStepcount());
			cv.put("upic", postInfoModel.getUpic());
			cv.put("upicmd5", postInfoModel.getUpicmd5());
			cv.put("pic", postInfoModel.getPic());
			cv.put("picmd5", postInfoModel.getPicmd5());
			cv.put("pictype", postInfoModel.getPictype());
			cv.put("picwidth", postInfoModel.getPicwidth());
			cv.put("picheight", postInfoModel.getPicheight());
			cv.put("ptid", postInfoModel.getPtid());
			// pid is the primary key, so a row whose pid already exists fails to insert and the
			// loop moves on to the next one; the database is closed after each row.
			db.insert("PostInfo", null, cv);
			if (db != null)
				db.closeDB();
		}
	}

	/**
	 * 更新PostInfo表的praisecount/stepcount数据 type==2顶 否则踩
	 */
	public void updatePostInfo_PraiseStep(String pid, int type,
			int countvalue) {
		ContentValues cv = new ContentValues();
		// countvalue replaces the stored count rather than adding to it; a pid with no matching
		// row changes nothing.
		if (type == 2) {
			cv.put("praisecount", countvalue);
		} else {
			cv.put("stepcount", countvalue);
		}
		db.update("PostInfo", cv, "pid=?", new String[] { pid });
		if (db != null)
			db.closeDB();
	}
}
