package com.dralezo.timeaccess;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client for the backend. The base URL is the one setting, the system property
 * "timeaccess.base_url", read on every call so a change takes effect on the next call.
 */
public class RetrofitClientInstance {

    private static Retrofit retrofit;
    private static String retrofitUrl;

    /** The backend base URL, always ending in "/". */
    public static String baseUrl() {
        String url = System.getProperty("timeaccess.base_url", "http://127.0.0.1:8085/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** Builds a client on url with a Gson converter, calling back on the main thread. */
    static Retrofit build(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r))
                .build();
    }

    public static synchronized Retrofit getRetrofitInstance() {
        String url = baseUrl();
        if (!url.equals(retrofitUrl)) {
            retrofit = build(url);
            retrofitUrl = url;
        }
        return retrofit;
    }

    /** The "message" of an error reply, or its status when it has none. */
    static String errorMessage(Response<?> response) {
        try {
            return new JSONObject(response.errorBody().string()).getString("message");
        } catch (Exception e) {
            return "Request failed (" + response.code() + ")";
        }
    }
}
