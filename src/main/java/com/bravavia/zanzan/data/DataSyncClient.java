/*
 * Sends a table's rows up to one sync endpoint and pulls a table's rows down from another, both
 * through the inherited handle method, which takes a parameter map, the caller's listener and a
 * JSON converter. Each converter parses the reply with Gson into a map and checks its code with
 * isOkCode. It returns null on a bad code or on any parse error. Otherwise upload yields a small
 * map holding ok and serverMax, and download yields the whole parsed map. Callers reach the shared
 * client through getInstance.
 */
package com.bravavia.zanzan.data;

import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;

import java.util.HashMap;
import java.util.Map;

public class DataSyncClient extends SuperDataMan {
    
    public static DataSyncClient instance;

    /**
     * Creates the shared client on first use; synchronized so that two first calls at once do not
     * each build one.
     */
    public static synchronized DataSyncClient getInstance() {
        if (instance == null) {
            instance = new DataSyncClient();
        }
        return instance;
    }
    
    public void syncUp(String userId, String table, String rows, HttpModuleHandleListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("table", table);
        params.put("rows", rows);
        handle("https://api.example/gdnserver/api.s?h=DataSyncUpHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String jsonString) {
                try {
                    Gson gson = new Gson();
                    // Gson turns JSON numbers in an untyped HashMap into Double, so a code of 200
                    // arrives as 200.0, which is why isOkCode accepts both forms.
                    Map<String, Object> map = gson.fromJson(jsonString, HashMap.class);
                    Object code = map.get("code");

                    if (!isOkCode(code))
                        return null;

                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("ok", true);
                    Object serverMax = map.get("serverMax");
                    long serverMaxLong = 0L;
                    if (serverMax != null) {
                        try {
                            // Parsing the string form handles both a Double and a numeric string;
                            // the cast truncates, so 12345.0 becomes 12345, and an unparsable
                            // value leaves 0.
                            serverMaxLong = (long) Double.parseDouble(serverMax + "");
                        } catch (Exception e) {}
                    }
                    result.put("serverMax", serverMaxLong);
                    return result;
                } catch (Exception e) {
                }
                return null;
            }
        });
    }
    
    public void syncDown(String userId, String table, long since, int limit, HttpModuleHandleListener listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("table", table);
        params.put("since", String.valueOf(since));
        params.put("limit", String.valueOf(limit));
        handle("https://api.example/gdnserver/api.s?h=DataSyncDownHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String jsonString) {
                try {
                    Gson gson = new Gson();
                    Map<String, Object> map = gson.fromJson(jsonString, HashMap.class);
                    Object code = map.get("code");

                    if (!isOkCode(code))
                        return null;

                    // The whole parsed map is returned, so the listener has to pick out the rows
                    // and any other fields itself.
                    return map;
                } catch (Exception e) {
                }
                return null;
            }
        });
    }

    /**
     * Compares the string form, so an int 200 and Gson's Double 200.0 pass, while null, "200.00"
     * or any other value fails.
     */
    public final boolean isOkCode(Object code) {
        if (code == null)
            return false;

        String value = String.valueOf(code);
        return "200".equals(value) || "200.0".equals(value);
    }
    
}
