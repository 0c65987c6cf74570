/*
 * Persists unfinished download tasks as one JSON entry per cache id, in a preference file per
 * account, and later hands them back to MediaCache. savePending and removePending write
 * synchronously with commit. resumePendingTasks reads every entry from the current account's file
 * only and starts each task through MediaCache. It then joins the per-task callbacks into one
 * result, which is posted on the main thread.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class PendingDownloadStore {
    /**
     * Overwrites any earlier entry with the same cacheId. This method and removePending share the
     * class lock, so their writes don't interleave.
     */
    public static synchronized void savePending(Context context, String storeName, PendingTask task) {
        getPrefs(context, storeName).edit().putString(task.cacheId, new Gson().toJson(task)).commit();
    }

    public static synchronized void removePending(Context context, String storeName, String cacheId) {
        getPrefs(context, storeName).edit().remove(cacheId).commit();
    }

    public static SharedPreferences getPrefs(Context context, String storeName) {
        // The file name is 'zz_pending_' plus the store name, for example 'zz_pending_user_42'.
        return context.getSharedPreferences("zz_pending_" + storeName, Context.MODE_PRIVATE);
    }

    public static String getPendingStoreName() {
        String uid = SessionManager.getUserId();
        // An empty user id maps to 'guest', and user '42' maps to 'user_42'.
        return uid.isEmpty() ? "guest" : "user_" + uid;
    }

    public static int countPending(Context context) {
        // Counts every entry in the current account's file, whether or not it still parses as a
        // task.
        return getPrefs(context, getPendingStoreName()).getAll().size();
    }

    /** 把当前账号残留的下载任务重新交给 {@link MediaCache}。 */
    public static void resumePendingTasks(final Context context,
                                          final MediaCache.CacheCallback callback) {
        SharedPreferences prefs = getPrefs(context, getPendingStoreName());
        // The number of values taken here fixes how many callback results the join waits for.
        final Collection<Object> values = new ArrayList<>(prefs.getAll().values());
        final Handler handler = new Handler(Looper.getMainLooper());
        if (values.isEmpty()) {
            // With nothing pending, the callback still fires on the main thread, with true.
            if (callback != null) handler.post(() -> callback.onResult(true));
            return;
        }
        // Counts down once per stored value. For example, with three entries of which one fails to
        // parse, the result false is posted after the third decrement.
        final AtomicInteger remaining = new AtomicInteger(values.size());
        final AtomicBoolean allSuccess = new AtomicBoolean(true);
        // May be called from any thread, including inline from the catch below. The atomics keep
        // the count and the flag consistent, and only the call that brings the count to zero posts
        // the result.
        final MediaCache.CacheCallback joined = success -> {
            if (!success) allSuccess.set(false);
            if (remaining.decrementAndGet() == 0 && callback != null) {
                handler.post(() -> callback.onResult(allSuccess.get()));
            }
        };
        for (Object value : values) {
            try {
                // A bad entry counts as a failure but is not removed from the file.
                PendingTask task = new Gson().fromJson(String.valueOf(value), PendingTask.class);
                if (task == null) throw new IllegalArgumentException("Invalid task");
                MediaCache.startCache(context, task.cacheId, task.contentType, task.contentId,
                        task.epNo, task.title, task.coverUrl, task.fileUrl, task.subtitleUrl, joined);
            } catch (Exception e) {
                joined.onResult(false);
            }
        }
    }

    /** 挂起中的下载任务。 */
    public static final class PendingTask {
        /**
         * Each field reads either its full name or a one-letter alternate, so entries stored with
         * either key form parse. Gson writes the full names.
         */
        @SerializedName(value = "cacheId", alternate = "a") String cacheId;
        @SerializedName(value = "contentType", alternate = "b") String contentType;
        @SerializedName(value = "contentId", alternate = "c") String contentId;
        @SerializedName(value = "title", alternate = "d") String title;
        @SerializedName(value = "coverUrl", alternate = "e") String coverUrl;
        @SerializedName(value = "fileUrl", alternate = "f") String fileUrl;
        @SerializedName(value = "subtitleUrl", alternate = "g") String subtitleUrl;
        @SerializedName(value = "epNo", alternate = "h") int epNo;

        /**
         * No-argument constructor available to Gson when it deserializes.
         */
        private PendingTask() {
        }

        public PendingTask(String cacheId, String contentType, String contentId,
                           int epNo, String title, String coverUrl, String fileUrl,
                           String subtitleUrl) {
            this.cacheId = cacheId;
            this.contentType = contentType;
            this.contentId = contentId;
            this.epNo = epNo;
            this.title = title;
            this.coverUrl = coverUrl;
            this.fileUrl = fileUrl;
            this.subtitleUrl = subtitleUrl;
        }
    }
}
