/*
 * Every key starts with the profile key prefix, so profiles sharing one preferences file stay
 * separate, and mission keys add the category and mission. Steps unlock in order: a step is
 * available once the previous step is done. recordCompletion sets the step's bit, clears its saved
 * session and keeps the best independence score, and on a first completion it also adds 5 leaves,
 * all in one commit. Totals are read back by summing bit counts across the fixed grid of 6
 * categories by 4 missions.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravavia.zanzan.data.ProfileStore;

// Growth forest quest progress per profile, kept in SharedPreferences: completed
// steps as a bit mask per mission, saved sessions, independence scores and leaves.
public final class QuestProgressStore {
    static final int CATEGORY_COUNT = 6;
    static final int MISSIONS_PER_STAGE = 4;
    static final int STEPS_PER_MISSION = 5;

    private static final String PREF_NAME = "zz_growth_forest_v1";
    public final SharedPreferences prefs;
    public final String keyPrefix;

    public QuestProgressStore(Context context) {
        // Uses the userKey of the current profile session as the prefix.
        this(context, ProfileStore.currentSession().userKey);
    }

    public QuestProgressStore(Context context, String keyPrefix) {
        this.keyPrefix = keyPrefix;
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public int countCompleted(int category, int mission) {
        return Integer.bitCount(doneMask(category, mission));
    }

    /**
     * Example: a mask of 0b00011 gives 2. When all five steps are done it returns the last index,
     * 4, rather than an out-of-range value.
     */
    public int firstIncompleteIndex(int category, int mission) {
        for (int i = 0; i < STEPS_PER_MISSION; i++) {
            if (!isDone(category, mission, i)) {
                return i;
            }
        }
        return STEPS_PER_MISSION - 1;
    }

    public boolean isDone(int category, int mission, int step) {
        // Bit n of the mask is step n. Example: mask 5 (0b101) has steps 0 and 2 done.
        return (doneMask(category, mission) & (1 << step)) != 0;
    }

    public boolean isAvailable(int category, int mission, int step) {
        // Step 0 is always available. With mask 0b101, steps 1 and 3 are available but step 4 is
        // not.
        return step == 0 || isDone(category, mission, step - 1);
    }

    // Returns true only the first time a step is completed; that also awards 5 leaves.
    public synchronized boolean recordCompletion(int category, int mission, int step,
            int independenceScore) {
        // A step whose predecessor isn't done returns false and writes nothing.
        if (!isAvailable(category, mission, step)) {
            return false;
        }
        // A repeat completion still clears the session and can raise the score, but awards no
        // leaves.
        boolean firstTime = !isDone(category, mission, step);
        int nextDone = doneMask(category, mission) | (1 << step);
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(missionKey(category, mission) + ":done", nextDone)
                .remove(missionKey(category, mission) + ":" + step + ":session")
                .putInt(missionKey(category, mission) + ":" + step + ":independent",
                        Math.max(independenceScore,
                                prefs.getInt(missionKey(category, mission)
                                        + ":" + step + ":independent", 0)));
        if (firstTime) {
            editor.putInt(keyPrefix + ":leaves", getLeafCount() + 5);
        }
        // The method is synchronized on this instance, so concurrent calls through the same store
        // don't interleave their reads of the mask and leaf count. commit writes synchronously, so
        // a failed write surfaces here as an exception.
        if (!editor.commit()) {
            throw new IllegalStateException("Could not save quest progress");
        }
        return firstTime;
    }

    public int getLeafCount() {
        return prefs.getInt(keyPrefix + ":leaves", 0);
    }

    public String getSession(int category, int mission, int step) {
        // Returns an empty string when no session was saved or the step has since been completed.
        return prefs.getString(missionKey(category, mission) + ":" + step + ":session", "");
    }

    public void saveSession(int category, int mission, int step, String sessionId) {
        prefs.edit().putString(missionKey(category, mission) + ":" + step + ":session", sessionId)
                .commit();
    }

    public void saveSkillAndAge(int skille, int alter) {
        // apply writes in the background; the values are read back through getSetting under the
        // names "skill" and "age".
        prefs.edit().putInt(keyPrefix + ":skill", skille).putInt(keyPrefix + ":age", alter).apply();
    }

    public int getSetting(String name, int defaultValue) {
        return prefs.getInt(keyPrefix + ":" + name, defaultValue);
    }

    public int getTotalCompleted() {
        // Sums the completed steps over 6 categories × 4 missions × 5 steps, so the total is at
        // most 120.
        int count = 0;
        for (int category = 0; category < CATEGORY_COUNT; category++) {
            for (int mission = 0; mission < MISSIONS_PER_STAGE; mission++) {
                count += countCompleted(category, mission);
            }
        }
        return count;
    }

    public int doneMask(int category, int mission) {
        return prefs.getInt(missionKey(category, mission) + ":done", 0);
    }

    public String missionKey(int category, int mission) {
        // Example: prefix "u1", category 2 and mission 3 give "u1:2:3". Step keys then add
        // ":done", ":<step>:session" or ":<step>:independent".
        return keyPrefix + ":" + category + ":" + mission;
    }
}
