package com.bravavia.zanzan.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bravavia.zanzan.data.VipStatusChecker;

/**
 * Membership access of the forest lessons. A lesson opens only after the server confirmed an
 * active membership; the confirmation holds for ACCESS_TTL_MS and must then be checked again.
 * Until a check succeeds there is no access.
 */
public final class ForestSessionManager {
    /** A catalog entry a session refers to; its texts and flags default in StubDefaults. */
    public interface ItemRef {
    }

    public static final long ACCESS_TTL_MS = 10L * 60L * 1000L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Elapsed-realtime end of the confirmed access; 0 means none. */
    public long accessUntil;
    public boolean membershipMissing;
    public boolean syncError;

    public boolean hasAccess() {
        return accessUntil > 0 && SystemClock.elapsedRealtime() < accessUntil;
    }

    /** True when the last check found the account without an active membership. */
    public boolean needsMembership() { return membershipMissing; }

    /** True when the last check could not reach a verdict. */
    public boolean hasSyncError() { return syncError; }

    public void clearSyncError() { syncError = false; }

    /** Milliseconds until the confirmed access lapses (at least 1), or Long.MAX_VALUE without access. */
    public long millisUntilExpiry() {
        if (accessUntil <= 0) return Long.MAX_VALUE;
        return Math.max(1L, accessUntil - SystemClock.elapsedRealtime());
    }

    /** Asks the server for the membership state; done runs on the main thread once it is known. */
    public void checkAccess(Runnable done) {
        VipStatusChecker.checkVipStatus(status -> handler.post(() -> {
            boolean active = status == VipStatusChecker.VipStatus.ACTIVE;
            accessUntil = active ? SystemClock.elapsedRealtime() + ACCESS_TTL_MS : 0;
            membershipMissing = status == VipStatusChecker.VipStatus.INACTIVE;
            syncError = status == VipStatusChecker.VipStatus.FAILED
                    || status == VipStatusChecker.VipStatus.LOGIN_REQUIRED;
            done.run();
        }));
    }
}
