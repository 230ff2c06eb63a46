/*
 * Holds one record as serializable data, with strings defaulting to empty and numbers to zero, all
 * read and written through getters and setters that apply no checks. It has no list fields, so
 * serializing it writes only its own values.
 */
package com.example.wondershare.model;

import java.io.Serializable;

public class PostCommentModel implements Serializable {
    /**
     * Kept at 1; changing it makes copies serialized earlier fail to load.
     */
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private String comid = "";
    private String ccontent = "";
    private String uid = "";
    private String unickname = "";
    /**
     * A long, set and returned unchanged; the class does no unit or time-zone conversion.
     */
    private long ctime = 0;
    private String pic = "";
    private String picmd5 = "";
    /**
     * Counts are plain ints with no lower bound, so negative values are stored as given.
     */
    private int praisecount = 0;
    private int stepcount = 0;
    private String upic = "";
    private String upicmd5 = "";
    /**
     * An int, so any value is kept, not only 0 and 1.
     */
    private int ismycomment = 0;

    public String getCcontent() {
        return ccontent;
    }

    public String getComid() {
        return comid;
    }

    public long getCtime() {
        return ctime;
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

    /**
     * Setters store the given reference, null included, replacing the empty-string default.
     */
    public void setCcontent(String ccontent) {
        this.ccontent = ccontent;
    }

    public void setComid(String comid) {
        this.comid = comid;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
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
}
