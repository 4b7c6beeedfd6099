package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one file of a Report: its display name and the id sent to get_report_file.
 */
public class File {

    @SerializedName("filename")
    private String filename;
    @SerializedName("file")
    private String file;

    public String getFilename() { return filename; }

    public String getFile() { return file; }
}
