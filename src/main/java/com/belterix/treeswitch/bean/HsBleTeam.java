package com.belterix.treeswitch.bean;

import java.io.Serializable;

/**
 * A group of switches driven together over the HsBlue24 radio. One row of the team table.
 */
public class HsBleTeam implements Serializable {
    private int _id;
    private String teamName;
    /** Pairing code, three hex bytes such as "07 a3 1f". */
    private String code;
    /** "1" once the group is paired, "0" before. */
    private String hasCode;
    /** True for the placeholder page shown when there is no group; never stored. */
    private boolean emptyModel;

    public int get_id() {
        return _id;
    }

    /**
     * Takes the row id that insert returns.
     */
    public void set_id(long _id) {
        this._id = (int) _id;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getHasCode() {
        return hasCode;
    }

    public void setHasCode(String hasCode) {
        this.hasCode = hasCode;
    }

    public boolean isEmptyModel() {
        return emptyModel;
    }

    public void setEmptyModel(boolean emptyModel) {
        this.emptyModel = emptyModel;
    }
}
