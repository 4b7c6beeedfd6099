/*
 * Gson model for one task, filled from the JSON keys named in the annotations and read only
 * through the getters.
 */
package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one entry of client/task "data". status is null while pending, 0 when rejected.
 */
public class GetTask {

    @SerializedName("name")
    private String name;
    @SerializedName("details")
    private String details;
    @SerializedName("deadline")
    private String deadline;
    @SerializedName("assigned_on")
    private String assignedon;
    /**
     * Kept as Integer so that a missing or null status stays null instead of becoming 0, which
     * keeps pending apart from rejected.
     */
    @SerializedName("status")
    private Integer status;
    @SerializedName("user_id")
    private String userId;

    public String getName() { return name; }

    public String getDetails() { return details; }

    public String getDeadline() { return deadline; }

    public String getAssignedon() { return assignedon; }

    public Integer getStatus() { return status; }

    public String getUserId() { return userId; }
}
