/*
 * Background task that sends one download-statistics request to the URL given as the first execute
 * argument. The id, location and download_from given to the constructor become its three request
 * parameters, and the task returns the string that GetStringData gives back.
 */
package com.example.wondershare.gamemarket.downStatistics;

import android.os.AsyncTask;

import com.example.wondershare.gamemarket.getAndPullData.GetStringData;

import java.util.HashMap;
import java.util.Map;

public class DownStatisticsTask extends AsyncTask<String, Void, String>{
	
	private String id ;
	private String url;
	private String download_from ;
	private String location ;
	public DownStatisticsTask(String id , String location , String download_from) {
		this.id = id ;
		this.location = location ;
		this.download_from = download_from ;
	}

	@Override
	protected String doInBackground(String... params) {
		// At least one argument must be passed to execute, otherwise reading params[0] throws.
		url = params[0] ;
		
		Map<String, String> map =new HashMap<String, String>();
		map.put("id", id);
		map.put("location", location);
		map.put("download_from", download_from);
		String ret = GetStringData.getStringData(url, map);
		
		return  ret ;
	}

}
