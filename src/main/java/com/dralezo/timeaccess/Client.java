package com.dralezo.timeaccess;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the /client2 reply.
 */
public class Client {

    @SerializedName("counts")
    private Counts counts;

    public Counts getCounts() { return counts; }
}
