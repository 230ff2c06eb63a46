/*
 * Base for request tasks: the constructors take the listener set, auth key and protocol object
 * from an IIMCore and keep them in protected fields for subclasses.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.ITaskConfig;
import com.hs.networkkit.CoreUtil;
import com.hs.networkkit.IIMCore;
import com.hs.networkkit.IProtocol;
import com.hs.networkkit.MockRunnable;
import com.hs.networkkit.NetworkListener;

import java.util.Set;

/**
 * 
 * 封装了所有的请求，需要自己传入用户参数,此类是请求类的父类
 * 
 */
public abstract class AbstractTask extends CoreUtil implements MockRunnable,ITaskConfig {
	protected Set<NetworkListener> listeners = null;
	protected String authKey;
	protected IProtocol json;
	protected IIMCore core;


	/**
	 * Leaves every field null.
	 */
	public AbstractTask() {
		
	}
	public AbstractTask(NetworkListener listener){
		
		listeners = core.getListeners(listener);
		authKey = core.getAuthKey();

		json = core.getProtocol();
	}
	/**
	 * Listeners, auth key and protocol are read from the core argument, which is also kept in the
	 * field.
	 */
	public AbstractTask(NetworkListener listener,IIMCore core){
		listeners = core.getListeners(listener);
		this.core=core;

		authKey = core.getAuthKey();

		json = core.getProtocol();
	}

}
