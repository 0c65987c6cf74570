/*
 * Hands out named preference stores, all opened through SecureStorage.preferences. The string get
 * and put shortcuts are bound to the AD_CACHE_NAME store, while the two no-name getters open the
 * PREFERENCE_NAME and ADSHARE_CACHE_NAME stores.
 */
package com.tormevex.stat.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormevex.base.storage.SecureStorage;

public final class SharedPreferencesHelper {
    public static final String PREFERENCE_NAME = "youdaoSettings";
    public static final String AD_CACHE_NAME = "youdaoBrandAd";
    public static final String ADSHARE_CACHE_NAME = "shareadsdk";

    public static String get(Context context, String key) {
        // Returns null when the key was never stored.
        return SharedPreferencesHelper.getSharedPreferences(context, AD_CACHE_NAME).getString(key, null);
    }

    public static SharedPreferences getSharedAdSdkPreferences(Context context) {
        return SecureStorage.preferences(context, ADSHARE_CACHE_NAME);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return SecureStorage.preferences(context, PREFERENCE_NAME);
    }

    public static void put(Context context, String key, String value) {
        final SharedPreferences.Editor editor = SharedPreferencesHelper.getSharedPreferences(context, AD_CACHE_NAME).edit();

        editor.putString(key, value);
        // commit writes synchronously, so a get right after put sees the value.
        editor.commit();
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return SecureStorage.preferences(context, name);
    }


}
