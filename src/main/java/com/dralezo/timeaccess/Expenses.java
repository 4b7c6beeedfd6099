/*
 * Fills in RequestListActivity's hooks for expenses: a screen title, a fetch and an update call on
 * NetworkController that both pass on the authorization and email, and the fields list.
 */
package com.dralezo.timeaccess;

import com.google.gson.JsonObject;

import retrofit2.Call;

/**
 * Expense Requests: the pending ones, each approved or rejected.
 */
public class Expenses extends RequestListActivity {

    @Override
    protected String title() {
        return "Expense Requests";
    }

    @Override
    protected Call<JsonObject> getRequests(NetworkController nc, String authorization, String email) {
        return nc.getexpense(authorization, email);
    }

    @Override
    protected Call<JsonObject> updateRequest(NetworkController nc, String authorization, String email, JsonObject body) {
        return nc.patchexpense(authorization, email, body);
    }

    @Override
    protected String[] fields() {
        // Six entries in three pairs, each a capitalized word followed by the same word in lower
        // case.
        return new String[]{"Amount", "amount", "Date", "date", "Details", "details"};
    }
}
