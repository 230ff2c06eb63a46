/*
 * Counts of one user's activity: posts, comments on posts, praises, steps, votes, activities and
 * comments on activities. Each is an int starting at 0 with a plain getter and setter.
 */
package com.example.wondershare.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding or changing
 * members changes it, and copies serialized before the change no longer deserialize.
 */
public class UserAttendCountModel implements Serializable {
    private int postcount=0;//帖子数
    private int commentcount=0;//对帖子的评论
    private int praisecount=0;//点赞
    private int stepcount=0;//踩
    private int votecount=0;//投票数
    private int activitycount=0;//活动数
    private int activitycommentcount=0;//对活动的评论
	public int getActivitycommentcount() {
		return activitycommentcount;
	}
	public void setActivitycommentcount(int activitycommentcount) {
		this.activitycommentcount = activitycommentcount;
	}
	public int getPostcount() {
		return postcount;
	}
	public void setPostcount(int postcount) {
		this.postcount = postcount;
	}
	public int getCommentcount() {
		return commentcount;
	}
	public void setCommentcount(int commentcount) {
		this.commentcount = commentcount;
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
	public int getVotecount() {
		return votecount;
	}
	public void setVotecount(int votecount) {
		this.votecount = votecount;
	}
	public int getActivitycount() {
		return activitycount;
	}
	public void setActivitycount(int activitycount) {
		this.activitycount = activitycount;
	}
    
    
}
