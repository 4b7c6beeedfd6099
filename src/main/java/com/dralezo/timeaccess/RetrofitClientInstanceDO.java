package com.dralezo.timeaccess;

import retrofit2.Retrofit;

/**
 * The Retrofit client for the report calls. It has its own instance but takes its base URL from
 * the same setting as RetrofitClientInstance.
 */
public class RetrofitClientInstanceDO {

    private static Retrofit retrofit;
    private static String retrofitUrl;

    public static synchronized Retrofit getRetrofitInstance() {
        String url = RetrofitClientInstance.baseUrl();
        if (!url.equals(retrofitUrl)) {
            retrofit = RetrofitClientInstance.build(url);
            retrofitUrl = url;
        }
        return retrofit;
    }
}
