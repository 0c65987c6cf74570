/*
 * Reads bundled JSON text into org.json objects through a strict streaming reader. It rejects a
 * root that is not an object, trailing content, nesting past a fixed depth and non-finite numbers.
 * Each parseRootObject call makes a new parser, so each document gets its own string cache.
 * readValue recurses through containers and passes every key and string value through intern, so
 * repeated strings share one instance.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundledJsonParser {
    /**
     * Holds up to 2048 distinct strings; once full, the least recently used entries are dropped
     * and later repeats are no longer shared.
     */
    public final LruCache<String, String> stringCache = new LruCache<>(2048);

    public static JSONObject parseRootObject(Reader r) throws Exception {
        try (JsonReader json = new JsonReader(r)) {
            json.setLenient(false);
            Object value = new BundledJsonParser().readValue(json, 0);
            // Peeking for END_DOCUMENT after the root makes any extra value after the root object
            // an error.
            if (!(value instanceof JSONObject) || json.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Invalid bundled JSON root");
            }
            return (org.json.JSONObject) value;
        }
    }

    public static JSONObject loadFromAssets(Context c, String path) throws Exception {
        // Both streams close when the block ends, whether the parse succeeds or throws. The bytes
        // are decoded as UTF-8.
        try (InputStream in = com.bravavia.zanzan.ui.LearningPackStore.openAsset(c, path);
             Reader r = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8),
                     8192)) {
            return parseRootObject(r);
        }
    }

    public final String intern(String value) {
        String cached = stringCache.get(value);
        if (cached != null) return cached;
        stringCache.put(value, value);
        return value;
    }

    public final Object readValue(JsonReader json, int depth) throws Exception {
        // The root is depth 0, so a container at depth 64 is still accepted and one more level
        // throws.
        if (depth > 64) throw new IOException("Bundled JSON nesting limit");
        switch (json.peek()) {
            case BEGIN_OBJECT:
                JSONObject out = new JSONObject();
                json.beginObject();
                while (json.hasNext()) out.put(intern(json.nextName()), readValue(json, depth + 1));
                json.endObject();
                return out;
            case BEGIN_ARRAY:
                JSONArray arr = new JSONArray();
                json.beginArray();
                while (json.hasNext()) arr.put(readValue(json, depth + 1));
                json.endArray();
                return arr;
            case STRING:
                return intern(json.nextString());
            case NUMBER:
                // nextString returns the number's raw text, so its form decides the Java type.
                // Decimals and exponents become Double, and a value such as 1e999 parses to
                // infinity and is rejected.
                String raw = json.nextString();
                if (raw.indexOf('.') >= 0 || raw.indexOf('e') >= 0 || raw.indexOf('E') >= 0) {
                    double d = Double.parseDouble(raw);
                    if (Double.isNaN(d) || Double.isInfinite(d)) {
                        throw new IOException("Non-finite bundled number");
                    }
                    return d;
                }
                // Whole numbers become Integer when they fit and Long otherwise; text too large
                // for a long makes parseLong throw.
                long parsed = Long.parseLong(raw);
                return parsed >= Integer.MIN_VALUE && parsed <= Integer.MAX_VALUE
                        ? (int) parsed
                        : parsed;
            case BOOLEAN:
                return json.nextBoolean();
            case NULL:
                json.nextNull();
                // JSONObject.NULL keeps a null-valued key present in the result instead of
                // dropping it.
                return JSONObject.NULL;
            default:
                throw new IOException("Invalid bundled JSON token");
        }
    }
}
