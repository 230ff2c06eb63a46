/*
 * Holds one entry as serializable data: its own text, counts and flags, a picture list, a comment
 * list, a few size fields, a set of aavc fields and an optional link to an ActivityInfoModel.
 * Every field has a default, lists start as fresh empty ArrayLists, and only activityInfoModel
 * starts null. Getters and setters pass values through without checks, and lists are shared by
 * reference.
 */
package com.example.wondershare.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttendActivityInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Does nothing beyond the field initialisers below, which run for every instance.
     */
    public AttendActivityInfoModel() {
    }

    private int id = 0;
    private String attendid = "";
    private String aid = "";
    private String uid = "";
    private String unickname = "";
    private String upic = "";
    private String upicmd5 = "";
    private String attenddetails = "";
    private long attendtime = 0;
    /**
     * The field names carry an underscore but the accessors are getPraisecount and setPraisecount;
     * anything that maps by field name sees praise_count, while anything that maps by accessor
     * sees praisecount.
     */
    private int praise_count = 0;
    private int step_count = 0;
    private int getvantages = 0;
    /**
     * A fresh list per instance, so new models never share pictures; each ActivityPicModel is
     * serialized with this entry.
     */
    private List<ActivityPicModel> picList = new ArrayList<ActivityPicModel>();
    /**
     * Kept as a string, so no numeric range is enforced.
     */
    private String percentage = "";
    private int ismyattend = 0;
    private int commentcount = 0;
    private int iswon = 0;
    private int ismyvoted = 0;

    /**
     * Starts at -1 while the comment sizes start at 0, so code reading it can tell a value never
     * set from a zero height.
     */
    private int adetails_height = -1;
    private int comment_width = 0;
    private int comment_height = 0;
    /**
     * Returned and stored by reference, like picList: edits made through the getter change this
     * model, and setting null drops the empty default.
     */
    private List<ActivityCommentModel> commentModelList = new ArrayList<ActivityCommentModel>();

    /**
     * These aavc fields share names with ActivityCommentModel's but are separate values; nothing
     * here keeps them in step with commentModelList.
     */
    private String aavcid = "";
    private String aavccontent = "";
    private long aavctime = 0;

    /**
     * The only field that starts null, so getActivityInfoModel may return null. Once set,
     * serializing this entry also writes that model and its lists, and a shared object is written
     * once per stream.
     */
    private ActivityInfoModel activityInfoModel = null;

    public String getAavccontent() {
        return aavccontent;
    }

    public String getAavcid() {
        return aavcid;
    }

    public long getAavctime() {
        return aavctime;
    }

    public ActivityInfoModel getActivityInfoModel() {
        return activityInfoModel;
    }

    public int getAdetails_height() {
        return adetails_height;
    }

    public String getAid() {
        return aid;
    }

    public String getAttenddetails() {
        return attenddetails;
    }

    public String getAttendid() {
        return attendid;
    }

    public long getAttendtime() {
        return attendtime;
    }

    public List<ActivityCommentModel> getCommentModelList() {
        return commentModelList;
    }

    public int getComment_height() {
        return comment_height;
    }

    public int getComment_width() {
        return comment_width;
    }

    public int getCommentcount() {
        return commentcount;
    }

    public int getGetvantages() {
        return getvantages;
    }

    public int getId() {
        return id;
    }

    public int getIsmyattend() {
        return ismyattend;
    }

    public int getIsmyvoted() {
        return ismyvoted;
    }

    public int getIswon() {
        return iswon;
    }

    public String getPercentage() {
        return percentage;
    }

    public List<ActivityPicModel> getPicList() {
        return picList;
    }

    public int getPraisecount() {
        return praise_count;
    }

    public int getStepcount() {
        return step_count;
    }

    public String getUid() {
        return uid;
    }

    public String getUnickname() {
        return unickname;
    }

    public String getUpic() {
        return upic;
    }

    public String getUpicmd5() {
        return upicmd5;
    }

    public void setAavccontent(String aavccontent) {
        this.aavccontent = aavccontent;
    }

    public void setAavcid(String aavcid) {
        this.aavcid = aavcid;
    }

    public void setAavctime(long aavctime) {
        this.aavctime = aavctime;
    }

    public void setActivityInfoModel(ActivityInfoModel activityInfoModel) {
        this.activityInfoModel = activityInfoModel;
    }

    /**
     * Accepts any int, including -1 to return to the unset state.
     */
    public void setAdetails_height(int adetails_height) {
        this.adetails_height = adetails_height;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAttenddetails(String attenddetails) {
        this.attenddetails = attenddetails;
    }

    public void setAttendid(String attendid) {
        this.attendid = attendid;
    }

    public void setAttendtime(long attendtime) {
        this.attendtime = attendtime;
    }

    public void setCommentModelList(List<ActivityCommentModel> commentModelList) {
        this.commentModelList = commentModelList;
    }

    public void setComment_height(int comment_height) {
        this.comment_height = comment_height;
    }

    public void setComment_width(int comment_width) {
        this.comment_width = comment_width;
    }

    public void setCommentcount(int commentcount) {
        this.commentcount = commentcount;
    }

    public void setGetvantages(int getvantages) {
        this.getvantages = getvantages;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsmyattend(int ismyattend) {
        this.ismyattend = ismyattend;
    }

    public void setIsmyvoted(int ismyvoted) {
        this.ismyvoted = ismyvoted;
    }

    public void setIswon(int iswon) {
        this.iswon = iswon;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    /**
     * Stores the given list reference; passing null leaves getPicList returning null.
     */
    public void setPicList(List<ActivityPicModel> picList) {
        this.picList = picList;
    }

    public void setPraisecount(int praise_count) {
        this.praise_count = praise_count;
    }

    public void setStepcount(int step_count) {
        this.step_count = step_count;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUnickname(String unickname) {
        this.unickname = unickname;
    }

    public void setUpic(String upic) {
        this.upic = upic;
    }

    public void setUpicmd5(String upicmd5) {
        this.upicmd5 = upicmd5;
    }
}
