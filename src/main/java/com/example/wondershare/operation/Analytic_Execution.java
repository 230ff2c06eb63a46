/*
 * Serializable result bean that adds four settable fields, listenInType, favtime, tid and type, to
 * the status, message and task number it inherits from BasicAnalytic.
 */
package com.example.wondershare.operation;

public class Analytic_Execution extends BasicAnalytic {

	private static final long serialVersionUID = 1l;

	private int listenInType = 0;

	private int favtime = 0;

	/**
	 * Starts as an empty string rather than null, so getTid returns null only after setTid(null).
	 */
	private String tid = "";

	private int type = 0;

	public int getFavtime() {
		return favtime;
	}

	public int getListenInType() {
		return listenInType;
	}

	public String getTid() {
		return tid;
	}

	public int getType() {
		return type;
	}

	public void setFavtime(int favtime) {
		this.favtime = favtime;
	}

	public void setListenInType(int listenInType) {
		this.listenInType = listenInType;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setType(int type) {
		this.type = type;
	}

}
