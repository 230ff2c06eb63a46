/*
 * Serializable record for one post category: its id, name, description, hot marker, image and that
 * image's MD5, sort order, and two int ids for a background and a logo. Accessors only read and
 * write fields; toString prints the string fields.
 */
package com.example.wondershare.model;

import java.io.Serializable;

/**
 * 帖子分类
 * 
 */
public class PostTypeModel implements Serializable{

	private static final long serialVersionUID = 1L;
	private String ptid="";//帖子分类ID
    private String ptname="";//帖子名称
    private String ptdescribe="";//帖子描述
    /**
     * The hot marker is a string, not a boolean, so callers must compare its text.
     */
    private String ishot="";//是否是热门
    private String pic="";//分类图片
    private String picmd5="";//分类图片的MD5
    private int ptorder=0;//排序
    /**
     * bgPicId and logoId have no initializer and start at 0.
     */
    private int bgPicId;
    private int logoId;

    public int getBgPicId() {
		return bgPicId;
	}

	public void setBgPicId(int bgPicId) {
		this.bgPicId = bgPicId;
	}

	public int getLogoId() {
		return logoId;
	}

	public void setLogoId(int logoId) {
		this.logoId = logoId;
	}

	public String getPtid() {
		return ptid;
	}

	public void setPtid(String ptid) {
		this.ptid = ptid;
	}

	public String getPtname() {
		return ptname;
	}

	public void setPtname(String ptname) {
		this.ptname = ptname;
	}

	public String getPtdescribe() {
		return ptdescribe;
	}

	public void setPtdescribe(String ptdescribe) {
		this.ptdescribe = ptdescribe;
	}

	public String getIshot() {
		return ishot;
	}

	public void setIshot(String ishot) {
		this.ishot = ishot;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPicmd5() {
		return picmd5;
	}

	public void setPicmd5(String picmd5) {
		this.picmd5 = picmd5;
	}

	public int getPtorder() {
		return ptorder;
	}

	public void setPtorder(int ptorder) {
		this.ptorder = ptorder;
	}

	@Override
	public String toString() {
		// Omits ptorder, bgPicId and logoId, so two categories that differ only in those fields
		// print the same text.
		return "PostTypeModel [ptid=" + ptid + ", ptname=" + ptname
				+ ", ptdescribe=" + ptdescribe + ", ishot=" + ishot + ", pic="
				+ pic + ", picmd5=" + picmd5 + "]";
	}
    
    
}
