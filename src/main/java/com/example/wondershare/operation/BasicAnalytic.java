/*
 * Serializable base of every parsed result, holding status code c, message, interface number and
 * timeout; c starts at ERROR_CODE (500), so a bare instance reads as a failure, which is how
 * TaskCore reports errors.
 */
package com.example.wondershare.operation;

import java.io.Serializable;

public class BasicAnalytic implements Serializable{

	private static final long serialVersionUID = 1L;

	/* 返回的状态码 */
	private int c = ITaskConfig.ERROR_CODE;
	
	private String msg = "";

	/**
	 * Stays -1 unless TaskCore sets it to the reply's ino after a task class returns this object,
	 * so failure objects keep -1.
	 */
	private int taskNO = -1;
	
	private int timeout = 0;
	
	public int getC() {
		return c;
	}

	public String getMsg() {
		return msg;
	}

	public int getTaskNO() {
		return taskNO;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setC(int c) {
		this.c = c;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setTaskNO(int taskNO) {
		this.taskNO = taskNO;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
