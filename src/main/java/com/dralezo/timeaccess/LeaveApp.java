/*
 * Plugs the leave calls into RequestListActivity, which loads the list, filters out handled
 * entries and sends each decision, and names the three leave fields each card shows.
 */
package com.dralezo.timeaccess;

import com.google.gson.JsonObject;

import retrofit2.Call;

/**
 * Leave Requests: the pending ones, each approved or rejected.
 */
public class LeaveApp extends RequestListActivity {

    @Override
    protected String title() {
        return "Leave Requests";
    }

    @Override
    protected Call<JsonObject> getRequests(NetworkController nc, String authorization, String email) {
        return nc.requested_leave(authorization, email);
    }

    @Override
    protected Call<JsonObject> updateRequest(NetworkController nc, String authorization, String email, JsonObject body) {
        return nc.patchleaverequest(authorization, email, body);
    }

    @Override
    protected String[] fields() {
        // Read in pairs by onBindViewHolder, so this gives three lines, "From: …", "To: …" and
        // "Reason: …", each showing the value of the matching lower-case key.
        return new String[]{"From", "from", "To", "to", "Reason", "reason"};
    }
}
