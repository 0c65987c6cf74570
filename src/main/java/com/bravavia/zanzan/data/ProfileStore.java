/*
 * Keeps per-session play history in a local database and uploads changed rows to a server. Reads
 * and writes run one at a time on a single-thread executor, and results reach callers through
 * mainHandler on the main looper. saveRecord marks logged-in rows for upload; syncRecord lists
 * them through RecordSyncTask, and uploadRecord sends each with an UploadListener. Three shared
 * structures gate uploads: inFlightKeys per row, pendingKeys per owner while scheduleSync runs,
 * and retryCounts, whose change drops uploads started earlier. scheduleSync hands a
 * SyncRetryCallback to PollTask; that host clears history remotely and deletes local rows.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tormevex.base.http.HttpModuleHandleListener;

import login.UserInfo;
import login.LoginManager;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProfileStore {
    public interface ResultCallback {
        void onResult(boolean success);
    }

    public interface RecordListCallback {
        void onRecordsLoaded(List<PlayHistoryDatabase.HistoryItem> records);
    }

    public interface RecordCallback {
        void onRecordLoaded(PlayHistoryDatabase.HistoryItem record);
    }

    /**
     * Immutable identity of the history owner; a null displayName becomes "" so the isEmpty checks
     * in syncRecord and requestCheck treat it as missing. For logged-in sessions displayName holds
     * the baby id, which is the identifier sent to the server.
     */
    public static final class Session {
        public final String userKey;
        public final String displayName;
        public final boolean loggedIn;

        public Session(String userKey, String displayName, boolean loggedIn) {
            this.userKey = userKey;
            this.displayName = displayName == null ? "" : displayName;
            this.loggedIn = loggedIn;
        }
    }

    public static final String CONTENT_DRAMA = "drama";
    public static final String CONTENT_AUDIO = "audio";
    public static final int MAX_RETRIES = 5;
    public static final int DEFAULT_LIMIT = 5;

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can exist
     * beside it.
     */
    public static ProfileStore instance;

    public final Context context;
    public final PlayHistoryDatabase database;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Being single-threaded, jobs run in submission order, so a save queued before a listUnsynced
     * is written before that read runs.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keys of the form "owner|type|id" for uploads still awaiting a result; UploadListener frees a
     * key on failure and RecheckTask frees it after success.
     */
    public final Set<String> inFlightKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * Owners with a scheduleSync in progress; while an owner is present, syncRecord and
     * uploadRecord skip it. SyncRetryCallback.onFinished removes the owner.
     */
    public final Set<String> pendingKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * Per-owner counter that scheduleSync increments; each upload carries the value read when its
     * batch started and is dropped once the two differ.
     */
    public final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    public boolean networkCallbackRegistered;

    public ProfileStore(Context appContext) {
        context = appContext;
        database = PlayHistoryDatabase.getInstance(appContext);
    }

    /**
     * Synchronized so concurrent first calls build a single store, which keeps the application
     * context rather than the caller's.
     */
    public static synchronized ProfileStore getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Example: user id 42 with baby id "b7" gives key "user:42:baby:b7" and displayName "b7". A
     * user id of 0 or less, an empty baby id or any Throwable from the lookup gives a guest
     * session keyed "guest:" plus the device id, with loggedIn false.
     */
    public static Session currentSession() {
        try {
            UserInfo user = LoginManager.getInstance().getLoginUser();
            String babyId = SessionManager.getBabyId();
            if (user != null && user.getUserId() > 0 && !isEmpty(babyId)) {
                return new Session("user:" + user.getUserId() + ":baby:" + babyId, babyId, true);
            }
        } catch (Throwable ignored) {
        }
        return new Session(guestKey(), "", false);
    }

    /**
     * A null session or a database exception both yield an empty list; the callback runs on the
     * main thread in every case and must not be null.
     */
    public void queryRecordsAsync(Session session, String contentType, String contentId, RecordListCallback callback) {
        executor.execute(() -> {
            List<PlayHistoryDatabase.HistoryItem> list;
            try {
                list = session == null ? Collections.emptyList() : database.listEpisodes(session.userKey, contentType, contentId);
            } catch (Exception e) {
                list = Collections.emptyList();
            }
            List<PlayHistoryDatabase.HistoryItem> out = list;
            mainHandler.post(() -> callback.onRecordsLoaded(out));
        });
    }

    /**
     * A null session or empty contentId still answers asynchronously, posting null without
     * touching the executor; any Throwable from the lookup also produces null.
     */
    public void loadRecordAsync(Session session, String contentType, String contentId, RecordCallback callback) {
        if (callback == null) {
            return;
        }
        if (session == null || isEmpty(contentId)) {
            mainHandler.post(() -> callback.onRecordLoaded(null));
            return;
        }
        executor.execute(() -> {
            PlayHistoryDatabase.HistoryItem record = null;
            try {
                record = database.findHistory(session.userKey, contentType, contentId);
            } catch (Throwable ignored) {
            }
            PlayHistoryDatabase.HistoryItem result = record;
            mainHandler.post(() -> callback.onRecordLoaded(result));
        });
    }

    /**
     * An episodeIndex of 0 or less falls back to the whole-content lookup; otherwise the exact
     * episode is fetched and null is delivered on error.
     */
    public void loadRecordWithRetry(Session session, String contentType, String contentId, int episodeIndex, RecordCallback callback) {
        if (episodeIndex <= 0) {
            loadRecordAsync(session, contentType, contentId, callback);
            return;
        }
        executor.execute(() -> {
            PlayHistoryDatabase.HistoryItem record = null;
            try {
                record = session == null ? null : database.findEpisode(session.userKey, contentType, contentId, episodeIndex);
            } catch (Exception e) {
            }
            PlayHistoryDatabase.HistoryItem result = record;
            mainHandler.post(() -> callback.onRecordLoaded(result));
        });
    }

    /**
     * Runs on the caller's thread, and database exceptions propagate, unlike the async variants.
     */
    public PlayHistoryDatabase.HistoryItem findRecord(Session session, String contentType, String contentId) {
        if (session == null || isEmpty(contentId)) {
            return null;
        }
        return database.findHistory(session.userKey, contentType, contentId);
    }

    public PlayHistoryDatabase.HistoryItem findRecordByKey(Session session, String contentId) {
        if (session == null) {
            return null;
        }
        return database.findLatestForOwner(session.userKey, contentId);
    }

    /**
     * Synchronous; listRecordsAsync reuses it on the executor and turns exceptions into an empty
     * list.
     */
    public List<PlayHistoryDatabase.HistoryItem> listRecords(Session session, int limit) {
        if (session == null) {
            return Collections.emptyList();
        }
        return database.listByOwner(session.userKey, limit);
    }

    public void listRecordsAsync(Session session, int limit, RecordListCallback callback) {
        executor.execute(() -> {
            List<PlayHistoryDatabase.HistoryItem> list;
            try {
                list = listRecords(session, limit);
            } catch (Exception e) {
                list = Collections.emptyList();
            }
            List<PlayHistoryDatabase.HistoryItem> out = list;
            mainHandler.post(() -> callback.onRecordsLoaded(out));
        });
    }

    /**
     * Builds and returns the record at once, before the write has run; the executor job saves a
     * separate object from copy() so later changes to the returned one are not what gets stored.
     */
    public PlayHistoryDatabase.HistoryItem saveRecord(
            Session session,
            String contentType,
            String contentId,
            String title,
            String coverUrl,
            int episodeIndex,
            int positionSec,
            int durationSec,
            boolean completed
    ) {
        if (session == null || isEmpty(contentId)) {
            return null;
        }
        PlayHistoryDatabase.HistoryItem record = new PlayHistoryDatabase.HistoryItem();
        record.ownerKey = session.userKey;
        record.contentType = normalizeType(contentType);
        record.contentId = contentId;
        record.title = title;
        record.coverUrl = coverUrl;
        // Clamps out-of-range input: episodeIndex 0 and positionSec -3 are saved as chapterIndex 1
        // and positionSec 0.
        record.chapterIndex = Math.max(1, episodeIndex);
        record.positionSec = Math.max(0, positionSec);
        record.durationSec = Math.max(0, durationSec);
        record.finished = completed ? 1 : 0;
        PlayHistoryDatabase.HistoryItem stored = record.copy();
        boolean loggedIn = session.loggedIn;
        executor.execute(() -> {
            try {
                PlayHistoryDatabase.HistoryItem existing = database.findHistory(stored.ownerKey, stored.contentType, stored.contentId);
                // An unchanged episode/completion state keeps the stored sync flag
                if (!loggedIn) {
                    // Guest rows get status 0, not the 1 that RecheckTask treats as needing
                    // upload.
                    stored.syncStatus = 0;
                } else if (existing == null || existing.chapterIndex != stored.chapterIndex || existing.finished != stored.finished) {
                    stored.syncStatus = 1;
                } else {
                    stored.syncStatus = existing.syncStatus;
                }
                database.save(stored);
                if (loggedIn && stored.positionSec > 0) {
                    LoopMetricsReporter.reportClickOnce(context, "content_started");
                }
                if (loggedIn && stored.finished == 1) {
                    LoopMetricsReporter.reportClickOnce(context, "content_completed");
                }
            } catch (Throwable t) {
                // Failures are only logged; the caller has already received the record.
                Log.w("ProfileStore", "Failed to store play history record", t);
            }
        });
        // Registering here lets a later reconnect trigger syncCurrentSession for pending rows.
        if (session.loggedIn) {
            registerNetworkCallback();
        }
        return record;
    }

    public void syncCurrentSession() {
        syncRecord(currentSession());
    }

    public void syncRecord(Session session) {
        // Skips guests, sessions without a server identifier and owners with a scheduleSync
        // running.
        if (session == null || !session.loggedIn || isEmpty(session.displayName) || pendingKeys.contains(session.userKey)) {
            return;
        }
        // Retry count and session id are taken now so a later scheduleSync or user change makes
        // uploadRecord drop this batch.
        int retry = getRetryCount(session.userKey);
        String sessionId = SessionManager.getSessionId();
        executor.execute(new RecordSyncTask(this, session, retry, sessionId));
    }

    /**
     * Called on the main thread by RecordUploadRunnable and RetryRunnable. Drops the upload if a
     * scheduleSync holds the owner, the retry count has moved on, or the user or session id
     * changed.
     */
    public final void uploadRecord(Session session, PlayHistoryDatabase.HistoryItem record, int retry, String sessionId) {
        if (pendingKeys.contains(session.userKey) || retry != getRetryCount(session.userKey) || !isCurrentUser(session, sessionId)) {
            return;
        }
        // Example key: "user:42:baby:b7|audio|a1".
        String key = session.userKey + "|" + record.contentType + "|" + record.contentId;
        // add returns false while the same row awaits a response, so duplicate uploads from
        // overlapping syncs are skipped.
        if (!inFlightKeys.add(key)) {
            return;
        }
        HttpModuleHandleListener listener = new UploadListener(this, key, session, record, retry, sessionId);
        try {
            ZanzanApiClient.getInstance().saveHistory(session.displayName, record.contentType, record.contentId,
                    record.chapterIndex, 0, record.finished, listener);
        } catch (Exception e) {
            // A synchronous throw goes through onFail, which frees the key and registers the
            // network callback, so the row is not left marked in flight.
            listener.onFail(null, e.getMessage());
        }
    }

    /**
     * The session id is read at call time, but the checks run later on the main thread; add
     * returning false means a run for this owner is already active, reported as false.
     */
    public void scheduleSync(Session session, ResultCallback callback) {
        String sessionId = SessionManager.getSessionId();
        mainHandler.post(() -> {
            if (session == null || !isCurrentUser(session, sessionId) || !pendingKeys.add(session.userKey)) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
        // Example: a count of 2 becomes 3, so any upload carrying 2 is ignored by uploadRecord
        // from now on.
        retryCounts.put(session.userKey, getRetryCount(session.userKey) + 1);
        PollTask.PollHost wrappedCallback = new SyncRetryCallback(this, session, sessionId, callback);
        new PollTask(wrappedCallback, session.loggedIn).poll();
        });
    }

    public void clearRecords(Session session) {
        clearRecordsInternal(session, null);
    }

    /**
     * The callback runs on the main thread; success is true only when deleteByOwner returned
     * without throwing, and a null session reports false.
     */
    public final void clearRecordsInternal(Session session, ResultCallback callback) {
        if (session == null) {
            if (callback != null) {
                mainHandler.post(() -> callback.onResult(false));
            }
            return;
        }
        executor.execute(() -> {
            boolean success = false;
            try {
                database.deleteByOwner(session.userKey);
                success = true;
            } catch (Exception ignored) {
            }
            boolean result = success;
            if (callback != null) {
                mainHandler.post(() -> callback.onResult(result));
            }
        });
    }

    /**
     * Both the owner key and the session id must still match the current ones; sessionId must be
     * non-null because equals is called on it.
     */
    public final boolean isCurrentUser(Session session, String sessionId) {
        return session != null && session.userKey.equals(currentSession().userKey)
                && sessionId.equals(SessionManager.getSessionId());
    }

    /**
     * Iteration locks the synchronized set as its contract requires. Appending "|" keeps prefix
     * "user:4" from matching "user:42|audio|a1".
     */
    public final boolean hasPendingPrefix(String prefix) {
        synchronized (inFlightKeys) {
            for (String key : inFlightKeys) {
                if (key.startsWith(prefix + "|")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Registers at most once per store; the flag is set only after registration succeeds, so a
     * thrown error lets a later call try again. Each network with internet capability posts
     * syncCurrentSession to the main thread.
     */
    public final synchronized void registerNetworkCallback() {
        if (networkCallbackRegistered) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        try {
            cm.registerNetworkCallback(
                    new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            mainHandler.post(() -> syncCurrentSession());
                        }
                    });
            networkCallbackRegistered = true;
        } catch (Throwable ignored) {
        }
    }

    public static String guestKey() {
        return "guest:" + SessionManager.getDeviceId();
    }

    /**
     * Any value other than "drama", null included, is stored as "audio".
     */
    public static String normalizeType(String type) {
        return CONTENT_DRAMA.equals(type) ? CONTENT_DRAMA : CONTENT_AUDIO;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Compares only episode and completion; position and timestamps are ignored, and a null on
     * either side gives false.
     */
    public static boolean isSameRecord(PlayHistoryDatabase.HistoryItem left, PlayHistoryDatabase.HistoryItem right) {
        return left != null && right != null
                && left.chapterIndex == right.chapterIndex
                && left.finished == right.finished;
    }

    /**
     * Owners never passed to scheduleSync read as 0.
     */
    public final int getRetryCount(String key) {
        Integer value = retryCounts.get(key);
        return value == null ? 0 : value;
    }
}
