/*
 * Turns a loosely typed response tree (maps, lists, numbers and strings) into an immutable record
 * of the user's experience, check-in days, level and level ladder. parse is all or nothing: any
 * missing field, wrong type, negative or fractional number, unknown state or inconsistent ordering
 * makes it return null. After sorting by level, the ladder must read completed entries, then at
 * most one current entry, then locked entries. The constructor works out how far the current
 * entry's requirements are from the user's totals.
 */
package com.bravavia.zanzan.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class UserLevelInfo {
    public final long exp;
    public final long checkinDays;
    public final int level;
    public final String levelName;
    public final List<LevelEntry> levels;
    public final LevelEntry currentLevel;
    public final boolean isMaxLevel;
    public final long daysToNext;
    public final long expToNext;

    public UserLevelInfo(
            long exp,
            long checkinDays,
            int level,
            String levelName,
            List<LevelEntry> levels,
            LevelEntry currentLevel) {
        this.exp = exp;
        this.checkinDays = checkinDays;
        this.level = level;
        this.levelName = levelName;
        // The list is copied before it is wrapped, so changes to the caller's list later do not
        // reach this object.
        this.levels = Collections.unmodifiableList(new ArrayList<>(levels));
        this.currentLevel = currentLevel;
        // Without a current entry there is no next target, so both distances below are 0.
        this.isMaxLevel = currentLevel == null;
        // The distance is clamped at zero: requiredDays 30 with checkinDays 12 gives 18, and
        // checkinDays 40 gives 0.
        this.daysToNext = currentLevel == null || checkinDays >= currentLevel.requiredDays
                ? 0
                : currentLevel.requiredDays - checkinDays;
        this.expToNext = currentLevel == null || exp >= currentLevel.requiredExp
                ? 0
                : currentLevel.requiredExp - exp;
    }

    public static UserLevelInfo parse(Object payload) {
        if (!(payload instanceof Map)) {
            return null;
        }
        Map<?, ?> root = (Map<?, ?>) payload;
        Object code = root.get("code");
        if (code instanceof String) {
            // A string code passes only as "200" after trimming. Any other type goes through
            // toLong, so 200 and 200.0 pass but 200.5 does not.
            if (!"200".equals(((String) code).trim())) {
                return null;
            }
        } else {
            Long codeInt = toLong(code);
            if (codeInt == null || codeInt != 200L) {
                return null;
            }
        }
        Object dataObj = root.get("datas");
        if (!(dataObj instanceof Map)) {
            return null;
        }
        Map<?, ?> data = (Map<?, ?>) dataObj;
        Long exp = toLong(data.get("exp"));
        Long checkinDays = toLong(data.get("checkinDays"));
        Integer level = toInt(data.get("level"));
        Object rawLevelName = data.get("levelName");
        Object rawLevels = data.get("levels");
        if (exp == null || checkinDays == null || level == null
                || !(rawLevelName instanceof String) || !(rawLevels instanceof List)
                || ((List<?>) rawLevels).isEmpty()) {
            return null;
        }

        List<?> rows = (List<?>) rawLevels;
        List<LevelEntry> levels = new ArrayList<>();
        // One bad row rejects the whole payload instead of being skipped.
        for (Object rowObj : rows) {
            if (!(rowObj instanceof Map)) {
                return null;
            }
            Map<?, ?> row = (Map<?, ?>) rowObj;
            Integer rowLevel = toInt(row.get("level"));
            Long requiredDays = toLong(row.get("reqDays"));
            Long requiredExp = toLong(row.get("reqExp"));
            Object name = row.get("name");
            Object state = row.get("state");
            if (rowLevel == null || requiredDays == null || requiredExp == null
                    || !(name instanceof String) || ((String) name).trim().isEmpty()
                    || !(state instanceof String)) {
                return null;
            }
            if (!"COMPLETED".equals(state) && !"CURRENT".equals(state) && !"LOCKED".equals(state)) {
                return null;
            }
            // The description is optional and becomes an empty string when it is absent or not a
            // string.
            Object description = row.get("description");
            levels.add(new LevelEntry(
                    rowLevel,
                    (String) name,
                    description instanceof String ? (String) description : "",
                    (String) state,
                    requiredDays,
                    requiredExp));
        }
        Collections.sort(levels, new Comparator<LevelEntry>() {
            @Override
            public int compare(LevelEntry left, LevelEntry right) {
                return Integer.compare(left.level, right.level);
            }
        });
        // Levels must be unique, completed ones first, then at most one current, then locked ones
        LevelEntry currentLevel = null;
        LevelEntry completedLevel = null;
        // toInt never returns a negative number, so -1 cannot match the first entry. After
        // sorting, any duplicate levels sit next to each other.
        int previousLevel = -1;
        for (LevelEntry entry : levels) {
            if (entry.level == previousLevel) {
                return null;
            }
            previousLevel = entry.level;
            if ("COMPLETED".equals(entry.state)) {
                // A completed entry is rejected if it follows the current entry or if the user's
                // days or experience fall short of its requirements.
                if (currentLevel != null
                        || checkinDays < entry.requiredDays
                        || exp < entry.requiredExp) {
                    return null;
                }
                completedLevel = entry;
            } else if ("CURRENT".equals(entry.state)) {
                if (currentLevel != null) {
                    return null;
                }
                currentLevel = entry;
            } else if (currentLevel == null) {
                return null;
            }
        }
        // With nothing completed, the user must be at level 0 with a blank name. Otherwise level
        // and name must belong to the highest completed entry.
        if (completedLevel == null) {
            if (level != 0 || !((String) rawLevelName).trim().isEmpty()) {
                return null;
            }
        } else if (completedLevel.level != level || ((String) rawLevelName).trim().isEmpty()) {
            return null;
        }
        // A missing current entry is accepted only when the ladder ends on a completed entry,
        // meaning every level is done and isMaxLevel becomes true.
        if (currentLevel == null && (completedLevel == null
                || completedLevel != levels.get(levels.size() - 1))) {
            return null;
        }
        return new UserLevelInfo(exp, checkinDays, level, (String) rawLevelName, levels, currentLevel);
    }

    // Returns the value as an exact non-negative long, or null
    public static Long toLong(Object value) {
        if (!(value instanceof Number)) {
            return null;
        }
        try {
            BigDecimal decimal = new BigDecimal(value.toString());
            long result = decimal.longValueExact();
            return result >= 0 ? result : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static Integer toInt(Object value) {
        Long result = toLong(value);
        // Values above Integer.MAX_VALUE give null instead of wrapping around.
        return result == null || result > Integer.MAX_VALUE ? null : result.intValue();
    }

    /**
     * One step of the ladder, with state always COMPLETED, CURRENT or LOCKED when built by parse.
     */
    public static final class LevelEntry {
        public final int level;
        public final String name;
        public final String description;
        public final String state;
        public final long requiredDays;
        public final long requiredExp;

        public LevelEntry(
                int level,
                String name,
                String description,
                String state,
                long requiredDays,
                long requiredExp) {
            this.level = level;
            this.name = name;
            this.description = description;
            this.state = state;
            this.requiredDays = requiredDays;
            this.requiredExp = requiredExp;
        }
    }
}
