/*
 * Holds one registered user as Gson fills it from the reply's keys. It has no setters, so values
 * come only from parsing, and any key absent from the reply leaves its field null.
 */
package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of /client/registered_user2 "data".
 */
public class RegisteredUser {

    @SerializedName("user_id")
    private String userId;
    /**
     * The record's own "_id", kept apart from "user_id" above; both have their own getter.
     */
    @SerializedName("_id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("email")
    private String email;
    @SerializedName("mob_no")
    private String mobNo;
    @SerializedName("dep_name")
    private String depName;
    /**
     * The field names copy the JSON keys here, so the getters getLoc_name and getShift_name keep
     * that spelling.
     */
    @SerializedName("loc_name")
    private String loc_name;
    @SerializedName("shift")
    private String shift;
    @SerializedName("shift_name")
    private String shift_name;
    // Sent as a number by the server; Gson reads it into a String.
    @SerializedName("cph")
    private String costhour;

    public String getUserId() { return userId; }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getUserName() { return userName; }

    public String getEmail() { return email; }

    public String getMobNo() { return mobNo; }

    public String getDepName() { return depName; }

    public String getLoc_name() { return loc_name; }

    public String getShift() { return shift; }

    public String getShift_name() { return shift_name; }

    public String getCosthour() { return costhour; }
}
