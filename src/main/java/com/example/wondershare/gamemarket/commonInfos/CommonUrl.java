package com.example.wondershare.gamemarket.commonInfos;

/**
 * 存放任何接口,均可放入该类中
 * 
 */

public class CommonUrl {

	// applogo,bannerpic存入的文件夹
	public static final String IMAGE_FILE_NAME = "GameVendor/gameimage";
	// apk存放的文件夹
	public static final String APK_FILE_NAME = "GameVendor/gamemarket";
	//互娱，独立游戏 -- 存放的文件夹
	public static final String SYSTEM = "GameVendor/independent_game";
	// 首页推荐位
	public static final String RECOMMEND = "http://market-api.example/game/orderXun.php?method=recommend&page=";
	// 分类首页
	public static final String SORT = "http://market-api.example/game/orderXun.php?method=category";
	// 推荐页Banner
	public static final String RECOMMEND_BANNER = "http://market-api.example/game/orderXun.php?method=adverti";
	// 分类首页的Banner
	public static final String SORT_BANNER = "http://market-api.example/game/orderXun.php?method=three_adverti";
	// 每个分类下的详细游戏
	public static final String SORT_EACH = "http://market-api.example/game/orderXun.php?method=sort&id=";
	// 模糊搜索
	public static final String FUZZY_SEARCH = "http://market-api.example/game/orderXun.php?method=keyword";
	//搜索提示
	public static final String SEARCH_KEYWORD_PROMPT="http://market-api.example/game/orderXun.php?method=keywordlist";
	//搜索关键字点击
	public static final String SEARCH_KEYWORD_CLICK="http://market-api.example/game/orderXun.php?method=lable&id=";
	// 正在下载
	public static final String DOWNLOAD_TAG = "http://market-api.example/game/orderXun.php?method=download";
	// 下载完成
	public static final String DOWNLOAD_COMPLETE_TAG = "http://market-api.example/game/orderXun.php?method=downloadcomplete";
	// 游戏详情界面-相关推荐
	public static final String RECOMMEND_ABOUT = "http://market-api.example/game/orderXun.php?method=related&id=";
	// 已安装的游戏详情页面
	public static final String APK_INSTALLED_DETAILS = "http://market-api.example/game/orderXun.php?method=findbyname";
	// 市场更新
	public static final String MARKET_UPDATE = "http://market-api.example/game/orderXun.php?method=updategames";
	// APP 更新
	public static final String APP_UPDATE = "http://market-api.example/game/orderXun.php?method=updateGame";
	// 获取排行
	public static final String RANKING = "http://market-api.example/game/orderXun.php?method=";
}
