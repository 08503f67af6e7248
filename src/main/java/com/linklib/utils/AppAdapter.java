/*
 * Singleton wrapper over one private preferences file. init must run with the Application before
 * any read or write. Until then, and after release, saves are dropped and reads give the defaults:
 * empty text, false or -1. Writes use apply, so they return at once and reach disk later.
 */
package com.linklib.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.linklib.R;

import java.util.ArrayList;
import java.util.List;

/** The app's stored settings (SharedPreferences "linklib"). */
public class AppAdapter {
    private static AppAdapter instance;

    private SharedPreferences prefs;

    public static synchronized AppAdapter getInstance() {
        if (instance == null) instance = new AppAdapter();
        return instance;
    }

    public void init(Application application) {
        // MODE_PRIVATE keeps the file to this app; calling init again returns the same preferences
        // object for the same name.
        prefs = application.getSharedPreferences("linklib", Context.MODE_PRIVATE);
    }

    public void saveStr(String key, String value) {
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    /** The stored text, or "" when there is none. */
    public String getStr(String key) {
        return prefs == null ? "" : prefs.getString(key, "");
    }

    public void saveB(String key, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getB(String key) {
        return prefs != null && prefs.getBoolean(key, false);
    }

    public void saveLong(String key, long value) {
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    /** The stored number, or -1 when there is none. */
    public long getLong(String key) {
        // A stored -1 reads the same as a missing key.
        return prefs == null ? -1 : prefs.getLong(key, -1);
    }

    public void remove(String key) {
        if (prefs != null) prefs.edit().remove(key).apply();
    }

    /** The image urls stored by cacheSysImgUrls, as a JSON array of strings. */
    public List<String> getSysImgUrls(Context context) {
        List<String> urls = new ArrayList<>();
        try {
            // When nothing is stored, or the text is not a JSON array, the list comes back empty.
            // An element that cannot be read as a string ends the loop, and the urls before it are
            // kept.
            for (JsonElement e : JsonParser.parseString(getStr(context.getString(R.string.cache_img_urls))).getAsJsonArray()) {
                urls.add(e.getAsString());
            }
        } catch (Exception ignore) {
        }
        return urls;
    }

    public void cacheSysImgUrls(Context context, List<String> urls) {
        JsonArray arr = new JsonArray();
        // A null list stores the empty array "[]", so getSysImgUrls then returns an empty list.
        if (urls != null) for (String url : urls) arr.add(url);
        saveStr(context.getString(R.string.cache_img_urls), arr.toString());
    }

    public void release() {
        // prefs is cleared first, so a caller still holding this object falls back to the
        // defaults.
        prefs = null;
        synchronized (AppAdapter.class) {
            if (instance == this) instance = null;
        }
    }
}
