/*
 * Null-tolerant readers over org.json objects. Each helper checks isNull first, so a missing key
 * or JSON null gives the default, null or an empty list instead of throwing. A key whose value has
 * the wrong type still throws JSONException from the getX call.
 */
package com.tormevex.stat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static int parseValue(JSONObject json, String key, int defaultValue) throws JSONException {
        if (json.isNull(key)) {
            return defaultValue;
        }
        return json.getInt(key);
    }

    public static JSONArray parseJSONArray(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            // Callers get null here rather than an empty array, so they must check before
            // iterating.
            return null;
        }
        return json.getJSONArray(key);
    }

    public static String parseValue(JSONObject json, String key, String defaultValue) throws JSONException {
        if (json.isNull(key)) {
            return defaultValue;
        }
        return json.getString(key);
    }

    public static JSONObject parseJSONObject(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        return json.getJSONObject(key);
    }

    public static List<String> parseList(JSONObject json, String key) throws JSONException {
        List<String> list = new ArrayList<String>();

        if (!json.isNull(key)) {
            JSONArray array = json.getJSONArray(key);

            for (int i = 0; i < array.length(); i++) {
                // String.valueOf turns every element, including numbers and nested objects, into
                // text; for example [1,"a"] gives "1" and "a".
                list.add(String.valueOf(array.get(i)));
            }
        }

        return list;
    }
}
