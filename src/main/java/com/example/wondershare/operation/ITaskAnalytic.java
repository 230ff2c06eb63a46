package com.example.wondershare.operation;

/**
 * 任务解析接口
 */
public interface ITaskAnalytic {

	/**
	 * 任务解析方法
	 * 
	 * @return: BasicAnalytic
	 */
	public BasicAnalytic analytic(String param1, String param2, int param3) throws Exception;
}
