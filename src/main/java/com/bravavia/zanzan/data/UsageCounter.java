/*
 * Counts successful requests per user and operate type in a shared static map, and runs the
 * registered Runnables after each count. wrapListener reads the user id when the wrapper is made,
 * not when the reply arrives. It counts before passing onComplete to the delegate and passes
 * failures on without counting.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.CopyOnWriteArraySet;

public final class UsageCounter {
    /**
     * Keys are userId and operateType joined by a NUL character; see makeKey.
     */
    public static final ConcurrentHashMap<String, Long> counts = new ConcurrentHashMap<>();
    public static final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public static HttpModuleHandleListener wrapListener(final String operateType, final HttpModuleHandleListener delegate) {
        final String userId = SessionManager.getUserId();
        return new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object o, Object result) {
                // Counts only successful requests for the current user.
                increment(userId, operateType);
                if (delegate != null) delegate.onComplete(o, result);
            }
            @Override
            public void onFail(Object o, String errMsg) {
                if (delegate != null) delegate.onFail(o, errMsg);
            }
        };
    }

    public static void increment(String userId, String operateType) {
        // A null user or a null or empty operate type is neither counted nor reported to
        // listeners.
        if (userId == null || operateType == null || operateType.isEmpty()) return;
        // merge stores 1 for a new key or adds 1 through LongSumFunction, atomically per key. The
        // listeners then run on the calling thread.
        counts.merge(makeKey(userId, operateType), 1L, new LongSumFunction());
        for (Runnable listener : listeners) listener.run();
    }

    public static Long sumLongs(Long left, Long right) {
        return left + right;
    }

    public static String makeKey(String userId, String operateType) {
        return userId + "\0" + operateType;
    }

    public static long getCount(String userId, String operateType) {
        Long v = counts.get(makeKey(userId, operateType));
        // A key that has never been counted reads as 0.
        return v != null ? v : 0;
    }
}
