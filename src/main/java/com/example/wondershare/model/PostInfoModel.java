/*
 * Serializable value holder for one post: its text, author, image metadata, praise and step
 * counts, per-user flags and a list of its comments, plus layout values (detail height, comment
 * width and height, loading-row visibility). Nothing is computed here; each getter returns the
 * field as stored and each setter overwrites it. String fields start as empty strings and the
 * comment list is built in the constructor, so a new instance returns no nulls until a setter
 * passes one.
 */
package com.example.wondershare.model;

import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostInfoModel implements Serializable {

	/**
	 * With a fixed id, earlier serialized posts still read back after field changes, but only if
	 * those changes are compatible under Java serialization rules.
	 */
	private static final long serialVersionUID = 1L;
	private String pid="";
    private String ptitle="";
    private String pdetails="";
    /**
     * The only numeric field that starts at -1 instead of 0, so a stored height of 0 stays
     * distinguishable from a height that was never set.
     */
    private int pdetails_height = -1;
    private int ptype=0;
    private String uid="";
    private String unickname="";
    private String upic="";
    private String upicmd5="";
    private long ptime=0;
    private String pic="";
    private String picmd5="";
    private String pictype="";
    private int	picwidth=0;
    private int	picheight=0;
    private int praisecount=0;
    private int stepcount=0;
    private boolean isstep=false;
    private boolean ispraise=false;
    private int id=0;
    private int flag=0;
    private String purl="";
    /**
     * Serializing a post also serializes this list and every element in it, so each
     * PostCommentModel placed here must be serializable.
     */
    private List<PostCommentModel> commentModelList;
    private int comment_width;
    private int comment_height;
    /**
     * 加载频道更多时候显示“加载中...”
     */
    private int loadingVisibility=View.GONE;
    
    private String ptid = "";
    
    
    


	public PostInfoModel() {
    	// Creating the list here keeps getCommentModelList non-null for new posts; the two zero
    	// assignments only repeat Java's default and change nothing.
    	commentModelList=new ArrayList<PostCommentModel>();
    	comment_width=0;
    	comment_height=0;
    }
    
    public String getPtid() {
		return ptid;
	}

	public void setPtid(String ptid) {
		this.ptid = ptid;
	}

	/**
	 * Returns the live list, not a copy, so adding to or removing from it changes this post.
	 */
	public List<PostCommentModel> getCommentModelList() {		
		return commentModelList;
	}

	/**
	 * Stores the caller's list by reference; passing null makes later getCommentModelList calls
	 * return null.
	 */
	public void setCommentModelList(List<PostCommentModel> commentModelList) {		
		this.commentModelList = commentModelList;
	}
	public int getComment_width() {
		return comment_width;
	}
	public void setComment_width(int comment_width) {
		this.comment_width = comment_width;
	}
	public int getComment_height() {
		return comment_height;
	}
	public void setComment_height(int comment_height) {
		this.comment_height = comment_height;
	}
    public int getLoadingVisibility() {
		return loadingVisibility;
	}

	public void setLoadingVisibility(int loadingVisibility) {
		this.loadingVisibility = loadingVisibility;
	}

	public String getPurl() {
		return purl;
	}

	public void setPurl(String purl) {
		this.purl = purl;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The getter keeps the field name after the is prefix, so bean tools see the property as
	 * isstep.
	 */
	public boolean isIsstep() {
		return isstep;
	}

	public void setIsstep(boolean isstep) {
		this.isstep = isstep;
	}

	public boolean isIspraise() {
		return ispraise;
	}

	public void setIspraise(boolean ispraise) {
		this.ispraise = ispraise;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPtitle() {
		return ptitle;
	}

	public void setPtitle(String ptitle) {
		this.ptitle = ptitle;
	}

	public String getPdetails() {
		return pdetails;
	}

	public void setPdetails(String pdetails) {
		this.pdetails = pdetails;
	}

	public int getPdetails_height() {
		return pdetails_height;
	}

	public void setPdetails_height(int pdetails_height) {
		this.pdetails_height = pdetails_height;
	}

	public int getPtype() {
		return ptype;
	}

	public void setPtype(int ptype) {
		this.ptype = ptype;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUnickname() {
		return unickname;
	}

	public void setUnickname(String unickname) {
		this.unickname = unickname;
	}

	public String getUpic() {
		return upic;
	}

	public void setUpic(String upic) {
		this.upic = upic;
	}

	public String getUpicmd5() {
		return upicmd5;
	}

	public void setUpicmd5(String upicmd5) {
		this.upicmd5 = upicmd5;
	}

	/**
	 * Time is held as a long starting at 0; this class does not fix its unit.
	 */
	public long getPtime() {
		return ptime;
	}

	public void setPtime(long ptime) {
		this.ptime = ptime;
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

	public String getPictype() {
		return pictype;
	}

	public void setPictype(String pictype) {
		this.pictype = pictype;
	}

	public int getPicwidth() {
		return picwidth;
	}

	public void setPicwidth(int picwidth) {
		this.picwidth = picwidth;
	}

	public int getPicheight() {
		return picheight;
	}

	public void setPicheight(int picheight) {
		this.picheight = picheight;
	}

	public int getPraisecount() {
		return praisecount;
	}

	public void setPraisecount(int praisecount) {
		this.praisecount = praisecount;
	}

	public int getStepcount() {
		return stepcount;
	}

	public void setStepcount(int stepcount) {
		this.stepcount = stepcount;
	}

   
}
