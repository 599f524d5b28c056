/*
 * Wraps one JSONObject and forwards each typed read to the matching opt call, so a missing key
 * yields the caller's default instead of a JSONException.
 */
package com.fentalix.controler.tools;

import org.json.JSONObject;

/**
 * Reads a JSONObject with a default for every key that is missing.
 */
public class JSONObjectTool {
    private JSONObject json;

    public JSONObjectTool(JSONObject json) {
        this.json = json;
    }

    public String getString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // org.json's opt methods also coerce, so a numeric string such as "12" reads as 12, while
        // a value that cannot be converted gives the default.
        return json.optInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return json.optDouble(key, defaultValue);
    }
}
