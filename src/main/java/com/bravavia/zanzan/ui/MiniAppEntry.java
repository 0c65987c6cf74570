/*
 * Turns a saved or given lesson id into an entry holding the lesson key, its primary ability, its
 * title and a package name cut from the ability, then builds the Intent that opens it. resolve
 * validates the id against the catalog. findLast and saveLast keep the last lesson in preferences
 * under the storage namespace. createIntent picks between a map screen, a domain quest screen for
 * legacy groups and the regular activity.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Resolves lesson ids and legacy group ids to the ability entry of the catalog
 * and builds the intent that opens it.
 */
public final class MiniAppEntry {
    public final String key;
    public final String target;
    public final String title;
    public final String packageName;
    public final boolean domainMode;

    public MiniAppEntry(String key, String target, String title, boolean domainMode) {
        this.key = key;
        this.target = target;
        this.title = title;
        this.domainMode = domainMode;
        // The package is the ability up to its first dot, so "a.b.c" gives "a"; resolve only
        // builds entries whose ability has a dot after position 0, so the package is never empty.
        this.packageName = target.substring(0, target.indexOf('.'));
    }

    /** Reads the last saved lesson, falling back to the stored catalog activity. */
    public static MiniAppEntry findLast(MiCatalog catalog, ForestLearningStore storage, int age) {
        if (storage == null) return null;
        String saved = storage.prefs.getString(storage.namespace + ":miLast", "");
        if (saved.isEmpty()) saved = storage.prefs.getString(storage.namespace + ":catalogActivity", "");
        return resolve(catalog, saved, age);
    }

    public static void saveLast(ForestLearningStore storage, String lesson) {
        if (storage != null && lesson != null && !lesson.isEmpty()) {
            storage.prefs.edit().putString(storage.namespace + ":miLast", lesson).apply();
        }
    }

    /**
     * Returns null unless the record exists, belongs to the age group at the
     * given index and has a known primary ability.
     */
    public static MiniAppEntry resolve(MiCatalog catalog, String lesson, int age) {
        if (catalog == null || lesson == null || lesson.isEmpty()
                || age < 0 || age >= AgeGroups.ageKeys.length) {
            return null;
        }
        JSONObject lessonGroup = catalog.lessons.get(lesson);
        // Ids missing from lessons are looked up as legacy activities, whose age is stored under
        // ageKey instead of age.
        boolean legacy = lessonGroup == null;
        JSONObject group = legacy ? catalog.source.activities.get(lesson) : lessonGroup;
        if (group == null || !AgeGroups.ageKeys[age].equals(
                group.optString(legacy ? "ageKey" : "age"))) {
            return null;
        }
        String ability = catalog.primaryAbilityOf(lesson, age);
        if (ability == null || ability.indexOf('.') < 1
                || !catalog.abilities.containsKey(ability)) {
            return null;
        }
        // Legacy entries also need a legacy ability, which createIntent passes to the domain quest
        // screen.
        if (legacy && catalog.legacyAbilityOf(lesson, age) == null) return null;
        String title = group.optString("title");
        return new MiniAppEntry(lesson, ability, title, legacy);
    }

    public Intent createIntent(Context context, MiCatalog catalog, ForestLearningStore storage, int age) {
        // When the option check fails, the map screen for this package and ability opens instead
        // of the lesson.
        if (!new ChoiceStateCache().checkOption(catalog, storage, packageName, target, key, age)) {
            return ZzForestMiMapActivity.createIntent(context, packageName, target);
        }
        Intent intent = domainMode
                ? ZzForestDomainActivity.questIntent(context, catalog.legacyAbilityOf(key, age), key)
                        .putExtra("mi_ability", target)
                : ZzForestMiActivity.createIntent(context, packageName, target, key);
        return intent;
    }
}
