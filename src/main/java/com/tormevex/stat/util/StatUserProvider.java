/*
 * Holds one process-wide user info provider and copies its user id, open id and login type into
 * request parameters, either a plain map or a BaseUrlGenerator. Both append methods do nothing
 * until a non-null provider is registered. Registering again replaces the old provider, and
 * registering null turns appending off.
 */
package com.tormevex.stat.util;

import android.text.TextUtils;

import java.util.Map;

/**
 * 用户信息辅助工具 通过 appendUserParams 方法添加到base url 后面，注册 StatUserInfoProvider 后方法生效
 */
public final class StatUserProvider {

    private StatUserProvider() {
    }

    /**
     * volatile so that a provider registered on one thread is seen by appends on another.
     */
    private static volatile StatUserInfoProvider sProvider;

    public static StatUserInfoProvider get() {
        return sProvider;
    }

    public static void register(StatUserInfoProvider provider) {
        sProvider = provider;
    }

    public static void appendUserParams(Map<String, String> params) {
        // Read once into a local so that a concurrent register cannot swap providers halfway
        // through one call.
        StatUserInfoProvider provider = sProvider;
        if (params != null && provider != null) {
            try {
                String userId = provider.getUserId();
                String openId = provider.getOpenId();
                // All three getters run before anything is added, so an exception from any of them
                // leaves the target untouched; empty or null values are simply left out.
                String loginType = provider.getLoginType();
                if (!TextUtils.isEmpty(userId)) {
                    params.put("userId", userId);
                }

                if (!TextUtils.isEmpty(openId)) {
                    params.put("openId", openId);
                }
                if (!TextUtils.isEmpty(loginType)) {
                    params.put("loginType", loginType);
                }
            } catch (Throwable ignore) {
            }
        }
    }


    public static void appendUserParams(BaseUrlGenerator generator) {
        StatUserInfoProvider provider = sProvider;
        if (generator != null && provider != null) {
            try {
                String userId = provider.getUserId();
                String openId = provider.getOpenId();
                String loginType = provider.getLoginType();
                if (!TextUtils.isEmpty(userId)) {
                    generator.addParam("userId", userId);
                }

                if (!TextUtils.isEmpty(openId)) {
                    generator.addParam("openId", openId);
                }
                if (!TextUtils.isEmpty(loginType)) {
                    generator.addParam("loginType", loginType);
                }
            } catch (Throwable ignore) {
            }
        }
    }

}
