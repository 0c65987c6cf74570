/*
 * Builds an in-memory catalog of ability groups, abilities and lessons from the bundled
 * "zz_forest_mi_v1.json" file, and lets per-record JSON overrides from the config store replace
 * the bundled entries. load() parses the file once into static catalogJson, checks each override
 * with isValidRecord, drops disabled records, and then precomputes route lists and reverse lookups
 * keyed by ability and age index. Legacy activities from a ForestCatalog are mixed into each route
 * through the abilities' legacyIds. The static instance is reused until the source object or the
 * override map changes. contentVersion and minSyncVersion read the raw file and ignore overrides.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ConfigDataMan;

import java.util.Comparator;
import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MiCatalog {
    /**
     * Last catalog built by load(); volatile so that getInstance() and warmUp() on other threads
     * see the finished object.
     */
    public static volatile MiCatalog instance;
    /**
     * Set while a warm-up thread is running, so that concurrent warmUp() calls start at most one
     * thread.
     */
    public static final AtomicBoolean warming = new AtomicBoolean();
    /**
     * Parsed bundled file, loaded lazily and kept for the life of the process; it is shared by
     * load, contentVersion and minSyncVersion.
     */
    public static JSONObject catalogJson;
    /**
     * Lazily built map from lesson id to the bundled minSyncVersion (1 when absent); overrides do
     * not affect it.
     */
    public static Map<String, Integer> lessonMinSyncVersions;
    public static Map<String, String> lastOptions;
    public final ForestCatalog source;
    public final List<JSONObject> groups = new ArrayList<>();
    public final Map<String, JSONObject> abilities = new LinkedHashMap<>();
    public final Map<String, JSONObject> lessons = new LinkedHashMap<>();
    /**
     * Keyed "abilityId:ageKey string", using the lesson's own "age" field, so that field must
     * equal one of AgeGroups.ageKeys for collectLessons to find the lesson.
     */
    public final Map<String, List<JSONObject>> lessonsByAbilityAge = new HashMap<>();
    /**
     * Keyed "abilityId:age index", e.g. "x:2", holding the unmodifiable sorted route from
     * collectLessons.
     */
    public final Map<String, List<JSONObject>> routesByAbilityAge = new HashMap<>();
    /**
     * Keyed "ageIndex:lessonId"; the first ability, in abilities order, whose route contains the
     * lesson wins.
     */
    public final Map<String, String> abilityByAgeLesson = new HashMap<>();
    public final Map<String, String> abilityByAgeLegacy = new HashMap<>();

    /**
     * Maps every activity of every source domain at every age to that domain's id. Because
     * putIfAbsent is used, an activity listed under two domains keeps the domain that comes first
     * in source.domains.
     */
    public MiCatalog(ForestCatalog source) {
        this.source = source;
        for (int age = 0; age < AgeGroups.ageKeys.length; age++) for (ForestCatalog.Domain domain : source.domains)
            for (JSONObject activity : source.listActivities(domain, age, "")) abilityByAgeLegacy.putIfAbsent(age + ":" + activity.optString("id"), domain.getId());
    }

    /**
     * The cache hit requires the same ForestCatalog object (identity, not equals) and an equal
     * override map. Abilities are gathered before lessons because a lesson is kept only when its
     * primaryAbility is an enabled ability. Abilities of a disabled group are skipped even if they
     * are enabled themselves.
     */
    public static synchronized MiCatalog load(Context context, Map<String, String> options, ForestCatalog source) throws Exception {
        if (instance != null && instance.source == source && options.equals(lastOptions)) return instance;
        if (catalogJson == null) catalogJson = ForestCatalog.loadJson(context, "zz_forest_mi_v1.json");
        MiCatalog catalog = new MiCatalog(source);
        JSONArray groupList = catalogJson.getJSONArray("groups");
        for (int i = 0; i < groupList.length(); i++) {
            JSONObject group = groupList.getJSONObject(i);
            JSONObject configuredGroup = applyOverride(group, options.get("forest_mi_group:" + group.getString("id")), "group");
            if (configuredGroup.optBoolean("enabled", true)) {
                catalog.groups.add(configuredGroup);
                JSONArray abilityList = group.getJSONArray("abilities");
                for (int j = 0; j < abilityList.length(); j++) {
                    JSONObject ability = abilityList.getJSONObject(j);
                    JSONObject configuredAbility = applyOverride(ability, options.get("forest_mi_ability:" + ability.getString("id")), "ability");
                    if (configuredAbility.optBoolean("enabled", true)) catalog.abilities.put(configuredAbility.getString("id"), configuredAbility);
                }
            }
        }
        JSONArray lessonList = catalogJson.getJSONArray("lessons");
        for (int i = 0; i < lessonList.length(); i++) {
            JSONObject lesson = lessonList.getJSONObject(i);
            // Each lesson passes through the override first, then getIndependentLesson,
            // localizeScene and mergeLessonFields in that order, and the enabled flag is read from
            // the result of the whole chain.
            JSONObject configuredLesson = LessonNotes.mergeLessonFields(context, BodyLabGameView.localizeScene(context, IndependentLessonCatalog.getIndependentLesson(context,
                    applyOverride(lesson, options.get("forest_mi_lesson:" + lesson.getString("id")), "lesson"))));
            if (configuredLesson.optBoolean("enabled", true) && catalog.abilities.containsKey(configuredLesson.optString("primaryAbility"))) {
                catalog.lessons.put(configuredLesson.getString("id"), configuredLesson);
                String key = configuredLesson.optString("primaryAbility") + ":" + configuredLesson.optString("age");
                catalog.lessonsByAbilityAge.computeIfAbsent(key, ignored -> new ArrayList<>()).add(configuredLesson);
            }
        }
        // Only groups are re-sorted; abilities keep their file order, which decides the winner in
        // abilityByAgeLesson.
        catalog.groups.sort(Comparator.comparingInt((JSONObject group) -> group.optInt("sort")));
        // This step must run after lessonsByAbilityAge is complete, because collectLessons reads
        // it.
        for (int age = 0; age < AgeGroups.ageKeys.length; age++) for (String abilityId : catalog.abilities.keySet()) {
            List<JSONObject> routes = catalog.collectLessons(abilityId, age);
            catalog.routesByAbilityAge.put(abilityId + ":" + age, Collections.unmodifiableList(routes));
            for (JSONObject lesson : routes) catalog.abilityByAgeLesson.putIfAbsent(age + ":" + lesson.optString("id"), abilityId);
        }
        // The options are stored as a copy, so later changes to the caller's map cannot make a
        // stale cache look current.
        lastOptions = new HashMap<>(options);
        return instance = catalog;
    }

    /**
     * Collects every config entry whose key starts with "forest_mi_", except the
     * "forest_mi_draft:" ones, so only published overrides reach load().
     */
    public static synchronized MiCatalog loadFromPrefs(Context context) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (Map.Entry<String, String> e : ConfigDataMan.getInstance().getConfigsSnapshot().entrySet())
            if (e.getKey().startsWith("forest_mi_") && !e.getKey().startsWith("forest_mi_draft:")) options.put(e.getKey(), e.getValue());
        return load(context, options, ForestCatalog.loadCatalog(context));
    }

    public static MiCatalog getInstance() { return instance; }

    public static void warmUp(Context context) {
        // The method returns at once if a catalog already exists or another warm-up holds the
        // flag. The thread keeps only the application context, the flag is cleared in finally, and
        // load failures are swallowed.
        if (instance != null || !warming.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        new Thread(() -> { try { loadFromPrefs(app); } catch (Exception ignored) {} finally { warming.set(false); } }, "forest-mi-warm").start();
    }

    /**
     * Produces "lessonCount:hexHash" from the bundled lesson ids and minSyncVersions in file
     * order. With no lessons the result is "0:1", because the hash starts at 1. Any failure yields
     * "unavailable".
     */
    public static synchronized String contentVersion(Context context) {
        try {
            if (catalogJson == null) catalogJson = ForestCatalog.loadJson(context, "zz_forest_mi_v1.json");
            JSONArray lessons = catalogJson.getJSONArray("lessons");
            int hash = 1;
            for (int i = 0; i < lessons.length(); i++) { JSONObject lesson = lessons.getJSONObject(i); hash = 31 * hash + lesson.getString("id").hashCode(); hash = 31 * hash + lesson.optInt("minSyncVersion", 1); }
            return lessons.length() + ":" + Integer.toHexString(hash);
        } catch (Exception e) { return "unavailable"; }
    }

    public static synchronized boolean supportsSync(Context context, String lessonId) { return minSyncVersion(context, lessonId) > 0; }

    /**
     * Returns 0 for null ids, ids without the "MI-" prefix, unknown ids and load errors. A listed
     * MI- lesson without the field counts as version 1, so supportsSync reports true for it.
     */
    public static synchronized int minSyncVersion(Context context, String lessonId) {
        if (lessonId == null || !lessonId.startsWith("MI-")) return 0;
        try {
            if (lessonMinSyncVersions == null) {
                if (catalogJson == null) catalogJson = ForestCatalog.loadJson(context, "zz_forest_mi_v1.json");
                Map<String, Integer> versions = new HashMap<>();
                JSONArray list = catalogJson.getJSONArray("lessons");
                for (int i = 0; i < list.length(); i++) { JSONObject item = list.getJSONObject(i); versions.put(item.getString("id"), item.optInt("minSyncVersion", 1)); }
                lessonMinSyncVersions = versions;
            }
            Integer version = lessonMinSyncVersions.get(lessonId);
            return version == null ? 0 : version;
        } catch (Exception ignored) { return 0; }
    }

    /**
     * A null, empty, unparsable or invalid override falls back to the bundled record. For
     * abilities whose override has an older legacyMappingVersion, the legacy ids are merged with
     * the bundled ids first and duplicates dropped. Example: bundled [a,b] at version 2 and
     * override [b,c] at version 1 give [a,b,c] at version 2.
     */
    public static JSONObject applyOverride(JSONObject defaults, String override, String kind) {
        if (override == null || override.isEmpty()) return defaults;
        try { JSONObject value = new JSONObject(override); if (isValidRecord(value, defaults, kind)) {
            if ("ability".equals(kind) && value.optInt("legacyMappingVersion") < defaults.optInt("legacyMappingVersion")) { Set<String> ids = new LinkedHashSet<>(); for (JSONArray values : new JSONArray[]{defaults.optJSONArray("legacyIds"), value.optJSONArray("legacyIds")}) for (int i = 0; values != null && i < values.length(); i++) ids.add(values.optString(i)); value.put("legacyIds", new JSONArray(ids)); value.put("legacyMappingVersion", defaults.optInt("legacyMappingVersion")); }
            return value;
        } } catch (Exception ignored) {}
        return defaults;
    }

    /**
     * The rules common to all kinds are: serialized form at most 60 000 chars, "version" exactly
     * 1, same id as the default, and "enabled" present as a real boolean. Groups and abilities
     * also need a sort value between 0 and 999, and a missing sort fails. Any kind other than
     * group, ability or lesson is rejected.
     */
    public static boolean isValidRecord(JSONObject value, JSONObject defaults, String kind) {
        if (value.toString().length() > 60_000 || value.optInt("version") != 1 || !value.optString("id").equals(defaults.optString("id")) || !(value.opt("enabled") instanceof Boolean)) return false;
        if (!"lesson".equals(kind) && (value.optInt("sort", -1) < 0 || value.optInt("sort") > 999)) return false;
        if ("group".equals(kind)) return hasShortString(value, "name", 30) && hasShortString(value, "summary", 300) && value.optString("image").equals(defaults.optString("image"));
        if ("ability".equals(kind)) {
            if (!hasShortString(value, "name", 40) || !hasShortString(value, "boundary", 600) || !hasShortString(value, "evidence", 1500) || !isStringArray(value.optJSONArray("sequences"), 1, 20, 200)) return false;
            JSONObject goals = value.optJSONObject("ageGoals"); if (goals == null) return false; for (String key : AgeGroups.ageKeys) if (!hasShortString(goals, key, 1000)) return false;
            JSONArray legacyIds = value.optJSONArray("legacyIds"); if (legacyIds == null || legacyIds.length() > 1440) return false;
            Set<String> legacySet = new HashSet<>();
            // Each legacy id must be a distinct string that matches the pattern: four age prefixes
            // times six letters times 01–60 gives 4 × 6 × 60 = 1440 possible ids, which equals the
            // length cap above.
            for (int i = 0; i < legacyIds.length(); i++) { Object id = legacyIds.opt(i); if (!(id instanceof String) || !((String) id).matches("A(23|46|79|1012)-[LMESRH](0[1-9]|[1-5][0-9]|60)") || !legacySet.add((String) id)) return false; }
            return true;
        }
        if (!"lesson".equals(kind)) return false;
        // Lesson overrides may not move a lesson to another ability, age, mode or game.
        if (!value.optString("primaryAbility").equals(defaults.optString("primaryAbility")) || !value.optString("age").equals(defaults.optString("age")) || !defaults.optString("mode").equals(value.optString("mode"))) return false;
        if (!value.optString("gameId").equals(defaults.optString("gameId"))) return false;
        for (String key : new String[]{"title", "goal", "materials", "observation", "support", "transfer", "duration"}) if (!hasShortString(value, key, key.equals("title") ? 60 : 2000)) return false;
        // Lessons whose bundled minSyncVersion is 2 or more also need safety and readiness text,
        // and must keep the next lesson, sync version and sequence unchanged.
        if (defaults.optInt("minSyncVersion", 1) >= 2) {
            if (!hasShortString(value, "safety", 2000) || !hasShortString(value, "readiness", 2000)
                    || !defaults.optString("nextLessonId").equals(value.optString("nextLessonId"))
                    || value.optInt("minSyncVersion") != defaults.optInt("minSyncVersion") || value.optInt("sequence") != defaults.optInt("sequence")) return false;
        }
        return isStringArray(value.optJSONArray("steps"), 3, 20, 2000);
    }

    public static boolean hasShortString(JSONObject value, String key, int max) {
        // Length is measured on the untrimmed string, while emptiness is checked after trimming.
        Object item = value.opt(key); return item instanceof String && !((String) item).trim().isEmpty() && ((String) item).length() <= max;
    }
    public static boolean isStringArray(JSONArray values, int min, int max, int maxChars) {
        if (values == null || values.length() < min || values.length() > max) return false;
        for (int i = 0; i < values.length(); i++) { Object item = values.opt(i); if (!(item instanceof String) || ((String) item).trim().isEmpty() || ((String) item).length() > maxChars) return false; }
        return true;
    }

    /**
     * Unknown ids fall back to the nature icon; a null id throws NullPointerException from the
     * string switch.
     */
    public static int iconForDomain(String domainId) {
        switch (domainId) {
            case "spatial":       return R.drawable.zz_forest_domain_spatial;
            case "bodily":       return R.drawable.zz_forest_domain_movement;
            case "musical":     return R.drawable.zz_forest_domain_music;
            case "logical":     return R.drawable.zz_topic_math;
            case "linguistic":    return R.drawable.zz_topic_words;
            case "interpersonal": return R.drawable.zz_forest_domain_social;
            case "intrapersonal": return R.drawable.zz_topic_emotion;
            default:
                return R.drawable.zz_topic_nature;
        }
    }

    public List<JSONObject> childrenOf(String parentId) {
        List<JSONObject> out = new ArrayList<>();
        // Because this is a prefix match, grandchildren such as "p.c.d" are returned along with
        // direct children of "p". Ties on sort are ordered by id.
        for (JSONObject ability : abilities.values()) if (ability.optString("id").startsWith(parentId + ".")) out.add(ability);
        out.sort(Comparator.comparingInt((JSONObject item) -> item.optInt("sort")).thenComparing(MiCatalog::idOf));
        return out;
    }

    public String primaryAbilityOf(String lessonId, int age) { return abilityByAgeLesson.get(age + ":" + lessonId); }
    /**
     * Returns a fresh mutable copy, or an empty list, so callers can edit it without touching the
     * cached route.
     */
    public List<JSONObject> lessonsFor(String abilityId, int age) { List<JSONObject> value = routesByAbilityAge.get(abilityId + ":" + age); return value == null ? new ArrayList<>() : new ArrayList<>(value); }

    /**
     * Builds a route from this catalog's lessons for the ability at that age, followed by legacy
     * activities listed in its legacyIds. A legacy activity is added only when its ageKey matches
     * and it has a domain at that age.
     */
    public final List<JSONObject> collectLessons(String abilityId, int age) {
        List<JSONObject> out = new ArrayList<>();
        if (age < 0 || age >= 4) return out;
        JSONObject ability = abilities.get(abilityId);
        if (ability == null) return out;
        List<JSONObject> primary = lessonsByAbilityAge.get(abilityId + ":" + AgeGroups.ageKeys[age]);
        if (primary != null) out.addAll(primary);
        JSONArray legacyIds = ability.optJSONArray("legacyIds");
        for (int i = 0; legacyIds != null && i < legacyIds.length(); i++) { String legacy = legacyIds.optString(i); JSONObject activity = source.activities.get(legacy); if (activity == null || !AgeGroups.ageKeys[age].equals(activity.optString("ageKey")) || legacyAbilityOf(legacy, age) == null) continue; out.add(activity); }
        // An explicit originalRouteOrder is used as the key; otherwise independent activities rank
        // 0, others 1 and "_game" modes 2. The stable sort keeps insertion order on ties, so
        // catalog lessons stay ahead of legacy ones with the same rank.
        out.sort(Comparator.comparingInt((JSONObject activity) -> { if (activity.has("originalRouteOrder")) return activity.optInt("originalRouteOrder"); String mode = activity.optString("mode"); if (mode.endsWith("_game")) return 2; return source.isIndependent(activity.optString("id")) ? 0 : 1; }));
        return out;
    }

    public JSONObject findGroup(String id) { for (JSONObject group : groups) if (id.equals(group.optString("id"))) return group; return null; }
    public String legacyAbilityOf(String legacyId, int age) { return abilityByAgeLegacy.get(age + ":" + legacyId); }
    public static String idOf(JSONObject value) { return value.optString("id"); }
}
