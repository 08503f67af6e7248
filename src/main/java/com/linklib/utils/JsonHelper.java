/*
 * Every getter goes through get, which turns a null object, a missing key and a JSON null into the
 * same null, then checks the element's kind before converting, so callers never see a Gson
 * exception for an absent or mistyped member.
 */
package com.linklib.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Reads members of a JsonObject; absent, null or wrong-typed members give null or 0. */
public class JsonHelper {

    private static JsonElement get(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    /**
     * A number primitive comes back as its text, so 7 gives "7".
     */
    public static String getAsString(JsonObject obj, String key) {
        JsonElement e = get(obj, key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * A string primitive is parsed, so "12" gives 12, while "abc" or a boolean throws
     * NumberFormatException and ends in the catch with 0.
     */
    public static int getAsInt(JsonObject obj, String key) {
        try {
            JsonElement e = get(obj, key);
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static long getAsLong(JsonObject obj, String key) {
        try {
            JsonElement e = get(obj, key);
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0L;
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    public static JsonObject getAsObject(JsonObject obj, String key) {
        JsonElement e = get(obj, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static JsonArray getAsArray(JsonObject obj, String key) {
        JsonElement e = get(obj, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }
}
