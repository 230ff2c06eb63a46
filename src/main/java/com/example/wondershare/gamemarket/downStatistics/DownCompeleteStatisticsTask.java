/*
 * Background task that sends one completion report to the URL given as the first execute argument.
 * The only request parameter is the id given to the constructor, and the task returns the string
 * that GetStringData gives back.
 */
package com.example.wondershare.gamemarket.downStatistics;

import android.os.AsyncTask;

import com.example.wondershare.gamemarket.getAndPullData.GetStringData;

import java.util.HashMap;
import java.util.Map;

public class DownCompeleteStatisticsTask extends AsyncTask<String, Void, String>{
	
	private String id ;
	private String url;
	
	public DownCompeleteStatisticsTask(String id) {
		this.id = id ;
	}

	@Override
	protected String doInBackground(String... params) {
		url = params[0] ;
		
		Map<String, String> map =new HashMap<String, String>();
		map.put("id", id);
		String ret = GetStringData.getStringData(url, map);
		
		return  ret ;
	}

}
