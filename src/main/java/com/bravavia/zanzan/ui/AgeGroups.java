/*
 * Holds the shared tables for the six routes and four age bands, loads the curriculum JSON once
 * into a static cache, and filters it by band and route. It also works out progress from the
 * per-level records held by ForestLearningStore. Each progress helper first calls prefetch on the
 * store with the whole level list, then reads records one id at a time. A level counts as done
 * when either completion flag in its record is true. Progress is linear: a level is reachable only
 * when it is done or every level before it is done.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import com.bravavia.zanzan.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 课程列表的共用辅助：年龄段/区域元数据、课程数据加载、闯关进度。 */
public final class AgeGroups {

    /**
     * Order matters: loadLevels treats routeIndex and ageKeyIndex as positions in these arrays,
     * and biomeIcons lines up with routeNames by position.
     */
    public static final String[] routeNames = {"language", "math", "english", "science", "logic", "life"};
    public static final String[] ageKeys = {"2-3", "4-6", "7-9", "10-12"};
    public static final int[] biomeIcons = {R.drawable.zz_biome_language, R.drawable.zz_biome_math, R.drawable.zz_biome_english,
            R.drawable.zz_biome_science, R.drawable.zz_biome_logic, R.drawable.zz_biome_life};

    /**
     * 把年龄段文案映射成年龄索引；空文案返回 -1。
     * 先把长短破折号（–、—）统一成「-」，再按关键数字判断。
     */
    public static int ageKeyIndex(String ageLabel) {
        if (ageLabel == null || ageLabel.trim().isEmpty()) return -1;
        String normalized = ageLabel.replace('\u2013', '-').replace('\u2014', '-');
        // Checks run from most to least specific, and any label not matched falls through to 1.
        // For example, "10–12" gives 3, "7-9" gives 2, "2—3" becomes "2-3" and gives 0, and "4-6"
        // gives 1.
        if (normalized.contains("10")) return 3;
        if (normalized.contains("7")) return 2;
        if (normalized.contains("2-3")) return 0;
        return 1;
    }

    /** 关卡记录里任一完成标记为真即算完成。 */
    public static boolean isLevelDone(JSONObject record) {
        // optBoolean yields false for a missing key, so a record with neither flag counts as not
        // done.
        return record.optBoolean("gameComplete") || record.optBoolean("activityCompleted");
    }

    public static int countDone(ForestLearningStore storage, List<JSONObject> levels) {
        // Batch-load the records for all levels before the per-id lookups below.
        storage.prefetch(levels);
        int completed = 0;
        for (JSONObject level : levels) {
            if (isLevelDone(storage.getRecord(level.optString("id")))) completed++;
        }
        return completed;
    }

    /**
     * Shared by every call and filled on the first loadLevels call; later calls reuse it unless
     * this field is set back to null.
     */
    public static JSONArray levelCache;

    /**
     * 读取并解析课程 JSON。解析结果在进程内缓存一份，切换年龄段不再重复 IO/解析。
     *
     * @param ageKeyIndex 年龄段索引（0=2-3岁 … 3=10-12岁）
     * @param routeIndex 路线索引（0=language … 5=life）
     * @return 按课程编号排好序的该段该路线课程
     */
    public static synchronized List<JSONObject> loadLevels(Context context, int ageKeyIndex, int routeIndex) throws Exception {
        // The method is synchronized on the class, so only one caller reads the asset while the
        // cache is empty.
        if (levelCache == null) {
            try (InputStream input = context.getAssets().open("zz_forest_curriculum_v2.json");
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read);
                levelCache = new JSONObject(buffer.toString("UTF-8")).getJSONArray("levels");
            }
        }
        List<JSONObject> levels = new ArrayList<>();
        for (int i = 0; i < levelCache.length(); i++) {
            JSONObject level = levelCache.getJSONObject(i);
            // An index outside a table's range throws ArrayIndexOutOfBoundsException here, but
            // only when the cache holds at least one level.
            if (level.optString("ageKey").equals(ageKeys[ageKeyIndex])
                    && level.optString("route").equals(routeNames[routeIndex])) {
                levels.add(level);
            }
        }
        // Sorts by the numeric "number" field; a level without it sorts as 0.
        levels.sort(Comparator.comparingInt(level -> level.optInt("number")));
        return levels;
    }

    /** 下一关（第一个未完成关卡）的位置；全部完成则定位到末关。 */
    public static int firstUndone(ForestLearningStore storage, List<JSONObject> levels) {
        storage.prefetch(levels);
        for (int i = 0; i < levels.size(); i++) {
            if (!isLevelDone(storage.getRecord(levels.get(i).optString("id")))) return i;
        }
        // When every level is done this returns the last index; for an empty list it returns 0.
        return Math.max(0, levels.size() - 1);
    }

    /**
     * 单次扫描同时算出各关可达性（线性闯关：已完成关卡与首个未完成关卡可达）、
     * 完成度与下一关位置。扫描期间持有 {@link ForestLearningStore} 的类锁。
     */
    public static CurriculumProgress buildProgress(ForestLearningStore storage, List<JSONObject> levels) {
        synchronized (ForestLearningStore.class) {
            storage.prefetch(levels);
            boolean[] completed = new boolean[levels.size()];
            boolean[] reachable = new boolean[levels.size()];
            int done = 0;
            boolean clear = true;
            int nextIndex = -1;
            for (int i = 0; i < levels.size(); i++) {
                completed[i] = isLevelDone(storage.getRecord(levels.get(i).optString("id")));
                // clear stays true up to and including the first undone level, so that level is
                // reachable while later undone levels are not. For example, done, undone, done,
                // undone gives reachable true, true, true, false, a done count of 2 and a focus
                // index of 1.
                reachable[i] = completed[i] || clear;
                if (completed[i]) {
                    done++;
                } else {
                    clear = false;
                    if (nextIndex < 0) nextIndex = i;
                }
            }
            // With no undone level the focus goes to the last index, or to 0 for an empty list,
            // the same as firstUndone.
            return new CurriculumProgress(completed, reachable, done, nextIndex < 0 ? Math.max(0, levels.size() - 1) : nextIndex);
        }
    }

    /** 线性闯关可达性：已完成关卡与首个未完成关卡可达。 */
    public static boolean isReachable(ForestLearningStore storage, List<JSONObject> levels, int index) {
        if (index < 0 || index >= levels.size()) return false;
        storage.prefetch(levels);
        // A done level is reachable whatever the earlier levels hold; otherwise every level before
        // it must be done.
        if (isLevelDone(storage.getRecord(levels.get(index).optString("id")))) return true;
        for (int i = 0; i < index; i++) {
            if (!isLevelDone(storage.getRecord(levels.get(i).optString("id")))) return false;
        }
        return true;
    }

    /** {@link #buildProgress} 的结果快照。 */
    public static final class CurriculumProgress {
        /**
         * The constructor keeps the given arrays, so these share storage with what the caller
         * passed; both are indexed like the level list.
         */
        public final boolean[] completed;
        public final boolean[] reachable;
        public final int doneCount;
        public final int focusIndex;

        public CurriculumProgress(boolean[] completed, boolean[] reachable, int doneCount, int focusIndex) {
            this.completed = completed;
            this.reachable = reachable;
            this.doneCount = doneCount;
            this.focusIndex = focusIndex;
        }
    }
}
