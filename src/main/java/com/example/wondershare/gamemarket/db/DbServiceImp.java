/*
 * Implements DbService by pairing a fixed SQL statement with the caller's argument array and
 * running it through DBManager. Every method calls releaseConn right after its single DBManager
 * call. Argument arrays must list their values in the order of the placeholders. State filters
 * compare against literal strings, so stored states must match their spelling exactly.
 */
package com.example.wondershare.gamemarket.db;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 数据库层次的具体执行
 * 
 *
 */
public class DbServiceImp implements DbService {

	/**
	 * One DBManager is created per instance and is reused across calls, with releaseConn called
	 * after each use.
	 */
	private DBManager manager;

	public DbServiceImp(Context context) {
		manager = new DBManager(context);
	}

	@Override
	public boolean insertAppInfos(Object[] param) {
		// param must hold nine values in column order, from packagename through localfile.
		String sql = "insert into app_infos(packagename,id,name,icon_url,count,size,apk_url,state,localfile) values(?,?,?,?,?,?,?,?,?)";
		boolean isInsert = manager.upateTableBySQL(sql, param);
		releaseConn();
		return isInsert;
	}

	@Override
	public boolean updateAppInfos(Object[] param) {
		// param is {newState, name}, and every row with that name is updated.
		String sql = "update app_infos set state = ? where name = ? ";
		boolean isUpdate = manager.upateTableBySQL(sql, param);
		releaseConn();
		return isUpdate;

	}

	@Override
	public boolean updateAppInfosLoadingToRetry(Object[] param) {
		// param is {newState, oldState}, and every row in oldState is moved to newState.
		String sql = "update app_infos set state = ? where state = ? ";
		boolean isUpdate = manager.upateTableBySQL(sql, param);
		releaseConn();
		return isUpdate;
	}

	@Override
	public boolean deleteAll() {
		String sql = "delete from app_infos";
		boolean isDelete = manager.deleteTableBySQL(sql);
		releaseConn();
		return isDelete;

	}

	@Override
	public boolean deleteAppInfosByUrl(Object[] param) {
		String sql = "delete from app_infos where apk_url = ? ";
		boolean isDelete = manager.upateTableBySQL(sql, param);
		releaseConn();
		return isDelete;
	}

	@Override
	public boolean deleteAppInfosByPackage(Object[] param) {
		String sql = "delete from app_infos where packagename = ? ";
		boolean isDelete = manager.upateTableBySQL(sql, param);
		releaseConn();
		return isDelete;
	}

	@Override
	public Map<String, String> querySimpleAppInfos(String[] param) {
		String sql = "select * from app_infos where name = ? ";
		Map<String, String> map = manager.querySimpleMap(sql, param);
		releaseConn();
		return map;
	}

	@Override
	public Map<String, String> querySimpleByPackagename(String[] param) {
		String sql = "select * from app_infos where packagename = ? ";
		Map<String, String> map = manager.querySimpleMap(sql, param);
		releaseConn();
		return map;
	}

	@Override
	public List<Map<String, String>> queryMuitlAppInfos() {
		String sql = "select * from app_infos";
		// The argument array is empty because the statement has no placeholders.
		List<Map<String, String>> list = manager.queryMuitlMap(sql, new String[] {});
		releaseConn();
		return list;
	}

	@Override
	public List<Map<String, String>> queryMuitlAppInfosNotCompelete() {
		String sql = "select * from app_infos where state <> ?";
		// The match is against the exact string "compelete", so rows holding any other spelling
		// count as not complete.
		List<Map<String, String>> list = manager.queryMuitlMap(sql, new String[] { "compelete" });
		releaseConn();
		return list;
	}

	@Override
	public boolean updataInfos(int completeSize, String apk_url) {
		// This does the same update as updateDownloadInfo but takes typed arguments; completeSize
		// is boxed to an Integer inside the array.
		String sql = "update download_info set compelete_size=? where app_url=?";
		Object[] param = { completeSize, apk_url };
		boolean isUpdata = manager.upateTableBySQL(sql, param);
		releaseConn();
		return isUpdata;
	}

	@Override
	public List<Map<String, String>> queryDownloading() {
		String sql = "select * from app_infos where state = ?";
		List<Map<String, String>> list = manager.queryMuitlMap(sql, new String[] { "loading" });
		releaseConn();
		return list;
	}

	@Override
	public Map<String, String> querySimpleDownloadInfo(String[] parm) {
		String sql = "select * from download_info where app_url = ? ";
		Map<String, String> map = manager.querySimpleMap(sql, parm);
		releaseConn();
		return map;

	}

	@Override
	public boolean insertDownloadInfo(Object[] parm) {

		// parm order is app_id, compelete_size, app_url, fileSize.
		String sql = "insert into download_info(app_id,compelete_size,app_url,fileSize) values(?,?,?,?)";

		boolean isUpdate = manager.upateTableBySQL(sql, parm);

		releaseConn();

		return isUpdate;
	}

	@Override
	public boolean updateDownloadInfo(Object[] parm) {
		String sql = "update download_info set compelete_size = ? where app_url = ? ";
		boolean isUpdate = manager.upateTableBySQL(sql, parm);
		releaseConn();
		return isUpdate;

	}

	@Override
	public boolean deleteDownloadInfo(String parm) {

		String sql = "delete from download_info where app_url=?";

		// The single URL is wrapped in an array to fit DBManager's argument form.
		boolean isDelete = manager.upateTableBySQL(sql, new Object[] { parm });
		releaseConn();
		return isDelete;
	}

	@Override
	public void releaseConn() {
		manager.releaseConn();
	}

	@Override
	public boolean isHasInfors(String app_url) {

		Boolean isNeedInsert = false;

		String sql = "select * from download_info where app_url=?";

		String[] param = { app_url };

		List<Map<String, String>> listInfors = manager.queryMuitlMap(sql, param);

		// The method returns true when no download_info row has this URL, meaning the caller
		// should insert one. For example, an empty result list gives true, and one or more rows
		// give false.
		if (listInfors.size() == 0) {

			isNeedInsert = true;
		} else {

			isNeedInsert = false;
		}
		releaseConn();
		return isNeedInsert;

	}
}
