/*
 * Logs the user out and restarts the app at an entry screen. Each step runs in a fixed order: the
 * current session is captured, audio is released, the record is synced with that session, and then
 * login, profile, sync cursors and session state are cleared, along with the stored "gdn_mobile"
 * preference. The entry activity is then launched in a fresh task. The two convenience methods
 * differ only in the target activity.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Intent;

import app.audio.AudioPlayer;

import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.data.DataSyncManager;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;

import login.LoginManager;
import login.UserProfileMan;

/** Shared logout routine: release audio, sync records, clear identity and session state, and return to an entry screen. */
public final class LogoutNavigator {

    public static void logoutToLogin(Activity activity) {
        logoutAndRestart(activity, ZzLoginActivity.class);
    }

    public static void logoutToSplash(Activity activity) {
        logoutAndRestart(activity, ZzSplashActivity.class);
    }

    public static void logoutAndRestart(Activity activity, Class<? extends Activity> entry) {
        // Captured before clearSession below, so syncRecord still receives the session that is
        // ending.
        ProfileStore.Session logout = ProfileStore.currentSession();
        AudioPlayer.getInstance(activity).releaseAll();
        ProfileStore.getInstance(activity).syncRecord(logout);
        LoginManager.getInstance().logout();
        UserProfileMan.getInstance().saveUserInfo(null);
        DataSyncManager.getInstance().clearCursors(activity);
        UserProfileMan.getInstance().clearProfileDone();
        // The version is bumped before the session is cleared.
        SessionManager.bumpSessionVersion();
        SessionManager.clearSession();
        SuperDataMan.savePref("gdn_mobile", "");
        Intent restart = new Intent(activity, entry);
        // CLEAR_TASK with NEW_TASK makes the entry activity the root of a fresh task, so back
        // navigation cannot return to screens of the logged-out user.
        restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(restart);
        // Also finishes the activities below this one that share its affinity.
        activity.finishAffinity();
    }
}
