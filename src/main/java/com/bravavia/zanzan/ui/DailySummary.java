/*
 * Builds the home screen's summary of today's play for the current age tier. It picks a forest
 * world by rotating from the day of year toward the least-complete forest. It then counts level
 * completions and qualifying playback since local midnight, and adds reflection state, the weekly
 * count and the streak. The headline comes from whichever source has the newest timestamp. An
 * exception inside the main block sets ready to false and keeps any fields already filled.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/** 首页日游结果（只统计今天） */
public final class DailySummary {
    /**
     * Plain result holder filled by buildSummary; any field it does not reach keeps its zero,
     * false or empty-string default.
     */
    public static final class Summary {
        public int ageBand;
        public int forestIndex;
        public int sessionIndex;
        public int score;
        public int count;
        public String title = "";
        public String worldName = "";
        public boolean ready;
        public String headline = "";        // 今日最新完成项的标题
        public int reminder;                 // 本周完成次数
        public int streak;                   // 连击天数
        public String ageGoal = "";         // 年龄段目标
        public String parentSupport = "";   // 家长支持动作
        public int minutes;                  // 年龄段建议时长（分钟）
        public int completedCount;           // 今日完成活动条数
        public int feedbackCount;            // 今日反馈条数
        public int activeCount;              // 今日达成的步骤数
        public boolean hasCompleted;         // 是否有今日完成
        public boolean hasFeedback;           // 是否有今日反馈
        public boolean reflected;           // 是否已复盘
        public boolean allActive;           // 三个步骤全部达成
    }

    /**
     * Minimum playback position, in seconds, for an unfinished item to count.
     */
    private static final int MOMENT_MINUTE_SEC = 60;

    /**
     * An item counts if it has a content id and is finished, or if it has played at least 60
     * seconds and at least half its duration when that duration is known. Example: 90 s of 200
     * gives 180 < 200, so it is not counted; 100 s of 200 counts; 90 s with duration 0 counts.
     */
    public static boolean isCountable(PlayHistoryDatabase.HistoryItem item) {
        if (item == null || !item.hasContentId()) return false;
        if (item.finished == 1) return true;
        int position = item.positionSec;
        if (position < MOMENT_MINUTE_SEC) return false;
        int duration = item.durationSec;
        return duration <= 0 || position * 2 >= duration;
    }

