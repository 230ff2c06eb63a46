/*
 * Parses a server reply with Gson, takes the array under the dataList key and maps it to a list of
 * App or Sort. A parse error, a missing key or a null result all give a new empty list, so callers
 * never get null.
 */
package com.example.wondershare.gamemarket.getAndPullData;

import com.example.wondershare.gamemarket.entity.App;
import com.example.wondershare.gamemarket.entity.Sort;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 从服务器返回的JSON({"dataList":[...]})中取出实体集合,出错时为空集合
 */
public class PullJSONData {

	public static List<App> pullApkData(String json) {
		return pull(json, new TypeToken<List<App>>() {}.getType());
	}

	public static List<Sort> pullSortData(String json) {
		return pull(json, new TypeToken<List<Sort>>() {}.getType());
	}

	private static <T> List<T> pull(String json, Type type) {
		try {
			// A body that is not a JSON object throws here, and the method returns the empty list.
			JsonArray dataList = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("dataList");
			if (dataList != null) {
				List<T> list = new Gson().fromJson(dataList, type);
				if (list != null) {
					return list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<T>();
	}
}
