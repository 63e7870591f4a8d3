package com.belterix.treeswitch.bean;

/**
 * One transmitted frame in the log table.
 */
public class LogModel {
    private int pkid;
    /** Time of the frame in milliseconds. */
    private long c;
    private String content;

    public int getPkid() {
        return pkid;
    }

    public void setPkid(int pkid) {
        this.pkid = pkid;
    }

    public long getC() {
        return c;
    }

    public void setC(long c) {
        this.c = c;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
