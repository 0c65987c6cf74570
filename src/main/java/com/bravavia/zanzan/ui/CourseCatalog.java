/*
 * Turns RecommendCard objects into catalog items and arranges them for browsing. toCatalogItem
 * reads each card's payload as JSON and normalizes its language, age tier and level. It then gives
 * the item a group key from a catalog Series, from an explicit series name, or from a Theme found
 * through category aliases. toCatalogItems removes duplicate cards, and groupItems applies a
 * CatalogFilter and the search query before bucketing items by group key. buildGroups then splits
 * one group into unit or season sections. The Catalog given to the constructor feeds every lookup,
 * while the category string only turns the title-alias override on.
 */
package com.bravavia.zanzan.ui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.bravavia.zanzan.data.RecommendCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CourseCatalog {
    /**
     * A named section built by buildGroups, named after a series unit, an item's own unit name, a
     * season label "S<n>" or the default unit.
     */
    public static final class ItemGroup {
        public String name;
        public final List<CatalogItem> items = new ArrayList<>();

        public ItemGroup(String name) { this.name = name; }
    }

    // Leading "S<season> E<episode>" marker in a title, e.g. "S1E2 · Title".
    public static final Pattern SEASON_EPISODE_PATTERN = Pattern.compile(
            "(?i)^\\s*S(\\d{1,4})\\s*E(\\d{1,4})(?=\\s|[·•:：.\\-]|$)");

    /**
     * Example: "3 – 5岁" becomes "3 - 5岁" and then "3-5" once "岁" and ASCII spaces are dropped.
     * trim only removes other whitespace at the ends.
     */
    public static String normalizeSeparators(String value) {
        return value.replace("–", "-").replace("—", "-").replace("～", "-").replace("~", "-")
                .replace("岁", "").replace(" ", "").trim();
    }

    /**
     * "S1E2 · Title" gives 2. Titles without the marker give -1, and so do null titles. At most
     * four digits are captured, so parseInt cannot overflow.
     */
    public static int getEpisodeNo(CatalogItem item) {
        Matcher matcher = SEASON_EPISODE_PATTERN.matcher(nullToEmpty(item.source.title));
        return matcher.find() ? Integer.parseInt(matcher.group(2)) : -1;
    }

    /**
     * "S1E2 · Title" first loses "S1E2", leaving " · Title". The separator run then goes, leaving
     * "Title". Titles without a marker only lose their leading separators.
     */
    public static String getEpisodeTitle(CatalogItem item) {
        return SEASON_EPISODE_PATTERN.matcher(nullToEmpty(item.source.title)).replaceFirst("")
                .replaceFirst("^[\\s·•:：.\\-]+", "").trim();
    }

    /**
     * Lower-cases with the root locale, turns the right single quote into an apostrophe and
     * collapses whitespace, so "Tom’s  Day " becomes "tom's day". The query and the searchable
     * text both pass through this, so they compare alike.
     */
    public static String normalizeForSearch(String value) {
        return nullToEmpty(value).toLowerCase(Locale.ROOT).replace('\u2019', '\'')
                .replaceAll("\\s+", " ").trim();
    }

    public static String nullToEmpty(String value) { return value == null ? "" : value; }

    /**
     * Uses the same marker as getEpisodeNo but returns the season group: "S3E10 Title" gives 3,
     * and no marker gives -1.
     */
    public static int getSeasonNo(CatalogItem item) {
        Matcher matcher = SEASON_EPISODE_PATTERN.matcher(nullToEmpty(item.source.title));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    // Pure season groups ("S<n>" holding only season-tagged items without a unit) sort by season; others last.
    public static int seasonSortKey(ItemGroup group) {
        // Example: a group named "S2" gives 2 when all its items lack a unit name and carry a
        // marker. A single unit-named item or unmarked title sends the group to the end, like any
        // other name.
        if (!group.name.matches("S[0-9]{1,4}")) return Integer.MAX_VALUE;
        for (CatalogItem item : group.items) {
            if (!item.unitName.isEmpty() || getSeasonNo(item) < 0) return Integer.MAX_VALUE;
        }
        return Integer.parseInt(group.name.substring(1));
    }

    /**
     * Tries the keys in order and returns the first primitive value that is non-blank after
     * trimming. Numbers and booleans come back as strings, while missing keys, JSON null, arrays
     * and objects are skipped. Returns "" rather than null when nothing qualifies.
     */
    public static String getFirstString(JsonObject object, String... names) {
        for (String name : names) {
            JsonElement element = object.get(name);
            if (element != null && element.isJsonPrimitive()) {
                String value = element.getAsString().trim();
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    /**
     * The key is used for filtering and grouping and the label for display. The aliases are
     * matched against an item's category in toCatalogItem.
     */
    public static final class Theme {
        public String key;
        public String label;
        public List<String> aliases = new ArrayList<>();
    }

    /**
     * buildGroups matches these titles against item titles after normalizeForSearch, and their
     * order sets the item order inside the unit.
     */
    public static final class SeriesUnit {
        public String name;
        public List<String> titles = new ArrayList<>();
    }

    /**
     * Looked up by name without regard to case. Its themeKey replaces any theme found through
     * aliases, and displayName becomes the group title.
     */
    public static final class Series {
        public String name;
        public String displayName;
        public String themeKey;
        public List<SeriesUnit> units = new ArrayList<>();
    }

    /**
     * aliases maps an exact card title to a theme key and is read only for the "pig" category.
     */
    public static final class Catalog {
        public Map<String, String> aliases = new LinkedHashMap<>();
        public List<Theme> themes = new ArrayList<>();
        public List<Series> series = new ArrayList<>();
    }

    /**
     * groupKey is "series:<name or id>" or "theme:<key or category>". themed is true only for
     * theme-grouped items, and it later switches on season sections in buildGroups.
     */
    public static final class CatalogItem {
        public RecommendCard source;
        public String themeKey;
        public String seriesTitle;
        public String ageTier;
        public String level;
        public String language;
        public String unitName;
        public String groupKey;
        public String groupTitle;
        public boolean themed;
    }

    public static final class CatalogGroup {
        public String key;
        public String title;
        public String series;
        public String theme;
        public boolean themed;
        public final List<CatalogItem> items = new ArrayList<>();
    }

    /**
     * An empty string means no restriction. Each non-empty field must equal the item's value
     * exactly, except query, which is a normalized substring search.
     */
    public static final class CatalogFilter {
        public String ageTier = "";
        public String level = "";
        public String language = "";
        public String type = "";
        public String theme = "";
        public String query = "";

        /**
         * Copies field by field so that a changed draft leaves the original alone.
         */
        public CatalogFilter copy() {
            CatalogFilter copy = new CatalogFilter();
            copy.ageTier = ageTier;
            copy.level = level;
            copy.language = language;
            copy.type = type;
            copy.theme = theme;
            copy.query = query;
            return copy;
        }

        /**
         * Counts only the four attribute filters, leaving out theme and query. Example: with level
         * "A" and language "en" set, the count is 2.
         */
        public int countActiveFilters() {
            int count = 0;
            if (!ageTier.isEmpty()) ++count;
            if (!level.isEmpty()) ++count;
            if (!language.isEmpty()) ++count;
            if (!type.isEmpty()) ++count;
            return count;
        }
    }

    public final Catalog catalog;
    public final String category;
    /**
     * Used only to turn a card's data payload into a JSON tree for key lookups.
     */
    public final Gson gson = new Gson();

    /**
     * Defaults the category to "course", which keeps the "pig" title-alias override off.
     */
    public CourseCatalog(Catalog catalog) {
        this(catalog, "course");
    }

    public CourseCatalog(Catalog catalog, String category) {
        this.catalog = catalog;
        this.category = category;
    }

    public CatalogItem toCatalogItem(RecommendCard data) {
        // Returns null for a null card, a card that is neither audio nor video, or a card with an
        // empty id.
        if (data == null || (!data.isAudio() && !data.isVideo()) || nullToEmpty(data.id).isEmpty()) return null;
        JsonObject source;
        try {
            // A payload that is not a JSON object, or that fails to convert, is treated as empty,
            // so every field lookup falls back to "".
            JsonElement tree = gson.toJsonTree(data.data);
            source = tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            source = new JsonObject();
        }
        final String rawLanguage = getFirstString(source, "lang", "language").toLowerCase(Locale.ROOT);
        // Cards whose lower-cased language is in this set are rejected with null.
        if (Arrays.asList("cn", "zh", "zh-cn", "中文").contains(rawLanguage)) return null;
        // English tags become "en" and bilingual tags become "bi". Any other value, including "",
        // passes through lower-cased.
        final String language = Arrays.asList("en", "english", "英文").contains(rawLanguage)
                ? "en"
                : Arrays.asList("bi", "bilingual", "双语", "en-zh", "zh-en").contains(rawLanguage)
                ? "bi" : rawLanguage;

        CatalogItem item = new CatalogItem();
        item.source = data;
        item.language = language;
        // The age tier is normalized and the level upper-cased so that both compare exactly
        // against filter values.
        item.ageTier = normalizeSeparators(getFirstString(source, "ageTier", "age_tier", "ageRange", "age_range"));
        item.level = getFirstString(source, "level", "readingLevel", "reading_level").toUpperCase(Locale.ROOT);
        item.unitName = getFirstString(source, "unitName", "unit_name");
        final String explicitCategory = nullToEmpty(data.cat);
        final String fallbackCategory = getFirstString(source, "cat", "category");
        // The card's own cat field wins, and the payload's cat or category is used only when it is
        // empty.
        final String category = explicitCategory.isEmpty() ? fallbackCategory : explicitCategory;
        final String seriesName = getFirstString(source, "seriesName", "series_name");
        // With no series name, the category is used for the series lookup, so a category that
        // equals a catalog series name still lands in that series.
        final String seriesKey = seriesName.isEmpty() ? category : seriesName;
        final Series matchedSeries = findSeries(seriesKey);
        item.themeKey = "";
        // There is no break, so when several aliases match, the last matching theme in list order
        // wins. Equality ignores case but the prefixes do not: alias "Animals" matches "animals"
        // and "Animals·Farm" but not "animals-farm".
        for (Theme theme : catalog.themes) {
            for (String alias : theme.aliases) {
                if (category.equalsIgnoreCase(alias) || category.startsWith(alias + "·")
                        || category.startsWith(alias + "-") || category.startsWith(alias + ":")) {
                    item.themeKey = theme.key;
                }
            }
        }
        if (matchedSeries != null) {
            item.themeKey = matchedSeries.themeKey;
            item.seriesTitle = matchedSeries.name;
            item.groupTitle = matchedSeries.displayName;
            item.groupKey = "series:" + matchedSeries.name;
        } else if (!seriesName.isEmpty()) {
            item.seriesTitle = seriesName;
            item.groupTitle = seriesName;
            final String seriesId = getFirstString(source, "seriesId", "series_id");
            item.groupKey = "series:" + (seriesId.isEmpty() ? seriesName : seriesId);
        } else {
            item.themed = true;
            Theme theme = findTheme(item.themeKey);
            item.groupTitle = theme != null ? theme.label : category;
            item.seriesTitle = category;
            item.groupKey = "theme:" + (theme != null ? theme.key : category);
        }
        // The "pig" catalog maps individual titles to themes explicitly.
        if ("pig".equals(this.category) && catalog.aliases != null) {
            final String alias = catalog.aliases.get(nullToEmpty(data.title));
            final Theme theme = findTheme(alias);
            if (theme != null) {
                item.themeKey = alias;
                if (seriesName.isEmpty()) {
                    item.themed = true;
                    item.groupTitle = theme.label;
                    item.groupKey = "theme:" + alias;
                }
            }
        }
        return item;
    }

    /**
     * Removes duplicates by type and id, keeping the first occurrence in input order. Rejected
     * cards never record their id, so they cannot block a later valid card with the same id.
     */
    public List<CatalogItem> toCatalogItems(Collection<RecommendCard> cards) {
        final List<CatalogItem> items = new ArrayList<>();
        final Set<String> ids = new HashSet<>();
        for (RecommendCard card : cards) {
            CatalogItem item = toCatalogItem(card);
            if (item != null && ids.add(card.type + ":" + card.id)) items.add(item);
        }
        return items;
    }

    /**
     * Each non-empty filter field must match exactly. The query must then be a substring of the
     * normalized group title, series title, card title, unit name and theme label. Items that pass
     * are bucketed by groupKey in first-seen order.
     */
    public List<CatalogGroup> groupItems(List<CatalogItem> items, CatalogFilter filter) {
        Map<String, CatalogGroup> groups = new LinkedHashMap<>();
        final String query = normalizeForSearch(filter.query);
        for (CatalogItem item : items) {
            if (!filter.theme.isEmpty() && !filter.theme.equals(item.themeKey)) continue;
            if (!filter.ageTier.isEmpty() && !filter.ageTier.equals(item.ageTier)) continue;
            if (!filter.level.isEmpty() && !filter.level.equals(item.level)) continue;
            if (!filter.language.isEmpty() && !filter.language.equals(item.language)) continue;
            if (!filter.type.isEmpty() && !filter.type.equals(item.source.type)) continue;
            Theme theme = findTheme(item.themeKey);
            final String searchable = normalizeForSearch(item.groupTitle + " " + item.seriesTitle + " "
                    + nullToEmpty(item.source.title) + " " + item.unitName + " " + (theme == null ? "" : theme.label));
            if (!query.isEmpty() && !searchable.contains(query)) continue;
            // A group takes its title, series, theme and themed flag from its first item; later
            // items only add to its list.
            CatalogGroup group = groups.get(item.groupKey);
            if (group == null) {
                group = new CatalogGroup();
                group.key = item.groupKey;
                group.title = item.groupTitle;
                group.series = item.seriesTitle;
                group.theme = item.themeKey;
                group.themed = item.themed;
                groups.put(group.key, group);
            }
            group.items.add(item);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Returns the first series whose name matches without regard to case, or null.
     */
    public final Series findSeries(String name) {
        for (Series series : catalog.series) if (series.name.equalsIgnoreCase(name)) return series;
        return null;
    }

    /**
     * Matches the key exactly and with case; a null or unknown key yields null.
     */
    public Theme findTheme(String key) {
        for (Theme theme : catalog.themes) if (theme.key.equals(key)) return theme;
        return null;
    }

    /**
     * Returns the catalog's own list, not a copy.
     */
    public List<Theme> getThemes() { return catalog.themes; }

    /**
     * For a catalog series, each unit gathers the items that have no unit name of their own and
     * whose normalized titles match its titles, and empty units are dropped. Every other item is
     * grouped by its own unit name, or by "S<n>" for a marked title in a themed group, or else by
     * defaultUnit.
     */
    public List<ItemGroup> buildGroups(CatalogGroup group, String defaultUnit) {
        List<ItemGroup> groups = new ArrayList<>();
        // An identity-based set, since CatalogItem defines no equals; it keeps each item in
        // exactly one section.
        Set<CatalogItem> assigned = new HashSet<>();
        Series series = findSeries(group.series);
        if (series != null) {
            for (SeriesUnit unit : series.units) {
                ItemGroup unitGroup = new ItemGroup(unit.name);
                for (String title : unit.titles) {
                    for (CatalogItem item : group.items) {
                        if (item.unitName.isEmpty() && normalizeForSearch(title)
                                        .equals(normalizeForSearch(item.source.title))
                                && assigned.add(item)) {
                            unitGroup.items.add(item);
                        }
                    }
                }
                if (!unitGroup.items.isEmpty()) groups.add(unitGroup);
            }
        }
        Map<String, ItemGroup> remaining = new LinkedHashMap<>();
        for (CatalogItem item : group.items) {
            // add returns false for items already placed in a series unit, which skips them, and
            // marks every other item as placed.
            if (!assigned.add(item)) continue;
            final String unitName = item.unitName.isEmpty()
                    ? (group.themed && getSeasonNo(item) >= 0 ? "S" + getSeasonNo(item) : defaultUnit)
                    : item.unitName;
            ItemGroup unitGroup = remaining.get(unitName);
            if (unitGroup == null) {
                unitGroup = new ItemGroup(unitName);
                remaining.put(unitName, unitGroup);
            }
            unitGroup.items.add(item);
        }
        // Example: themed items "S2E1", "S1E3" and "S1E1" form groups S2 and then S1. Sorting
        // gives S1 before S2, and S1's items become E1, E3. List.sort is stable, so groups that
        // are not seasons keep first-seen order at the end.
        if (group.themed) {
            final List<ItemGroup> seasons = new ArrayList<>(remaining.values());
            seasons.sort((left, right) -> Integer.compare(seasonSortKey(left), seasonSortKey(right)));
            for (ItemGroup season : seasons) {
                // Only pure season groups are reordered by episode number; the others keep their
                // input order.
                if (seasonSortKey(season) != Integer.MAX_VALUE) {
                    season.items.sort((left, right) -> Integer.compare(getEpisodeNo(left), getEpisodeNo(right)));
                }
            }
            groups.addAll(seasons);
        } else {
            // Non-themed groups keep first-seen order with no season sorting.
            groups.addAll(remaining.values());
        }
        return groups;
    }

}
