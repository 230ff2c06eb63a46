/*
 * Holds one record as serializable data with two nested lists, one of ActivityPicModel and one of
 * AttendActivityInfoModel. Strings default to empty, numbers to zero and both lists to fresh empty
 * ArrayLists, so a new instance can be iterated without null checks. Getters hand out the live
 * lists and setters store the reference given, so a change made through either is seen by every
 * holder of the same list.
 */
package com.example.wondershare.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityInfoModel implements Serializable {
    /**
     * Kept at 1; changing it stops copies serialized earlier from loading, and every element of
     * both lists must serialize too.
     */
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String aid = "";
    private String uid = "";
    private String unickname = "";
    private String upic = "";
    private String upicmd5 = "";
    private String atitle = "";
    private String adetails = "";
    private int atype = 0;
    /**
     * Begin and end times are kept as strings while acreatetime is a long; the class parses
     * neither.
     */
    private String abegintime = "";
    private String aendtime = "";
    /**
     * amaxnum and actualnum are independent: nothing here keeps actualnum at or below amaxnum.
     */
    private int amaxnum = 0;
    private int actualnum = 0;
    private int useattendvantages = 0;
    private int usevotevantages = 0;
    private int rewardvantages = 0;
    private long acreatetime = 0;
    private int isrecommend = 0;
    private int isattend = 0;
    /**
     * Each instance gets its own list, so two new models never share one.
     */
    private List<ActivityPicModel> apiclist = new ArrayList<ActivityPicModel>();
    /**
     * An AttendActivityInfoModel in this list can point back here through its activityInfoModel
     * field; Java serialization writes a shared object once per stream, so such a cycle does not
     * recurse forever.
     */
    private List<AttendActivityInfoModel> userlist = new ArrayList<AttendActivityInfoModel>();
    private int isvoted = 0;

    public String getAbegintime() {
        return abegintime;
    }

    public long getAcreatetime() {
        return acreatetime;
    }

    public int getActualnum() {
        return actualnum;
    }

    public String getAdetails() {
        return adetails;
    }

    public String getAendtime() {
        return aendtime;
    }

    public String getAid() {
        return aid;
    }

    public int getAmaxnum() {
        return amaxnum;
    }

    /**
     * Returns the stored list itself, so adding to it changes this model.
     */
    public List<ActivityPicModel> getApiclist() {
        return apiclist;
    }

    public String getAtitle() {
        return atitle;
    }

    public int getAtype() {
        return atype;
    }

    public String getId() {
        return id;
    }

    public int getIsattend() {
        return isattend;
    }

    public int getIsrecommend() {
        return isrecommend;
    }

    public int getIsvoted() {
        return isvoted;
    }

    public int getRewardvantages() {
        return rewardvantages;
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

    public int getUseattendvantages() {
        return useattendvantages;
    }

    public List<AttendActivityInfoModel> getUserlist() {
        return userlist;
    }

    public int getUsevotevantages() {
        return usevotevantages;
    }

    public void setAbegintime(String abegintime) {
        this.abegintime = abegintime;
    }

    public void setAcreatetime(long acreatetime) {
        this.acreatetime = acreatetime;
    }

    public void setActualnum(int actualnum) {
        this.actualnum = actualnum;
    }

    public void setAdetails(String adetails) {
        this.adetails = adetails;
    }

    public void setAendtime(String aendtime) {
        this.aendtime = aendtime;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAmaxnum(int amaxnum) {
        this.amaxnum = amaxnum;
    }

    /**
     * Stores the reference as given; passing null makes getApiclist return null and loses the
     * empty-list default.
     */
    public void setApiclist(List<ActivityPicModel> apiclist) {
        this.apiclist = apiclist;
    }

    public void setAtitle(String atitle) {
        this.atitle = atitle;
    }

    public void setAtype(int atype) {
        this.atype = atype;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsattend(int isattend) {
        this.isattend = isattend;
    }

    public void setIsrecommend(int isrecommend) {
        this.isrecommend = isrecommend;
    }

    public void setIsvoted(int isvoted) {
        this.isvoted = isvoted;
    }

    public void setRewardvantages(int rewardvantages) {
        this.rewardvantages = rewardvantages;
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

    public void setUseattendvantages(int useattendvantages) {
        this.useattendvantages = useattendvantages;
    }

    /**
     * Same rule as setApiclist: the list is kept by reference, and null replaces the empty
     * default.
     */
    public void setUserlist(List<AttendActivityInfoModel> userlist) {
        this.userlist = userlist;
    }

    public void setUsevotevantages(int usevotevantages) {
        this.usevotevantages = usevotevantages;
    }
}
