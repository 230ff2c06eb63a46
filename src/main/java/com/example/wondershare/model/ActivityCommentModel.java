/*
 * Holds one record as plain serializable data. Every field starts at an empty string or zero and
 * is read and written only through matching getters and setters, with no checks or conversion.
 * Because of these defaults, a getter returns null only when a setter stored null.
 */
package com.example.wondershare.model;

import java.io.Serializable;

public class ActivityCommentModel implements Serializable {
    /**
     * Fixed at 1; changing it makes copies serialized earlier fail to load, so keep it while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private String aavcid = "";
    private String aid = "";
    private String attendid = "";
    private String aavccontent = "";
    private String uid = "";
    private String unickname = "";
    /**
     * A long, unlike the string id fields, so values wider than an int fit; the class applies no
     * unit or range check.
     */
    private long aavctime = 0;
    private String pic = "";
    private String picmd5 = "";
    /**
     * Counters and flags are plain ints with no lower bound, so a setter can store a negative
     * value.
     */
    private int praisecount = 0;
    private int stepcount = 0;
    private int votestate = 0;
    private String upic = "";
    private String upicmd5 = "";
    /**
     * Stored as an int, so any value is accepted, not only 0 and 1.
     */
    private int ismycomment = 0;

    public String getAavccontent() {
        return aavccontent;
    }

    public String getAavcid() {
        return aavcid;
    }

    public long getAavctime() {
        return aavctime;
    }

    public String getAid() {
        return aid;
    }

    public String getAttendid() {
        return attendid;
    }

    public int getId() {
        return id;
    }

    public int getIsmycomment() {
        return ismycomment;
    }

    public String getPic() {
        return pic;
    }

    public String getPicmd5() {
        return picmd5;
    }

    public int getPraisecount() {
        return praisecount;
    }

    public int getStepcount() {
        return stepcount;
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

    public int getVotestate() {
        return votestate;
    }

    /**
     * Setters store the given reference, including null or an empty string, without validation.
     */
    public void setAavccontent(String aavccontent) {
        this.aavccontent = aavccontent;
    }

    public void setAavcid(String aavcid) {
        this.aavcid = aavcid;
    }

    public void setAavctime(long aavctime) {
        this.aavctime = aavctime;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAttendid(String attendid) {
        this.attendid = attendid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsmycomment(int ismycomment) {
        this.ismycomment = ismycomment;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPicmd5(String picmd5) {
        this.picmd5 = picmd5;
    }

    public void setPraisecount(int praisecount) {
        this.praisecount = praisecount;
    }

    public void setStepcount(int stepcount) {
        this.stepcount = stepcount;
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

    public void setVotestate(int votestate) {
        this.votestate = votestate;
    }
}
