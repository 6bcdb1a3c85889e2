/*
 * Wraps the default SharedPreferences in typed get and put calls that share one Gson. Each put
 * goes through apply(), so the in-memory value changes at once while the disk write happens later.
 * Lists are stored as one JSON string per key and rebuilt with their element class on read.
 */
package com.allator.mexicorockea.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Small typed store over the app's default SharedPreferences; lists are kept as JSON.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The list saved under key, or an empty list when there is none.
     */
    public <T> ArrayList<T> getListObject(String key, Class<T> mClass) {
        // A key that was never written reads as null here, so callers get a new empty list rather
        // than null.
        String json = preferences.getString(key, null);
        if (json == null) return new ArrayList<>();
        // The parameterized ArrayList-of-mClass type lets Gson build real mClass elements instead
        // of generic maps.
        return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, mClass).getType());
    }

    public void putListObject(String key, ArrayList<?> list) {
        // The whole list is turned into JSON and replaces any value already saved under the key.
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }
}
