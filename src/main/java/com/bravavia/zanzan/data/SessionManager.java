/*
 * Tracks the signed-in user and the selected baby in static fields backed by SuperDataMan
 * preferences. It also keeps per-baby data (age tier, avatar, avatar version and avatar frame)
 * under prefixed keys. Getters fall back from the in-memory field to the stored key, and getUserId
 * falls back further to LoginManager. Changing the user or the baby notifies listeners, a user
 * change also rotates the session id, and clearSession wipes both ids. Preference errors are
 * swallowed throughout, and removal writes an empty string, so empty and absent mean the same
 * thing.
 */
package com.bravavia.zanzan.data;

import android.os.Build;

import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;

import login.LoginManager;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {

    public static final String CUR_BABY_ID_KEY = "gdn_cur_baby_id";
    public static final String CUR_USER_ID_KEY = "gdn_cur_user_id";
    public static final String CUR_BABY_FOR_USER_PREFIX = "gdn_cur_baby_for_user_";
    public static final String DEVICE_ID_KEY = "gdn_device_id";
    public static final String CUR_AGE_TIER_KEY = "gdn_cur_age_tier";
    public static final String BABY_AGE_TIER_PREFIX = "gdn_baby_age_tier_";
    public static final String BABY_AVATAR_PREFIX = "gdn_baby_avatar_";
    public static final String BABY_AVATAR_VERSION_PREFIX = "gdn_baby_avatar_version_";
    public static final String BABY_AVATAR_FRAME_PREFIX = "gdn_baby_avatar_frame_";
    public static final String BABY_AVATAR_FRAME_OFFSET_PREFIX = "gdn_baby_avatar_frame_server_offset_";
    public static final Gson gson = new Gson();
    /**
     * Random for each process run. It is replaced whenever the user changes or the session is
     * cleared, and it is volatile so readers see the new value.
     */
    public static volatile String sessionId = UUID.randomUUID().toString();
    public static String userId = "";
    public static String babyId = "";
    /**
     * Holds the tier last read or saved for the baby id in ageTierKey.
     */
    public static String ageTier = "";
    /**
     * An empty key paired with a tier means that tier was set with no baby selected.
     */
    public static String ageTierKey = "";
    public static HomeResponse.HomeData currentUserProfile;
    /**
     * Incremented by bumpSessionVersion, wrapping from Integer.MAX_VALUE back to 1.
     */
    public static int sessionVersion;
    /**
     * Copy-on-write, so notifyListeners can iterate while listeners add or remove themselves.
     */
    public static final CopyOnWriteArrayList<SessionListener> listeners = new CopyOnWriteArrayList<>();

    public interface SessionListener {
        void onSessionChanged();
    }

    public static void addListener(SessionListener listener) {
        // Ignores null and duplicate listeners.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs each listener on the calling thread. A listener that throws is skipped, and the rest
     * still run.
     */
    public static void notifyListeners() {
        for (SessionListener listener : listeners) {
            try {
                listener.onSessionChanged();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Order matters. setBabyId stores the baby under getUserId(), and the device report needs the
     * user id, so the user must be set first.
     */
    public static void setUserAndBaby(String userId, String babyId) {
        setUserId(userId);
        setBabyId(babyId);
        reportDeviceInfo();
    }

    public static void setUserId(String userId) {
        if (userId == null) userId = "";
        // When the field is empty, compares against the stored id instead, so restoring the same
        // user after a restart doesn't count as a change.
        String currentUserId = isEmpty(SessionManager.userId) ? getPref(CUR_USER_ID_KEY) : SessionManager.userId;
        if (currentUserId == null) currentUserId = "";
        if (!userId.equals(currentUserId)) {
            // Listeners run before the new id and the new session id are set, so they still read
            // the old values.
            notifyListeners();
            sessionId = UUID.randomUUID().toString();
        }
        SessionManager.userId = userId;
        // An empty id removes the stored key.
        if (!isEmpty(SessionManager.userId)) savePrefSafe(CUR_USER_ID_KEY, SessionManager.userId);
        else removePref(CUR_USER_ID_KEY);
    }

    public static void setBabyId(String babyId) {
        if (babyId == null) babyId = "";
        // When the field is empty, compares against the stored baby id, so restoring the same baby
        // doesn't count as a change.
        String currentBabyId = isEmpty(SessionManager.babyId) ? getPref(CUR_BABY_ID_KEY) : SessionManager.babyId;
        if (currentBabyId == null) currentBabyId = "";
        if (!babyId.equals(currentBabyId)) {
            notifyListeners();
            // The profile and the cached tier belong to the old baby, so they are dropped on a
            // change.
            currentUserProfile = null;
            ageTier = "";
            ageTierKey = "";
        }
        SessionManager.babyId = babyId;
        String uid = getUserId();
        if (!isEmpty(SessionManager.babyId)) {
            savePrefSafe(CUR_BABY_ID_KEY, SessionManager.babyId);
            // Also saved under the user's own key, so getBabyIdForUser can restore this baby for
            // that user later.
            if (!isEmpty(uid)) savePrefSafe(CUR_BABY_FOR_USER_PREFIX + uid, SessionManager.babyId);
        } else {
            removePref(CUR_BABY_ID_KEY);
            if (!isEmpty(uid)) removePref(CUR_BABY_FOR_USER_PREFIX + uid);
        }
    }

    /**
     * Resolves in three steps: the field, then the stored key, then LoginManager. An id found
     * through LoginManager is written back to storage. Returns empty when all three are empty.
     */
    public static String getUserId() {
        if (isEmpty(userId)) userId = getPref(CUR_USER_ID_KEY);
        if (isEmpty(userId)) {
            try {
                String loginId = LoginManager.getInstance().getUserIdString();
                if (!isEmpty(loginId)) {
                    userId = loginId;
                    savePrefSafe(CUR_USER_ID_KEY, loginId);
                }
            } catch (Exception ignored) {}
        }
        return userId;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Tries the per-user key first. For the user stored as current, it falls back to the global
     * current-baby key; for any other user, it returns empty.
     */
    public static String getBabyIdForUser(String uid) {
        if (isEmpty(uid)) return "";
        String bid = getPref(CUR_BABY_FOR_USER_PREFIX + uid);
        if (!isEmpty(bid)) return bid;
        if (uid.equals(getPref(CUR_USER_ID_KEY))) return getPref(CUR_BABY_ID_KEY);
        return "";
    }

    public static void saveBabyInfo(BabyProfile baby) {
        if (baby == null || isEmpty(baby.babyId)) return;
        // Names are keyed by user and baby, for example 'zz_baby_name_42_7'. An empty user id
        // gives 'zz_baby_name__7'.
        String key = "zz_baby_name_" + getUserId() + "_" + baby.babyId;
        savePrefSafe(key, baby.name != null ? baby.name : "");
        // The tier is saved only when the profile carries one, so an empty tier never wipes a
        // stored tier.
        if (!isEmpty(baby.ageTier)) saveAgeTier(baby.babyId, baby.ageTier);
    }

    public static String getBabyName() {
        String id = getBabyId();
        String key = "zz_baby_name_" + getUserId() + "_" + id;
        return getPref(key);
    }

    public static String getCurrentAgeTier() {
        return getAgeTier(getBabyId());
    }

    /**
     * With no baby id, reads the global CUR_AGE_TIER_KEY. Otherwise it serves the cached pair,
     * then the per-baby key. For the current baby only, a tier found under the global key is moved
     * to the per-baby key and the global key is removed.
     */
    public static String getAgeTier(String babyId) {
        if (isEmpty(babyId)) return getPref(CUR_AGE_TIER_KEY);
        if (babyId.equals(ageTierKey)) return ageTier;
        String stored = getPref(BABY_AGE_TIER_PREFIX + babyId);
        if (isEmpty(stored) && babyId.equals(getBabyId())) {
            String legacyCurrent = getPref(CUR_AGE_TIER_KEY);
            if (!isEmpty(legacyCurrent)) {
                savePrefSafe(BABY_AGE_TIER_PREFIX + babyId, legacyCurrent);
                removePref(CUR_AGE_TIER_KEY);
                stored = legacyCurrent;
            }
        }
        // Caches the result, even an empty one, so the next call for the same baby skips the
        // preference read.
        ageTierKey = babyId;
        ageTier = stored;
        return stored;
    }

    public static void setCurrentBabyAgeTier(String tier) {
        saveAgeTier(getBabyId(), tier);
    }

    /**
     * Mirrors getAgeTier. With no baby id, it writes the global key and clears ageTierKey. An
     * empty tier removes the key instead of storing it, and the cache is updated in every case.
     */
    public static void saveAgeTier(String babyId, String tier) {
        if (tier == null) tier = "";
        if (isEmpty(babyId)) {
            if (!isEmpty(tier)) savePrefSafe(CUR_AGE_TIER_KEY, tier);
            else removePref(CUR_AGE_TIER_KEY);
            ageTier = tier;
            ageTierKey = "";
            return;
        }
        if (!isEmpty(tier)) savePrefSafe(BABY_AGE_TIER_PREFIX + babyId, tier);
        else removePref(BABY_AGE_TIER_PREFIX + babyId);
        ageTier = tier;
        ageTierKey = babyId;
    }

    public static void initAgeTierIfAbsent(String babyId, String tier) {
        if (isEmpty(babyId) || isEmpty(tier)) return;
        // Does nothing when a tier already exists, so a stored tier is never overwritten.
        if (isEmpty(getAgeTier(babyId))) saveAgeTier(babyId, tier);
    }

    public static void saveBabyAvatar(String babyId, String avatarUrl) {
        if (isEmpty(babyId)) return;
        savePrefSafe(BABY_AVATAR_PREFIX + babyId, avatarUrl != null ? avatarUrl : "");
    }

    public static String getBabyAvatar(String babyId) {
        if (isEmpty(babyId)) return "";
        return getPref(BABY_AVATAR_PREFIX + babyId);
    }

    /**
     * Synchronized so that concurrent bumps don't start from the same version. A baby with no
     * stored version reads 0 and goes to 1, a stored 4 becomes 5, and Long.MAX_VALUE wraps to 1.
     */
    public static synchronized void bumpAvatarVersion(String babyId) {
        if (isEmpty(babyId)) return;
        long version = getAvatarVersion(babyId);
        if (version != Long.MAX_VALUE) version++;
        else version = 1;
        try {
            SuperDataMan.savePref(BABY_AVATAR_VERSION_PREFIX + babyId, version);
        } catch (Exception ignored) {}
    }

    public static long getAvatarVersion(String babyId) {
        if (isEmpty(babyId)) return 0;
        try {
            return SuperDataMan.getPref(BABY_AVATAR_VERSION_PREFIX + babyId, 0L);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Stores the frame as JSON and, when serverTime is positive, the offset between server and
     * device clocks. For example, server time 100 (seconds) becomes 100,000 ms; with the device at
     * 105,000 ms, the stored offset is -5,000.
     */
    public static void saveAvatarFrame(String babyId, AvatarOverlay frame, long serverTime) {
        if (isEmpty(babyId) || frame == null) return;
        try {
            savePrefSafe(BABY_AVATAR_FRAME_PREFIX + babyId, gson.toJson(frame));
            long millis = toMillis(serverTime);
            if (millis > 0) {
                SuperDataMan.savePref(BABY_AVATAR_FRAME_OFFSET_PREFIX + babyId, millis - System.currentTimeMillis());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Resolves the stored frame through StoreCatalog and checks it against this baby's
     * server-adjusted time. An unresolvable, expired or unparsable frame is deleted, and null is
     * returned.
     */
    public static AvatarOverlay loadAvatarFrame(String babyId) {
        if (isEmpty(babyId)) return null;
        String json = getPref(BABY_AVATAR_FRAME_PREFIX + babyId);
        if (isEmpty(json)) return null;
        try {
            AvatarOverlay frame = StoreCatalog.resolveFrame(gson.fromJson(json, AvatarOverlay.class));
            if (frame == null || frame.isExpired(getServerTime(babyId))) {
                clearAvatarFrame(babyId);
                return null;
            }
            return frame;
        } catch (Exception e) {
            clearAvatarFrame(babyId);
            return null;
        }
    }

    public static void clearAvatarFrame(String babyId) {
        if (isEmpty(babyId)) return;
        removePref(BABY_AVATAR_FRAME_PREFIX + babyId);
    }

    public static long getCurrentServerTime() {
        return getServerTime(getBabyId());
    }

    /**
     * Device time plus the offset saved with the baby's last frame. The offset is 0 when there is
     * no baby id or no saved offset.
     */
    public static long getServerTime(String babyId) {
        long offset = 0;
        if (!isEmpty(babyId)) {
            try {
                offset = SuperDataMan.getPref(BABY_AVATAR_FRAME_OFFSET_PREFIX + babyId, 0L);
            } catch (Exception ignored) {}
        }
        return System.currentTimeMillis() + offset;
    }

    /** 秒级时间戳转为毫秒，毫秒值原样返回。 */
    public static long toMillis(long timestamp) {
        // Positive values under 100,000,000,000 are treated as seconds: 1,500 becomes 1,500,000,
        // while 1,500,000,000,000 is returned as is, and so are zero and negative values.
        if (timestamp > 0 && timestamp < 100000000000L) return timestamp * 1000L;
        return timestamp;
    }

    public static String getBabyId() {
        // Falls back only to the stored key; unlike getUserId, it doesn't consult LoginManager.
        if (isEmpty(babyId)) babyId = getPref(CUR_BABY_ID_KEY);
        return babyId;
    }

    public static void setCurrentUserProfile(HomeResponse.HomeData profile) {
        currentUserProfile = profile;
    }

    public static HomeResponse.HomeData getCurrentUserProfile() {
        return currentUserProfile;
    }

    /**
     * Returns empty when there is no user, when the stored expiry is missing or unparsable
     * (parsing '' throws), or once the expiry, in milliseconds, is not in the future.
     */
    public static String getRecommendationToken() {
        String currentUserId = getUserId();
        if (isEmpty(currentUserId)) return "";
        try {
            long expiry = Long.parseLong(getPref("zz_recommendation_expiry_" + currentUserId));
            if (expiry <= System.currentTimeMillis()) return "";
        } catch (Exception ignored) {
            return "";
        }
        return getPref("zz_recommendation_token_" + currentUserId);
    }

    /**
     * Stores the token and its expiry as strings under the user's id. clearSession passes an empty
     * token and an expiry of 0, which getRecommendationToken treats as expired.
     */
    public static void saveRecommendationToken(String currentUserId, String token, long expireAt) {
        savePrefSafe("zz_recommendation_token_" + currentUserId, token);
        savePrefSafe("zz_recommendation_expiry_" + currentUserId, String.valueOf(expireAt));
    }

    /**
     * Generated once and kept across sessions, since clearSession doesn't remove it. Synchronized
     * so that two first calls can't create two ids.
     */
    public static synchronized String getRecommendationDevice() {
        String id = getPref("zz_recommendation_device");
        if (isEmpty(id)) {
            id = UUID.randomUUID().toString();
            savePrefSafe("zz_recommendation_device", id);
        }
        return id;
    }

    /**
     * The token is voided while the user id can still be resolved. Listeners fire only if some id
     * was set, in memory or in storage, and they still see the old ids. currentUserProfile and the
     * per-user baby keys are not cleared here.
     */
    public static void clearSession() {
        String currentUserId = getUserId();
        saveRecommendationToken(currentUserId, "", 0);
        sessionId = UUID.randomUUID().toString();
        if (!isEmpty(userId) || !isEmpty(babyId) || !isEmpty(getPref(CUR_USER_ID_KEY)) || !isEmpty(getPref(CUR_BABY_ID_KEY))) {
            notifyListeners();
        }
        userId = "";
        babyId = "";
        ageTier = "";
        ageTierKey = "";
        removePref(CUR_USER_ID_KEY);
        removePref(CUR_BABY_ID_KEY);
    }

    public static int getSessionVersion() {
        return sessionVersion;
    }

    public static synchronized void bumpSessionVersion() {
        currentUserProfile = null;
        // Also drops the cached profile, and wraps to 1 after Integer.MAX_VALUE.
        sessionVersion = sessionVersion == Integer.MAX_VALUE ? 1 : sessionVersion + 1;
    }

    public static void savePrefSafe(String key, String value) {
        try {
            SuperDataMan.savePref(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes an empty string rather than deleting the key, and getPref reads that the same as an
     * absent key.
     */
    public static void removePref(String key) {
        try {
            SuperDataMan.savePref(key, "");
        } catch (Exception ignored) {
        }
    }

    /**
     * Never returns null: missing keys, null values and read errors all yield an empty string.
     */
    public static String getPref(String key) {
        try {
            String value = SuperDataMan.getPref(key, "");
            return value != null ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Created once as 'and_' plus the first 16 characters of a dash-free random UUID, then reused
     * on every later call.
     */
    public static String getDeviceId() {
        String id = getPref(DEVICE_ID_KEY);
        if (isEmpty(id)) {
            id = "and_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            savePrefSafe(DEVICE_ID_KEY, id);
        }
        return id;
    }

    /**
     * Skips the report when there is no user. Both callbacks are empty and exceptions are
     * swallowed, so a failed report is neither surfaced nor retried here.
     */
    public static void reportDeviceInfo() {
        String uid = getUserId();
        if (isEmpty(uid)) return;
        try {
            String model = Build.MODEL;
            // An empty Build.MODEL is replaced by a fixed label.
            if (isEmpty(model)) model = "Android 设备";
            ZanzanApiClient.getInstance().registerDevice(uid, getDeviceId(), model, "Android", new HttpModuleHandleListener() {
                @Override
                public void onComplete(Object result, Object data) {
                }

                @Override
                public void onFail(Object result, String message) {
                }
            });
        } catch (Exception ignored) {
        }
    }
}
