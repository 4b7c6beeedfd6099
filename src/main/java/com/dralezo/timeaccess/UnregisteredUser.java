package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of /client/unreg_users "data".
 */
public class UnregisteredUser {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_name")
    private String userName;

    public String getUserId() { return userId; }

    public String getUserName() { return userName; }
}
