/*
 * Holds one picture entry's string fields, width and height, plus a View visibility value, all as
 * plain serializable fields read and written through unchecked getters and setters.
 */
package com.example.wondershare.model;

import android.view.View;

import java.io.Serializable;

public class ActivityPicModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String pic = "";
	private String picmd5 = "";
	private String pictype = "";
	/**
	 * Width and height default to 0 and accept any int.
	 */
	private int picwidth = 0;
	private int picheight = 0;

	/**
	 * Starts as View.GONE and, because it is not transient, is serialized along with the picture
	 * data.
	 */
	private int loadingVisibility = View.GONE;

	public int getLoadingVisibility() {
		return loadingVisibility;
	}

	public String getPic() {
		return pic;
	}

	public int getPicheight() {
		return picheight;
	}

	public String getPicmd5() {
		return picmd5;
	}

	public String getPictype() {
		return pictype;
	}

	public int getPicwidth() {
		return picwidth;
	}

	public void setLoadingVisibility(int loadingVisibility) {
		this.loadingVisibility = loadingVisibility;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setPicheight(int picheight) {
		this.picheight = picheight;
	}

	public void setPicmd5(String picmd5) {
		this.picmd5 = picmd5;
	}

	public void setPictype(String pictype) {
		this.pictype = pictype;
	}

	public void setPicwidth(int picwidth) {
		this.picwidth = picwidth;
	}
}
