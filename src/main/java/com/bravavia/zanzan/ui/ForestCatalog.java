/*
 * Builds and caches the catalog of levels (activities) and domains from three bundled JSON assets
 * plus remote config overrides. The raw asset arrays are parsed once per process into static
 * fields. The catalog itself is rebuilt only when the prefixed override map differs from the one
 * used last. Each level is merged with its "forest_level:" override and passed through
 * localisation, independent-lesson and lesson-note steps. A domain override replaces the bundled
 * domain only if isValidOverride accepts it; disabled domains are dropped and the rest are ordered
 * by "sort".
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import com.bravavia.zanzan.data.ConfigDataMan;

import java.util.Comparator;
import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ForestCatalog {

    public static final class Domain {
        public final JSONObject json;
        /**
         * Position in the bundled domains array, kept even after disabled domains are removed and
         * the rest are re-sorted.
         */
        public final int index;

        public Domain(JSONObject json, int index) {
            this.json = json;
            this.index = index;
        }

        public String getId() { return json.optString("id"); }
        public String getName() { return json.optString("name"); }
        public String getSummary() { return json.optString("summary"); }

        /**
         * Linear scan of this domain's activity refs; returns "" when the id is not listed.
         */
        public String skillOf(String activityId) {
            JSONArray arr = json.optJSONArray("activities");
            for (int i = 0; i < arr.length(); i++) {
                if (activityId.equals(arr.optJSONObject(i).optString("id")))
                        return arr.optJSONObject(i).optString("skill");
            }
            return "";
        }

        public JSONArray getSkills() { return json.optJSONArray("skills"); }
    }

    public static final String domainPrefix = "forest_domain:";

    /**
     * Volatile because getInstance and warmUp read it without taking the class lock.
     */
    public static volatile ForestCatalog instance;
    public static Map<String, String> lastParams;
    /**
     * Stops a second warm-up thread from starting while one is running; it is cleared in a finally
     * block so a failed load can be retried.
     */
    public static final AtomicBoolean warming = new AtomicBoolean();
    public static Set<String> taskLevelIds;

    public static JSONArray levelsArray;
    public static JSONArray domainsArray;

    public final List<Domain> domains = new ArrayList<>();
    public final Map<String, JSONObject> activities = new LinkedHashMap<>();

    public static JSONObject loadJson(Context context, String fileName) throws Exception {
        return BundledJsonParser.loadFromAssets(context, fileName);
    }

    // Builds the catalog from bundled JSON plus remote overrides; reuses the cached one while the overrides are unchanged.
    public static synchronized ForestCatalog buildCatalog(Context context,
            Map<String, String> params) throws Exception {
        // Map equality compares entries, so a rebuilt but equal override map reuses the cache. On
        // the first call lastParams is null and equals returns false.
        if (instance != null && params.equals(lastParams)) return instance;

        // Each asset is parsed only while its field is null, so later rebuilds re-merge overrides
        // without reading assets again.
        if (levelsArray == null) {
            JSONObject curriculum =
                    loadJson(context, "zz_forest_curriculum_v2.json");
            levelsArray = curriculum.getJSONArray("levels");
        }
        if (domainsArray == null) {
            JSONObject domainsJson = loadJson(context, "zz_forest_domains_v1.json");
            domainsArray = domainsJson.getJSONArray("domains");
        }
        if (taskLevelIds == null) {
            JSONObject tasks = loadJson(context, "zz_forest_tasks_v1.json");
            Set<String> ids = new HashSet<>();
            JSONObject byLevel = tasks.getJSONObject("levels");
            Iterator<String> it = byLevel.keys();
            while (it.hasNext()) ids.add(it.next());
            taskLevelIds = Collections.unmodifiableSet(ids);
        }

        ForestCatalog catalog = new ForestCatalog();
        JSONArray levels = levelsArray;
        for (int i = 0; i < levels.length(); i++) {
            JSONObject base = levels.getJSONObject(i);
            // A level with no override gets "" as its override string.
            JSONObject merged = ForestLevelMerger.mergeJson(base,
                    params.getOrDefault("forest_level:"
                            + base.getString("id"), ""));
            merged = BodyLabGameView.localizeScene(context, merged);
            merged = IndependentLessonCatalog.getIndependentLesson(context, merged);
            merged = LessonNotes.mergeLessonFields(context, merged);
            // Keyed by the bundled id; the LinkedHashMap keeps the bundled level order.
            catalog.activities.put(base.getString("id"), merged);
        }

        JSONArray baseDomains = domainsArray;
        for (int i = 0; i < baseDomains.length(); i++) {
            JSONObject base = baseDomains.getJSONObject(i);
            String raw = params.getOrDefault(domainPrefix + base.getString("id"), "");
            JSONObject effective = base;
            // Malformed or rejected override JSON falls back silently to the bundled domain.
            if (!raw.isEmpty()) {
                try {
                    JSONObject parsed = new JSONObject(raw);
                    if (isValidOverride(parsed, base, catalog.activities)) {
                        effective = parsed;
                    }
                } catch (JSONException ignored) {
                }
            }
            if (effective.optBoolean("enabled", true)) {
                catalog.domains.add(new Domain(effective, i));
            }
        }
        // Domains without "sort" count as 0; List.sort is stable, so ties keep the bundled order.
        catalog.domains.sort(Comparator.comparingInt((Domain domain) -> domain.json.optInt("sort")));

        // Copied so later changes to the caller's map cannot alter the cache comparison.
        lastParams = new HashMap<>(params);
        instance = catalog;
        return instance;
    }

    /**
     * Keeps only the two override prefixes, so changes to unrelated config keys do not force a
     * rebuild.
     */
    public static synchronized ForestCatalog loadCatalog(Context context) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> entry :
                ConfigDataMan.getInstance().getConfigsSnapshot().entrySet()) {
            if (entry.getKey().startsWith(domainPrefix)
                    || entry.getKey().startsWith("forest_level:")) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return buildCatalog(context, params);
    }

    public static ForestCatalog getInstance() { return instance; }

    public static void warmUp(Context context) {
        // Skips the work when a catalog already exists or another warm-up holds the flag.
        if (instance != null || !warming.compareAndSet(false, true)) return;
        // The thread keeps only the application context, not the caller's.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            // Load failures are swallowed, so getInstance stays null until a later load succeeds.
            try { loadCatalog(app); }
            catch (Exception ignored) { }
            finally { warming.set(false); }
        }, "forest-catalog-warm").start();
    }

    // Checks a remote domain override against the bundled domain and the known levels.
    public static boolean isValidOverride(JSONObject override, JSONObject base,
            Map<String, JSONObject> known) {
        // Override rules: at most 60,000 serialised chars, version exactly 1, the same id, and an
        // explicit JSON boolean for enabled.
        if (override.toString().length() > 60_000) return false;
        if (override.optInt("version") != 1) return false;
        if (!base.optString("id").equals(override.optString("id"))) return false;
        if (!(override.opt("enabled") instanceof Boolean)) return false;
        // The -1 default makes a missing sort fail; accepted values run from 0 to 999, so 1000 is
        // rejected.
        if (override.optInt("sort", -1) < 0 || override.optInt("sort") > 999) return false;
        for (String key : new String[]{"name", "summary"}) {
            String value = override.optString(key);
            int limit = key.equals("name") ? 20 : 80;
            // Name must be non-blank and at most 20 chars; summary non-blank and at most 80.
            if (value.trim().isEmpty() || value.length() > limit) return false;
        }
        JSONArray skills = override.optJSONArray("skills");
        JSONArray activities = override.optJSONArray("activities");
        // Skills must match the bundled list in count, and below in id and name at each position,
        // so an override cannot rename, add or reorder skills.
        if (skills == null || skills.length() != base.optJSONArray("skills").length()) return false;
        if (activities == null || activities.length() > 360) return false;
        Set<String> skillIds = new HashSet<>();
        Set<String> activityIds = new HashSet<>();
        for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.optJSONObject(i);
            if (skill == null
                    || !base.optJSONArray("skills").optJSONObject(i).optString("id")
                    .equals(skill.optString("id"))
                    || !base.optJSONArray("skills").optJSONObject(i).optString("name")
                    .equals(skill.optString("name"))) return false;
            skillIds.add(skill.optString("id"));
        }
        // Each activity must be a known level id, appear once, and name either no skill or one of
        // this domain's skills; at most 360 are allowed.
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.optJSONObject(i);
            if (activity == null || !known.containsKey(activity.optString("id"))) return false;
            if (!activityIds.add(activity.optString("id"))) return false;
            if (!activity.optString("skill").isEmpty()
                    && !skillIds.contains(activity.optString("skill"))) return false;
        }
        return true;
    }

    /**
     * A level counts as independent if the tasks asset lists it, if it is "A46-M02", or if its
     * merged JSON sets independentInApp. taskLevelIds is filled by buildCatalog before any
     * instance exists.
     */
    public boolean isIndependent(String levelId) {
        return taskLevelIds.contains(levelId)
                || "A46-M02".equals(levelId)
                || (activities.containsKey(levelId)
                && activities.get(levelId).optBoolean("independentInApp"));
    }

    /**
     * Only enabled domains are searched; returns null when none matches.
     */
    public Domain findDomain(String domainId) {
        for (Domain d : domains) if (d.getId().equals(domainId)) return d;
        return null;
    }

    /**
     * age indexes AgeGroups.ageKeys, and an out-of-range value yields an empty list. Results
     * follow the domain's activity order, skipping refs with no built level and levels of another
     * age key. An empty skill matches every ref, so age 0 with "" returns all of the domain's
     * levels for ageKeys[0].
     */
    public List<JSONObject> listActivities(Domain domain, int age, String skill) {
        List<JSONObject> out = new ArrayList<>();
        if (domain == null || age < 0 || age >= AgeGroups.ageKeys.length) return out;
        JSONArray arr = domain.json.optJSONArray("activities");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject ref = arr.optJSONObject(i);
            JSONObject level = activities.get(ref.optString("id"));
            if (level == null) continue;
            if (!AgeGroups.ageKeys[age].equals(level.optString("ageKey"))) continue;
            if (!skill.isEmpty() && !skill.equals(ref.optString("skill"))) continue;
            out.add(level);
        }
        return out;
    }

    public boolean containsActivity(String domainId, String activityId, int age) {
        // An unknown domain id reaches listActivities as null and yields false.
        for (JSONObject json : listActivities(findDomain(domainId), age, ""))
            if (json.optString("id").equals(activityId)) return true;
        return false;
    }
}
