/*
 * One comment written by a user: the author's id, avatar and nickname, the time, the text, and the
 * post it was made on.
 */
package com.example.wondershare.model;

import java.io.Serializable;

public class UserCommentModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private String comid="";//评论ID 唯一
    private String uid="";//评论人ID
    private String upic="";//评论人头像
    private String unickname="";//评论昵称
    /**
     * Time is stored as a long starting at 0; the unit is not set here.
     */
    private long ctime=0;//评论时间
    private String ccontent="";//评论内容
	/**
	 * Starts null, unlike the string fields; serializing a comment also serializes this post
	 * together with its whole comment list.
	 */
	private PostInfoModel postInfoModel;//评论的帖子
    
    public PostInfoModel getPostInfoModel() {
		return postInfoModel;
	}
	public void setPostInfoModel(PostInfoModel postInfoModel) {
		this.postInfoModel = postInfoModel;
	}
	
	
	public String getComid() {
		return comid;
	}
	public void setComid(String comid) {
		this.comid = comid;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUpic() {
		return upic;
	}
	public void setUpic(String upic) {
		this.upic = upic;
	}
	public String getUnickname() {
		return unickname;
	}
	public void setUnickname(String unickname) {
		this.unickname = unickname;
	}
	public long getCtime() {
		return ctime;
	}
	public void setCtime(long ctime) {
		this.ctime = ctime;
	}
	public String getCcontent() {
		return ccontent;
	}
	public void setCcontent(String ccontent) {
		this.ccontent = ccontent;
	}

   
}
