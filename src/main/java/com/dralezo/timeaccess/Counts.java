package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the "counts" object of /client2: the number of pending manual punch requests.
 */
public class Counts {

    @SerializedName("pending_manual_punch_requests")
    private Integer pendingManualPunchRequests;

    public Integer getPendingManualPunchRequests() { return pendingManualPunchRequests; }
}
