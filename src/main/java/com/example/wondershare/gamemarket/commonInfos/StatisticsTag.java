package com.example.wondershare.gamemarket.commonInfos;

/**
 * 存放广告位标识
 *
 */
public class StatisticsTag {
	//首页Banner广告位标识
	public static final String LOCATION_RECOMMEND_BANNER="1";
	//猜你喜欢
	public static final String LOCATION_RECOMMEND_LIST="2";
	//分类Banner广告位标识
	public static final String LOCATION_SORT_BANNER="3";
	//榜单列表列表的广告位标识
	public static final String LOCATION_SORT_LIST="4";
	//排行榜详情页标识
	public static final String LOCATION_RANKING_LIST="5";
	//游戏详情相关推荐
	public static final String LOCATION_DETAILS_RECOMMEND_ABOUT="6";
	//上周下载排行
	public static final String LOCATION_RANKING_WEEK="12";
	//本月升级排行
	public static final String LOCATION_RANKING_MONTH="13";
	//最近更新排行
	public static final String LOCATION_RANKING_LATEST="14";
	//新游推荐排行
	public static final String LOCATION_RANKING_STAR="15";
	//搜索
	public static final String LOCATION_SEARCH_LIST="17";
	
	//标记 从 列表页安装--实体格广告位
	public static final String DOWNLOAD_FROM_LIST="-1";
	//标记  从 详情页安装--实体格广告位
	public static final String DOWNLOAD_FROM_DETAILS="-2";
}
