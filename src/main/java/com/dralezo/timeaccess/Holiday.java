package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for one entry of /declaringholiday "data". Dates are "d/M/yyyy" strings.
 */
public class Holiday {

    @SerializedName("id")
    private String id;
    @SerializedName("msg")
    private String msg;
    @SerializedName("date")
    private List<String> date;
    @SerializedName("names")
    private List<String> names;

    public String getId() { return id; }

    public String getMsg() { return msg; }

    public List<String> getDate() { return date; }

    public List<String> getNames() { return names; }
}
