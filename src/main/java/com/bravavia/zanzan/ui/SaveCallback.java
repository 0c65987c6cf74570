/*
 * Saves a game's progress for one adapter position into the activity's progress store, and
 * schedules the completion display when a completion is first shown. isActive gates every save on
 * this position still being the current one and the game being visible. saveState reads the record
 * for the current game key, updates it, and merges it back. Only after a successful merge does it
 * update the activity's completion flags.
 */
package com.bravavia.zanzan.ui;

import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveCallback implements GameSaver.SortGameHost
    {
        private final ZzForestMiActivity.MiRowAdapter adapter;
        private final int index;
        /**
         * Record field under which the raw result object is stored.
         */
        private final String key;
        private final FrameLayout layout;

        public SaveCallback(final ZzForestMiActivity.MiRowAdapter ada,final int i,final String key,final FrameLayout layout)
        {
            this.adapter = ada;
            this.index = i;
            this.key = key;
            this.layout = layout;
        }

        @Override
        public boolean isActive()
        {
            return this.index == ZzForestMiActivity.currentPosition(this.adapter.activity) && ZzForestMiActivity.isGameVisible(this.adapter.activity);
        }

        @Override
        public boolean saveState(JSONObject result, boolean completed)
        {
            if(this.isActive() == false)
            {
                return false;
            }
            else
            {
                try {
                    JSONObject record = ZzForestMiActivity.progressStore(this.adapter.activity).getRecord(ZzForestMiActivity.currentGameKey(this.adapter.activity));
                    // True when the record was not completed before this save
                    boolean pending = !AgeGroups.isLevelDone(record);
                    record.put("seen", true);
                    record.put(this.key, result);
                    if (ZzForestMiActivity.catalog(this.adapter.activity).lessons.get(ZzForestMiActivity.currentGameKey(this.adapter.activity)).optBoolean("independentInApp")) {
                        record.put("evidenceScope", "in_app_simulation");
                        // True only for a non-empty builtInSupportRounds array; a missing or empty
                        // array both store false.
                        record.put("builtInSupportUsed", result.optJSONArray("builtInSupportRounds") != null && result.optJSONArray("builtInSupportRounds").length() > 0);
                    }
                    if (completed) {
                        long now = System.currentTimeMillis();
                        record.put("gameComplete", true);
                        record.put("completedAt", now);
                        // optLong yields 0 for a missing field, so firstCompletedAt is written on
                        // the first completion and kept on later ones.
                        if (record.optLong("firstCompletedAt") == 0L) {
                            record.put("firstCompletedAt", now);
                        }
                        record.put("gameAssisted", result.optBoolean("help"));
                    }

                    boolean saved = ZzForestMiActivity.progressStore(this.adapter.activity).mergeRecord(ZzForestMiActivity.currentGameKey(this.adapter.activity), record);
                    if (saved) {
                        // A partial save clears the completed flag and never triggers the
                        // completion display.
                        if (!completed) {
                            ZzForestMiActivity.setGameCompleted(this.adapter.activity, false);
                            return saved;
                        }

                        // Completion is shown at most once while the shown flag stays set; pending
                        // records whether the record was unfinished before this save.
                        if (!ZzForestMiActivity.isCompletionShown(this.adapter.activity)) {
                            ZzForestMiActivity.setGameCompleted(this.adapter.activity, true);
                            ZzForestMiActivity.setCompletionShown(this.adapter.activity, true);
                            ZzForestMiActivity.setFirstCompletion(this.adapter.activity, pending);
                            // Posted to the layout's queue, so the display runs after the current
                            // save returns.
                            this.layout.post(() -> ZzForestMiActivity.showCompletion(this.adapter.activity));
                        }
                    }

                    return saved;
                } catch (JSONException e) {
                    // A JSON error is reported as an unsaved result, the same as an inactive
                    // callback.
                    return false;
                }
            }
        }
    }
