/*
 * Fills in the hooks of RequestListActivity for credit requests: the title, the calls that fetch
 * and patch them, and the fields shown for each.
 */
package com.dralezo.timeaccess;

import com.google.gson.JsonObject;

import retrofit2.Call;

/**
 * Credit Requests: the pending ones, each approved or rejected.
 */
public class CreditRequest extends RequestListActivity {

    @Override
    protected String title() {
        return "Credit Requests";
    }

    @Override
    protected Call<JsonObject> getRequests(NetworkController nc, String authorization, String email) {
        return nc.requested_credit(authorization, email);
    }

    @Override
    protected Call<JsonObject> updateRequest(NetworkController nc, String authorization, String email, JsonObject body) {
        return nc.patchcreditrequest(authorization, email, body);
    }

    @Override
    protected String[] fields() {
        // Labels alternate with JSON keys: "Amount" goes with "amount", "Date" with "date" and
        // "Reason" with "reason".
        return new String[]{"Amount", "amount", "Date", "date", "Reason", "reason"};
    }
}
