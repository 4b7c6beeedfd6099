package com.dralezo.timeaccess;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A small key-value store of its own ("tinydb" preferences file); lists are kept as JSON.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = context.getSharedPreferences("tinydb", Context.MODE_PRIVATE);
    }

    public void putListString(String key, ArrayList<String> list) {
        putJson(key, list);
    }

    public void putListObjectR(String key, ArrayList<RegisteredUser> list) {
        putJson(key, list);
    }

    /** Removes every stored value. */
    public void clear() {
        preferences.edit().clear().apply();
    }

    private void putJson(String key, Object value) {
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }
}