    /**
     * Local midnight in the device's default time zone, as epoch milliseconds; anything stamped at
     * or after it belongs to today.
     */
    public static long startOfToday() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
    }

    /** 从今天的轮换位置起，选完成比例最低的森林；比例相同时取先遇到的 */
    public static int pickForestWorld(Context context, ForestLearningStore storage, int band, int today)
            throws Exception {
        int routes = AgeGroups.routeNames.length;
        int best = Math.max(0, Math.min(routes - 1, today));
        // bestRemaining over bestTotal holds the current best done/total ratio; starting at
        // Integer.MAX_VALUE over 1 makes the first visited forest win unless its done count
        // reaches that maximum.
        long bestRemaining = Integer.MAX_VALUE;
        int bestTotal = 1;
        for (int offset = 0; offset < routes; offset++) {
            int forest = (today + offset) % routes;
            List<JSONObject> levels = AgeGroups.loadLevels(context, band, forest);
            // An empty forest is treated as having one level so the ratio stays defined.
            int total = Math.max(1, levels.size());
            int score = AgeGroups.countDone(storage, levels);
            // Compares score/total with bestRemaining/bestTotal by cross-multiplying in long
            // arithmetic, with no division and no int overflow. Example: best is 2 of 4 and the
            // candidate is 1 of 3, so 1*4=4 < 2*3=6 and the candidate wins. Strict < keeps the
            // earlier forest on a tie.
            long remaining = (long) score * bestTotal;
            long bestScore = bestRemaining * total;
            if (remaining < bestScore) {
                bestRemaining = score;
                bestTotal = total;
                best = forest;
            }
        }
        return best;
    }

    public static Summary buildSummary(Context context) {
        Summary summary = new Summary();
        // A negative index means the tier is unknown, so the summary returns with ready false and
        // nothing else filled.
        summary.ageBand = AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier());
        if (summary.ageBand < 0) return summary;
        String[] goals = context.getResources().getStringArray(R.array.zz_daily_age_goals);
        String[] supports = context.getResources().getStringArray(R.array.zz_daily_parent_support);
        int[] minutes = context.getResources().getIntArray(R.array.zz_daily_age_minutes);
        // Each index is capped at its array's last entry, so a band past the resource arrays
        // reuses the last goal, support text and minutes.
        summary.ageGoal = goals[Math.min(summary.ageBand, goals.length - 1)];
        summary.parentSupport = supports[Math.min(summary.ageBand, supports.length - 1)];
        summary.minutes = minutes[Math.min(summary.ageBand, minutes.length - 1)];
        try {
            ForestLearningStore storage =
                    new ForestLearningStore(context, ProfileStore.currentSession().userKey);
            // The rotation start moves with the day of the year, so the forest that wins ties
            // changes daily.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % AgeGroups.routeNames.length;
            summary.forestIndex = pickForestWorld(context, storage, summary.ageBand, today);
            String[] names = context.getResources().getStringArray(R.array.zz_forest_world_names);
            summary.worldName = names[summary.forestIndex];
            // 遍历各森林的关卡：数今日完成，并记下最新完成项的标题
            long todayStart = startOfToday();
            long best = 0;
            for (int forest = 0; forest < AgeGroups.routeNames.length; forest++) {
                for (JSONObject node : AgeGroups.loadLevels(context, summary.ageBand, forest)) {
                    JSONObject record = storage.getRecord(node.optString("id"));
                    if (AgeGroups.isLevelDone(record)) {
                        long doneAt = record.optLong("completedAt");
                        if (doneAt >= todayStart) {
                            summary.completedCount++;
                            // Using >= lets a later-scanned item with the same timestamp take the
                            // headline.
                            if (doneAt >= best) {
                                best = doneAt;
                                summary.headline = node.optString("title");
                            }
                        }
                    }
                }
            }
            // 今日反馈：看播放历史
            for (PlayHistoryDatabase.HistoryItem item
                    : ProfileStore.getInstance(context)
                            .listRecords(ProfileStore.currentSession(), 300)) {
                // Only playback that passes isCountable counts as feedback; it shares best with
                // the level loop, so a newer play replaces a level title as headline.
                if (!isCountable(item)) continue;
                long playedAt = item.updateTime;
                if (playedAt >= todayStart) {
                    summary.feedbackCount++;
                    if (playedAt >= best) {
                        best = playedAt;
                        summary.headline = item.title == null ? "" : item.title.trim();
                    }
                }
            }
            // 今日已复盘且复盘时间最新时，副标题改为复盘标题
            long reflectedAt = DailyLoopTracker.lastCompletionTime(context);
            summary.reflected = DailyLoopTracker.isCompletedToday(context);
            // The reflection title wins only if reflection happened today and its time is not
            // older than any completion or play counted above.
            if (summary.reflected && reflectedAt >= best) {
                summary.headline = context.getString(R.string.zz_daily_reflection_title);
            }
            summary.hasFeedback = summary.feedbackCount > 0;
            summary.hasCompleted = summary.completedCount > 0;
            summary.activeCount = (summary.hasFeedback ? 1 : 0)
                    + (summary.hasCompleted ? 1 : 0)
                    + (summary.reflected ? 1 : 0);
            summary.allActive = summary.activeCount == 3;
            summary.reminder = DailyLoopTracker.countCompletedThisWeek(context);
            // The streak is read per user id and baby id from the reward preferences and defaults
            // to 0.
            summary.streak =
                    context.getSharedPreferences("zz_reward_feedback", Context.MODE_PRIVATE)
                            .getInt(
                                    SessionManager.getUserId() + ":" + SessionManager.getBabyId() + ":streak",
                                    0);
            List<JSONObject> list = AgeGroups.loadLevels(context, summary.ageBand, summary.forestIndex);
            summary.count = list.size();
            summary.score = AgeGroups.countDone(storage, list);
            summary.sessionIndex = AgeGroups.firstUndone(storage, list);
            if (!list.isEmpty()) {
                // Clamped into 0..size-1 so an out-of-range result from firstUndone still names an
                // existing level.
                summary.sessionIndex = Math.max(0, Math.min(list.size() - 1, summary.sessionIndex));
                summary.title = list.get(summary.sessionIndex).optString("title");
                summary.ready = true;
            }
        } catch (Exception ignored) {
            summary.ready = false;
        }
        return summary;
    }
}
