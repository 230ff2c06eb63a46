/*
 * Holds one record of pcid, uid, an int flag, an int pctype and a long pctime as serializable
 * data, with strings defaulting to empty and numbers to zero.
 */
package com.example.wondershare.model;

import java.io.Serializable;

public class CollectFlagModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String pcid = "";
    private String uid = "";
    private int flag = 0;
    private int pctype = 0;
    private long pctime = 0;

    public int getFlag() {
        return flag;
    }

    public String getPcid() {
        return pcid;
    }

    public long getPctime() {
        return pctime;
    }

    public int getPctype() {
        return pctype;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Stores any int; this class does not limit flag to 0 and 1.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setPcid(String pcid) {
        this.pcid = pcid;
    }

    public void setPctime(long pctime) {
        this.pctime = pctime;
    }

    public void setPctype(int pctype) {
        this.pctype = pctype;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
