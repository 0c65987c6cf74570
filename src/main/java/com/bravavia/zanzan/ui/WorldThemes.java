/*
 * Maps each of the 24 world theme indexes to its unlock threshold, visual type, localized names,
 * map and biome drawables and music, and stores the player's chosen theme. Nearly every lookup
 * first clamps the index into 0..23 and then goes through getThemeType. That method's six type
 * values decide which drawable or track is returned, and category indexes are clamped to 0..5. The
 * pad-map methods turn a default pad drawable id into one of four orientation slots. The selected
 * theme is kept in private SharedPreferences, and isThemeUnlocked reads it back so the saved theme
 * counts as unlocked whatever the progress.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import com.bravavia.zanzan.R;

public final class WorldThemes {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_OCEAN = 1;
    public static final int TYPE_SPACE = 2;
    public static final int TYPE_ICE = 3;
    public static final int TYPE_FAIRY = 4;
    public static final int TYPE_CITY = 5;

    public static final int THEME_COUNT = 24;
    public static final String SCENE_PREFS = "zz_home_scene";
    public static final String KEY_WORLD_THEME = "world_theme";

    // Progress needed to unlock each theme, by theme index.
    public static final int[] THEME_THRESHOLDS = new int[] {
        0, 10, 25, 45, 70, 100, 140, 190, 250, 320, 400, 490, 590, 700, 820,
        950, 1090, 1240, 1400, 1570, 1750, 1940, 2140, 2350
    };

    /**
     * This array runs parallel to THEME_THRESHOLDS. Both need THEME_COUNT entries, because lookups
     * clamp only to THEME_COUNT - 1. For example, index 10 gives TYPE_CITY.
     */
    public static final int[] THEME_TYPES = new int[] {
        TYPE_NONE, TYPE_OCEAN, TYPE_SPACE, TYPE_NONE, TYPE_NONE, TYPE_FAIRY,
        TYPE_NONE, TYPE_ICE, TYPE_FAIRY, TYPE_FAIRY, TYPE_CITY, TYPE_OCEAN,
        TYPE_CITY, TYPE_CITY, TYPE_ICE, TYPE_FAIRY, TYPE_FAIRY, TYPE_CITY,
        TYPE_NONE, TYPE_OCEAN, TYPE_FAIRY, TYPE_CITY, TYPE_CITY, TYPE_FAIRY
    };

    // Returns the first theme whose threshold is above the progress, or -1 when all are reached.
    public static int findThemeIndex(long learningProgress) {
        // Progress 30 passes 0, 10 and 25 and stops at 45, so it returns 3. Progress 0 returns 1,
        // because the test is a strict less-than. Any negative progress returns 0.
        for (int index = 0; index < THEME_COUNT; index++) {
            if (learningProgress < THEME_THRESHOLDS[index]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Out-of-range indexes snap to the nearest edge: -5 gives 0 and 30 gives 23.
     */
    public static int clampThemeIndex(int themeIndex) {
        return Math.max(0, Math.min(THEME_COUNT - 1, themeIndex));
    }

    public static int getThemeThreshold(int themeIndex) {
        return THEME_THRESHOLDS[clampThemeIndex(themeIndex)];
    }

    public static boolean isThemeUnlocked(Context context, int themeIndex, long learningProgress) {
        // The raw index is compared with the already clamped saved theme, while the threshold uses
        // the clamped index. So index 30 matches no saved value but is checked against 2350. Each
        // call reads SharedPreferences.
        return themeIndex == loadSelectedTheme(context) || learningProgress >= getThemeThreshold(themeIndex);
    }

    public static int getThemeType(int themeIndex) {
        return THEME_TYPES[clampThemeIndex(themeIndex)];
    }

    public static String getThemeName(Context context, int themeIndex) {
        // The resource array is indexed by the clamped theme, so it needs THEME_COUNT entries or
        // the lookup throws ArrayIndexOutOfBoundsException.
        String[] names = context.getResources().getStringArray(R.array.zz_world_theme_names);
        return names[clampThemeIndex(themeIndex)];
    }

    public static String getChapterName(Context context, int themeIndex) {
        String[] names = context.getResources().getStringArray(R.array.zz_world_chapter_names);
        // Integer division groups the themes in sixes, giving four chapters. For example, theme 13
        // falls in chapter 2.
        return names[clampThemeIndex(themeIndex) / 6];
    }

    public static String getWorldSubtitle(Context context, int themeIndex, int categoryIndex) {
        String[] names = context.getResources().getStringArray(R.array.zz_forest_world_names);
        // The category is clamped separately to 0..5, so category 9 uses entry 5.
        String category = names[Math.max(0, Math.min(5, categoryIndex))];
        return getThemeName(context, themeIndex) + " · " + category;
    }

    public static String getWorldAdventureTitle(Context context, int themeIndex) {
        // The suffix is appended directly, with no separator added.
        return getThemeName(context, themeIndex)
            + context.getString(R.string.zz_world_adventure_suffix);
    }

    /**
     * The tallModel flag picks the tall or the standard variant. TYPE_NONE themes fall through to
     * the clean map pair.
     */
    public static int getMapDrawable(int themeIndex, boolean tallModel) {
        int type = getThemeType(themeIndex);
        if (type == TYPE_OCEAN) {
            return tallModel ? R.drawable.zz_map_ocean_tall : R.drawable.zz_map_ocean_standard;
        }
        if (type == TYPE_SPACE) {
            return tallModel ? R.drawable.zz_map_space_tall : R.drawable.zz_map_space_standard;
        }
        if (type == TYPE_ICE) {
            return tallModel ? R.drawable.zz_map_ice_tall : R.drawable.zz_map_ice_standard;
        }
        if (type == TYPE_FAIRY) {
            return tallModel ? R.drawable.zz_map_fairy_tall : R.drawable.zz_map_fairy_standard;
        }
        if (type == TYPE_CITY) {
            return tallModel ? R.drawable.zz_map_city_tall : R.drawable.zz_map_city_standard;
        }
        return tallModel ? R.drawable.zz_map_clean_tall : R.drawable.zz_map_clean_standard;
    }

    // orientation: 0 wide, 1 land, 2 portrait, 3 tall.
    public static int getPadMapDrawable(int themeType, int orientation) {
        // The orientation is not clamped, so a value outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        if (themeType == TYPE_OCEAN) {
            int[] drawables = new int[] {
                R.drawable.zz_map_ocean_pad_wide,
                R.drawable.zz_map_ocean_pad_land,
                R.drawable.zz_map_ocean_pad_portrait,
                R.drawable.zz_map_ocean_pad_tall
            };
            return drawables[orientation];
        }
        if (themeType == TYPE_SPACE) {
            int[] drawables = new int[] {
                R.drawable.zz_map_space_pad_wide,
                R.drawable.zz_map_space_pad_land,
                R.drawable.zz_map_space_pad_portrait,
                R.drawable.zz_map_space_pad_tall
            };
            return drawables[orientation];
        }
        if (themeType == TYPE_ICE) {
            int[] drawables = new int[] {
                R.drawable.zz_map_ice_pad_wide,
                R.drawable.zz_map_ice_pad_land,
                R.drawable.zz_map_ice_pad_portrait,
                R.drawable.zz_map_ice_pad_tall
            };
            return drawables[orientation];
        }
        if (themeType == TYPE_FAIRY) {
            int[] drawables = new int[] {
                R.drawable.zz_map_fairy_pad_wide,
                R.drawable.zz_map_fairy_pad_land,
                R.drawable.zz_map_fairy_pad_portrait,
                R.drawable.zz_map_fairy_pad_tall
            };
            return drawables[orientation];
        }
        // Types not matched above fall through to the city set. resolvePadMap never passes
        // TYPE_NONE here.
        int[] drawables = new int[] {
            R.drawable.zz_map_city_pad_wide,
            R.drawable.zz_map_city_pad_land,
            R.drawable.zz_map_city_pad_portrait,
            R.drawable.zz_map_city_pad_tall
        };
        return drawables[orientation];
    }

    /**
     * Returns the default drawable unchanged for TYPE_NONE themes. Otherwise the default id
     * selects the orientation slot, and any id other than wide, land or portrait counts as tall.
     * For example, theme 1 (ocean) with zz_map_pad_land gives zz_map_ocean_pad_land.
     */
    public static int resolvePadMap(int themeIndex, int defaultPadDrawable) {
        int type = getThemeType(themeIndex);
        if (type == TYPE_NONE) {
            return defaultPadDrawable;
        }
        if (defaultPadDrawable == R.drawable.zz_map_pad_wide) {
            return getPadMapDrawable(type, 0);
        }
        if (defaultPadDrawable == R.drawable.zz_map_pad_land) {
            return getPadMapDrawable(type, 1);
        }
        if (defaultPadDrawable == R.drawable.zz_map_pad_portrait) {
            return getPadMapDrawable(type, 2);
        }
        return getPadMapDrawable(type, 3);
    }

    /**
     * Only FAIRY and NONE themes look at categoryIndex. FAIRY uses it as a two-way choice, where 0
     * picks language and anything else picks logic.
     */
    public static int getBiomeDrawable(int themeIndex, int categoryIndex) {
        int type = getThemeType(themeIndex);
        if (type == TYPE_OCEAN) {
            return R.drawable.zz_biome_english;
        }
        if (type == TYPE_SPACE) {
            return R.drawable.zz_biome_space;
        }
        if (type == TYPE_ICE) {
            return R.drawable.zz_biome_science;
        }
        if (type == TYPE_FAIRY) {
            return categoryIndex == 0
                ? R.drawable.zz_biome_language
                : R.drawable.zz_biome_logic;
        }
        if (type == TYPE_CITY) {
            return R.drawable.zz_biome_life;
        }
        // Themes of TYPE_NONE choose their biome purely by category, clamped to 0..5.
        int[] drawables = new int[] {
            R.drawable.zz_biome_language,
            R.drawable.zz_biome_math,
            R.drawable.zz_biome_english,
            R.drawable.zz_biome_science,
            R.drawable.zz_biome_logic,
            R.drawable.zz_biome_life
        };
        return drawables[Math.max(0, Math.min(5, categoryIndex))];
    }

    public static int getThemeBgm(int themeIndex) {
        // This array is indexed by the type value itself, so its order must follow the TYPE_
        // constants 0..5. For example, theme 2 is TYPE_SPACE and gets the starlight track.
        int[] tracks = new int[] {
            R.raw.zz_bgm_picnic,
            R.raw.zz_bgm_balloons,
            R.raw.zz_bgm_starlight,
            R.raw.zz_bgm_ice,
            R.raw.zz_bgm_fairy,
            R.raw.zz_bgm_city
        };
        return tracks[Math.max(0, Math.min(5, getThemeType(themeIndex)))];
    }

    public static int getWorldBgm(int themeIndex, int categoryIndex) {
        int type = getThemeType(themeIndex);
        if (type == TYPE_OCEAN) {
            return R.raw.zz_forest_bgm_english;
        }
        // SPACE and ICE share the science track.
        if (type == TYPE_SPACE || type == TYPE_ICE) {
            return R.raw.zz_forest_bgm_science;
        }
        if (type == TYPE_FAIRY) {
            return R.raw.zz_forest_bgm_logic;
        }
        if (type == TYPE_CITY) {
            return R.raw.zz_forest_bgm_life;
        }
        // Only TYPE_NONE themes reach this point, and they pick the track by category.
        int[] tracks = new int[] {
            R.raw.zz_forest_bgm_language,
            R.raw.zz_forest_bgm_math,
            R.raw.zz_forest_bgm_english,
            R.raw.zz_forest_bgm_science,
            R.raw.zz_forest_bgm_logic,
            R.raw.zz_forest_bgm_life
        };
        return tracks[Math.max(0, Math.min(5, categoryIndex))];
    }

    public static void saveSelectedTheme(Context context, int themeIndex) {
        // The index is clamped before storing. apply() updates the in-memory preferences at once
        // and writes to disk in the background.
        context.getSharedPreferences(SCENE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_WORLD_THEME, clampThemeIndex(themeIndex))
            .apply();
    }

    public static int loadSelectedTheme(Context context) {
        // Returns 0 when nothing has been saved. The stored value is clamped again on read.
        return clampThemeIndex(context.getSharedPreferences(SCENE_PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_WORLD_THEME, 0));
    }

    public static int getNightMapDrawableForMode(int themeIndex, boolean tallModel, boolean darkDirect) {
        // When not in dark mode, this delegates to the day map.
        if (!darkDirect) {
            return getMapDrawable(themeIndex, tallModel);
        }
        int type = getThemeType(themeIndex);
        // Unlike the day map, TYPE_NONE uses the forest night map at slot 0 instead of the clean
        // map.
        int[] tall = new int[] {
            R.drawable.zz_map_forest_night_tall,
            R.drawable.zz_map_ocean_night_tall,
            R.drawable.zz_map_space_night_tall,
            R.drawable.zz_map_ice_night_tall,
            R.drawable.zz_map_fairy_night_tall,
            R.drawable.zz_map_city_night_tall
        };
        int[] standard = new int[] {
            R.drawable.zz_map_forest_night_standard,
            R.drawable.zz_map_ocean_night_standard,
            R.drawable.zz_map_space_night_standard,
            R.drawable.zz_map_ice_night_standard,
            R.drawable.zz_map_fairy_night_standard,
            R.drawable.zz_map_city_night_standard
        };
        return tallModel
            ? tall[Math.max(0, Math.min(5, type))]
            : standard[Math.max(0, Math.min(5, type))];
    }

    /**
     * Unlike resolvePadMap, TYPE_NONE does not return the default here. Theme 0 with
     * zz_map_pad_portrait in dark mode gives zz_map_forest_night_pad_portrait.
     */
    public static int resolveNightPadMap(int themeIndex, int defaultPadDrawable, boolean darkDirect) {
        if (!darkDirect) {
            return resolvePadMap(themeIndex, defaultPadDrawable);
        }
        int orientation;
        if (defaultPadDrawable == R.drawable.zz_map_pad_wide) {
            orientation = 0;
        } else if (defaultPadDrawable == R.drawable.zz_map_pad_land) {
            orientation = 1;
        } else if (defaultPadDrawable == R.drawable.zz_map_pad_portrait) {
            orientation = 2;
        } else {
            orientation = 3;
        }
        // Rows are ordered by the TYPE_ constants and columns by orientation, matching the slots
        // used in getPadMapDrawable.
        int[][] base = new int[][] {
            { R.drawable.zz_map_forest_night_pad_wide, R.drawable.zz_map_forest_night_pad_land, R.drawable.zz_map_forest_night_pad_portrait, R.drawable.zz_map_forest_night_pad_tall },
            { R.drawable.zz_map_ocean_night_pad_wide, R.drawable.zz_map_ocean_night_pad_land, R.drawable.zz_map_ocean_night_pad_portrait, R.drawable.zz_map_ocean_night_pad_tall },
            { R.drawable.zz_map_space_night_pad_wide, R.drawable.zz_map_space_night_pad_land, R.drawable.zz_map_space_night_pad_portrait, R.drawable.zz_map_space_night_pad_tall },
            { R.drawable.zz_map_ice_night_pad_wide, R.drawable.zz_map_ice_night_pad_land, R.drawable.zz_map_ice_night_pad_portrait, R.drawable.zz_map_ice_night_pad_tall },
            { R.drawable.zz_map_fairy_night_pad_wide, R.drawable.zz_map_fairy_night_pad_land, R.drawable.zz_map_fairy_night_pad_portrait, R.drawable.zz_map_fairy_night_pad_tall },
            { R.drawable.zz_map_city_night_pad_wide, R.drawable.zz_map_city_night_pad_land, R.drawable.zz_map_city_night_pad_portrait, R.drawable.zz_map_city_night_pad_tall }
        };
        return base[Math.max(0, Math.min(5, getThemeType(themeIndex)))][orientation];
    }

}
