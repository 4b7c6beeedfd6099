package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of client/manual_punch2 "data". status is null while pending,
 * 1 when approved, 0 when rejected; timestamp is epoch seconds as text, e.g. "1600000000.0".
 */
public class PunchRequest {

    @SerializedName("id")
    private String id;
    @SerializedName("status")
    private Integer status;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("loc")
    private String loc;
    @SerializedName("user_id")
    private String userId;

    public String getId() { return id; }

    public Integer getStatus() { return status; }

    public String getTimestamp() { return timestamp; }

    public String getUserName() { return userName; }

    public String getLoc() { return loc; }

    public String getUserId() { return userId; }
}
