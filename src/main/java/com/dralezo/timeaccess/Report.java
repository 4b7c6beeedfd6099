/*
 * Holds one report-history entry as Gson fills it: a name, a status kept as text, and a list
 * parsed into this package's File type.
 */
package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for one entry of /client/get_report_history "data".
 */
public class Report {

    @SerializedName("name")
    private String name;
    @SerializedName("status")
    private String status;
    @SerializedName("files")
    private List<File> files;

    public String getName() { return name; }

    public String getStatus() { return status; }

    public List<File> getFiles() { return files; }
}
