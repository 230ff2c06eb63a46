/*
 * Holds six values (uid, cid, cpic, cnick, ccontent and ctype) as serializable data behind
 * unchecked getters and setters; strings default to empty.
 */
package com.example.wondershare.model;

import java.io.Serializable;

public class CommentModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uid = "";
    private String cid = "";
    private String cpic = "";
    private String cnick = "";
    private String ccontent = "";
    /**
     * Defaults to -1 rather than 0, so a type never set differs from a stored 0.
     */
    private int ctype = -1;

    public String getCcontent() {
        return ccontent;
    }

    public String getCid() {
        return cid;
    }

    public String getCnick() {
        return cnick;
    }

    public String getCpic() {
        return cpic;
    }

    public int getCtype() {
        return ctype;
    }

    public String getUid() {
        return uid;
    }

    public void setCcontent(String ccontent) {
        this.ccontent = ccontent;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCnick(String cnick) {
        this.cnick = cnick;
    }

    public void setCpic(String cpic) {
        this.cpic = cpic;
    }

    /**
     * Accepts any int, including -1, without checks.
     */
    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
