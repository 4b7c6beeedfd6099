/*
 * Fills in the hooks of RequestListActivity for back date punch requests: the screen title, the
 * calls that fetch and update them, and the fields shown for each request.
 */
package com.dralezo.timeaccess;

import com.google.gson.JsonObject;

import retrofit2.Call;

/**
 * Back Date Punch Requests: the pending ones, each approved or rejected.
 */
public class BackDatePunchActivity extends RequestListActivity {

    @Override
    protected String title() {
        return "Back Date Punch Requests";
    }

    @Override
    protected Call<JsonObject> getRequests(NetworkController nc, String authorization, String email) {
        return nc.getBackDatePunch(authorization, email);
    }

    @Override
    protected Call<JsonObject> updateRequest(NetworkController nc, String authorization, String email, JsonObject body) {
        return nc.postBackDatePunch(authorization, email, body);
    }

    @Override
    protected String[] fields() {
        // Labels alternate with JSON keys, so "In" goes with "in_time" and "Out" with "out_time".
        return new String[]{"Date", "date", "In", "in_time", "Out", "out_time"};
    }
}
