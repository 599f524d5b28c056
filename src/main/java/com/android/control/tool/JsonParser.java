/*
 * Turns a dictation result into plain text by walking the "ws" segments in order and appending the
 * first "cw" candidate of each.
 */
package com.android.control.tool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the text out of an iFlytek dictation (IAT) result: {"ws":[{"cw":[{"w":"..."}]}, ...]}.
 */
public class JsonParser {

    /** The first candidate word of every segment, joined; "" when the JSON can't be read. */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        // A parse failure partway keeps what was read: with two segments where the second lacks
        // "cw", the first word is still returned.
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Example: {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]} yields "ab"; other
                // candidates in a "cw" array are ignored.
                text.append(items.getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
