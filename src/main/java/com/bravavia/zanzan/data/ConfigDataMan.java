/*
 * Loads a map of string settings and a map of named URLs from the config endpoint, then serves
 * typed reads from them. fetchConfigs posts the method name and receives the reply as a raw
 * string. It parses that string and, on code 200, replaces both maps under their own locks before
 * passing the result on to the caller's listener. The four typed getters all read through
 * getConfig. They fall back to the supplied default when a key is absent, empty or unparsable, so
 * reads made before the first successful fetch simply return defaults.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ConfigDataMan extends SuperDataMan {
    public static final String TAG = "ZzConfigDataMan";
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static ConfigDataMan instance;
    /**
     * Guarded by synchronizing on the map itself; a successful fetch clears and refills it in one
     * locked block.
     */
    public final Map<String, String> configs = new HashMap<>();
    /**
     * Guarded by its own lock, separate from configs.
     */
    public final Map<String, String> urls = new HashMap<>();
    /**
     * Set to true once a successful reply carries a datas object; nothing shown ever resets it to
     * false.
     */
    public boolean loaded = false;

    public static ConfigDataMan getInstance() {
        if (instance == null) {
            instance = new ConfigDataMan();
        }
        return instance;
    }

    /**
     * Trims and lowercases the value, then accepts 1/true/yes/on and 0/false/no/off. Any other
     * value, for example 'Y' or '2', yields def.
     */
    public boolean getBoolean(String key, boolean def) {
        String value = getConfig(key, null);
        if (value == null || value.length() == 0) return def;
        String v = value.trim().toLowerCase();
        if ("1".equals(v) || "true".equals(v) || "yes".equals(v) || "on".equals(v)) return true;
        if ("0".equals(v) || "false".equals(v) || "no".equals(v) || "off".equals(v)) return false;
        return def;
    }

    /**
     * A non-numeric or out-of-range value, for example '3.5' or '99999999999', makes parseInt
     * throw, and the method returns def.
     */
    public int getInt(String key, int def) {
        String value = getConfig(key, null);
        if (value == null || value.length() == 0) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        String value = getConfig(key, null);
        if (value == null || value.length() == 0) return def;
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return def;
        }
    }

    public float getFloat(String key, float def) {
        String value = getConfig(key, null);
        if (value == null || value.length() == 0) return def;
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Returns def only when the key is missing. A key stored with an empty string returns that
     * empty string, and fetchConfigs stores empty strings for values that optString can't read.
     */
    public String getConfig(String key, String def) {
        synchronized (configs) {
            String value = configs.get(key);
            return value != null ? value : def;
        }
    }

    /**
     * Copies under the lock, so callers can iterate over the result without holding the lock and
     * without seeing a concurrent refill.
     */
    public Map<String, String> getConfigsSnapshot() {
        synchronized (configs) {
            return new HashMap<>(configs);
        }
    }

    /**
     * A missing key comes back as an empty string, not null.
     */
    public String getUrl(String key) {
        return getUrl(key, "");
    }

    public String getUrl(String key, String def) {
        synchronized (urls) {
            String value = urls.get(key);
            return value != null ? value : def;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void fetchConfigs(final HttpModuleHandleListener callback) {
        List params = new ArrayList<>();
        params.add(new BasicNameValuePair("method", "getConfigsByProduct"));
        // The endpoint is API_URL plus the handler name. The converter below passes the body
        // through unchanged, so onComplete receives the raw JSON text as object.
        handle(ApiUrls.API_URL + "h=ConfigHandler", params, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object jsonResult, Object object) {
                // Any exception while parsing is swallowed, and the maps stay as they were at that
                // point.
                try {
                    if (object instanceof String) {
                        JSONObject root = new JSONObject((String) object);
                        // Any code other than 200, including a missing code (read as -1), leaves
                        // both maps and loaded untouched.
                        if (root.optInt("code", -1) == 200) {
                            JSONObject datas = root.optJSONObject("datas");
                            // A reply without datas keeps the previous settings, but the urls map
                            // below is still cleared and refilled.
                            if (datas != null) {
                                synchronized (configs) {
                                    configs.clear();
                                    Iterator<String> it = datas.keys();
                                    while (it.hasNext()) {
                                        String key = it.next();
                                        // optString converts non-string JSON values, such as
                                        // numbers or booleans, to their string form.
                                        configs.put(key, datas.optString(key, ""));
                                    }
                                    loaded = true;
                                }
                            }
                            JSONObject urlObj = root.optJSONObject("urls");
                            synchronized (urls) {
                                urls.clear();
                                // With no urls object in the reply, the map is left empty.
                                if (urlObj != null) {
                                    Iterator<String> it = urlObj.keys();
                                    while (it.hasNext()) {
                                        String key = it.next();
                                        urls.put(key, urlObj.optString(key, ""));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // The caller is notified even when parsing failed or the code wasn't 200, so it
                // must check isLoaded or inspect the payload itself.
                if (callback != null) callback.onComplete(jsonResult, object);
            }

            @Override
            public void onFail(Object jsonResult, String error) {
                // A failed request leaves both maps and loaded unchanged.
                if (callback != null) callback.onFail(jsonResult, error);
            }
        }, new IHttpJsonConvert() {
            @Override
            public Object convert(String result) {
                return result;
            }
        });
    }
}
