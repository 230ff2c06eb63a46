package com.example.wondershare.task;

import com.example.wondershare.operation.ITaskAnalytic;
import com.example.wondershare.operation.ITaskConfig;

/**
 * 
 * 解析请求的返回值
 * 
 */
public abstract class AbstractAnalyticTask implements ITaskConfig,ITaskAnalytic {

}
