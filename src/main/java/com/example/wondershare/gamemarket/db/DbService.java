package com.example.wondershare.gamemarket.db;

import java.util.List;
import java.util.Map;

/**
 * 数据库操作方法接口，提供对数据库操作的基本方法，增删改查
 * 
 * 
 */
public interface DbService {

	/**
	 * 封装好的插入数据方法
	 * 
	 * @return
	 */
	public boolean insertAppInfos(Object[] param);

	/**
	 * 根据应用名更新状态
	 * 
	 * @param param
	 * @return
	 */
	public boolean updateAppInfos(Object[] param);

	/**
	 * 把正在下载的改为待下载
	 * 
	 * @param param
	 * @return
	 */
	public boolean updateAppInfosLoadingToRetry(Object[] param);

	/**
	 * 删除AppInfos中的所有数据
	 * 
	 * @return
	 */
	public boolean deleteAll();

	/**
	 * 根据appurl删除数据
	 * 
	 * @param param
	 * @return
	 */
	public boolean deleteAppInfosByUrl(Object[] param);

	/**
	 * 根据appPackage删除数据
	 * 
	 * @param param
	 * @return
	 */
	public boolean deleteAppInfosByPackage(Object[] param);

	/**
	 * 根据应用名查询软件信息(任何状态)
	 * 
	 * @return
	 */
	public Map<String, String> querySimpleAppInfos(String[] param);

	/**
	 * 根据包名查询软件信息
	 * 
	 * @return
	 */
	public Map<String, String> querySimpleByPackagename(String[] param);

	/**
	 * 查询所有下载应用
	 * 
	 * @return
	 */
	public List<Map<String, String>> queryMuitlAppInfos();

	/**
	 * 查询所有未完成下载的应用的信息
	 * 
	 * @return
	 */
	public List<Map<String, String>> queryMuitlAppInfosNotCompelete();

	/**
	 * 更新下载信息
	 * 
	 * @return
	 */
	public boolean updataInfos(int completeSize, String apk_url);

	/**
	 * 查询正在下载
	 * 
	 * @return
	 */
	public List<Map<String, String>> queryDownloading();

	/**
	 * 根据url--(定位)查询一条下载信息
	 * 
	 * @param parm
	 * @return Map
	 */
	public Map<String, String> querySimpleDownloadInfo(String[] parm);

	/**
	 * 封装好的插入数据方法
	 * 
	 * @param parm
	 *            :app_id,compelete_size,app_url,fileSize
	 * @return 成功：true 失败：false
	 */
	public boolean insertDownloadInfo(Object[] parm);

	/**
	 * 更新下载信息的完成大小
	 * 
	 * @param parm
	 *            :compelete_size(完成的大小),app_name
	 * @return
	 */
	public boolean updateDownloadInfo(Object[] parm);

	/**
	 * 根据url删除下载信息
	 * 
	 * @param parm
	 *            :appurl
	 * @return
	 */
	public boolean deleteDownloadInfo(String parm);

	/**
	 * 释放数据库连接
	 */
	public void releaseConn();

	/**
	 * 查询数据库是否有次数据，如果没有，返回true 有 false
	 * 
	 * @param app_url
	 * @return
	 */
	public boolean isHasInfors(String app_url);
}
