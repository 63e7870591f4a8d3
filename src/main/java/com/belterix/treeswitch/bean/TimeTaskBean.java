/*
 * Holds one switch timer in the form its table row and the timer screens use. Every field has a
 * plain getter and setter with no checks, so values, null included, are kept as given. Callers
 * must keep the text forms noted on the fields. Being Serializable, it can be put in an Intent or
 * Bundle.
 */
package com.belterix.treeswitch.bean;

import java.io.Serializable;

/**
 * A timer of one switch. One row of the timing task table.
 */
public class TimeTaskBean implements Serializable {
    /** Row _id as text, e.g. "7". */
    private String id;
    /** Timer id on the device, two digits such as "07". */
    private String firmware_id;
    /** MAC of the switch. */
    private String deviceaddress;
    /** "HH:mm". */
    private String startTime;
    private String endTime;
    /** Days joined by commas, e.g. "一,三,日"; empty for once. */
    private String repeatDay;
    private String addtime;
    private String updatetime;
    /** "1" on, "0" off. */
    private String status;
    /** "1" turns the switch on, "0" off. */
    private String targetAction;
    private int up_x;
    private int up_y;
    private int down_k;

    public String getId() {
        return id;
    }

    /**
     * The row id stays text. Integer.parseInt(getId()) gives the number and throws on null or on
     * text that is not digits.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getFirmware_id() {
        return firmware_id;
    }

    /**
     * Keep two digits: "7" and "07" are unequal strings, so a lookup by equals misses the other
     * form.
     */
    public void setFirmware_id(String firmware_id) {
        this.firmware_id = firmware_id;
    }

    public String getDeviceaddress() {
        return deviceaddress;
    }

    public void setDeviceaddress(String deviceaddress) {
        this.deviceaddress = deviceaddress;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Zero-padded "HH:mm" such as "08:05" also sorts in time order as plain text.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRepeatDay() {
        return repeatDay;
    }

    /**
     * Splitting "" on "," yields one empty element, not none, so test isEmpty for the once case
     * before splitting.
     */
    public void setRepeatDay(String repeatDay) {
        this.repeatDay = repeatDay;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTargetAction() {
        return targetAction;
    }

    /**
     * This is independent of status: status "1" with targetAction "0" is an active timer that
     * turns the switch off.
     */
    public void setTargetAction(String targetAction) {
        this.targetAction = targetAction;
    }

    public int getUp_x() {
        return up_x;
    }

    public void setUp_x(int up_x) {
        this.up_x = up_x;
    }

    public int getUp_y() {
        return up_y;
    }

    public void setUp_y(int up_y) {
        this.up_y = up_y;
    }

    public int getDown_k() {
        return down_k;
    }

    public void setDown_k(int down_k) {
        this.down_k = down_k;
    }
}
