/*
 * Carries four scheduling values that Gson maps from JSON keys named by @SerializedName. dmail is
 * a flag, dmailarr and dfile_select are integer lists and dtime is a string. The plain getters and
 * setters pass values through unchanged. A key missing from the JSON leaves its field null, so
 * callers should check for null.
 */
package com.dralezo.timeaccess;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Schedule {

    @SerializedName("dmail")
    @Expose
    private Boolean dmail;
    @SerializedName("dmailarr")
    @Expose
    private List<Integer> dmailarr = null;
    @SerializedName("dfile_select")
    @Expose
    private List<Integer> dfile_select = null;
    @SerializedName("dtime")
    @Expose
    private String dtime;

    public List<Integer> getDfile_select() {
        return dfile_select;
    }

    public void setDfile_select(List<Integer> dfile_select) {
        this.dfile_select = dfile_select;
    }

    public Boolean getDmail() {
        return dmail;
    }

    public void setDmail(Boolean dmail) {
        this.dmail = dmail;
    }

    public List<Integer> getDmailarr() {
        return dmailarr;
    }

    public void setDmailarr(List<Integer> dmailarr) {
        this.dmailarr = dmailarr;
    }

    public String getDtime() {
        return dtime;
    }

    public void setDtime(String dtime) {
        this.dtime = dtime;
    }

}
