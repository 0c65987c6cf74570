/*
 * Prepares the drawing resources a game mode uses. It maps the item's raw mode string to an
 * internal mode name, loads that item's game JSON, calls the bitmap, sprite and sheet loaders the
 * mode's views draw from, and returns the game. A few sheets are requested for every mode, and the
 * rest depend on the mode. One mode can match several branches, so the same loader can be called
 * more than once in a single pass.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.TileDrawable.loadBitmap;

import android.content.Context;

import com.bravavia.zanzan.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class ModeResourcePreloader {

    /**
     * Modes for which SpriteRenderer.preload runs. booklab is handled by other branches but is not
     * in this set.
     */
    public static final Set<String> labModes = new HashSet<>(Arrays.asList(
            "sorting", "garden", "maker", "discovery", "ensemble", "scene",
            "musiclab", "storylab", "bodylab", "naturelab", "biolab", "wordlab",
            "sociallab", "selflab", "sensorylab"));

    /**
     * The item must carry an id string, because getString throws when it is missing. Any loader
     * failure propagates to the caller. The background depends on the kind resolved from both the
     * mode and the loaded game, which is why the game is loaded first.
     */
    public static JSONObject preloadMode(Context context, JSONObject item) throws Exception {
        String mode = normalizeMode(item.optString("mode"));
        JSONObject game = AssetLoader.loadForestGame(context, mode, item.getString("id"));
        loadBitmap(context, ZzGamePanels.getBackgroundRes(ZzGamePanels.resolveKind(mode, game)));
        loadBitmap(context, R.drawable.zz_creation_controls_v30);
        loadBitmap(context, R.drawable.zz_learning_wood);
        if(mode.equals("routes") || mode.equals("field")) {
            loadBitmap(context, R.drawable.zz_game_forest_props_v3);
            loadBitmap(context, R.drawable.zz_game_forest_ground_v3);
        }
        if(mode.equals("companion")) {
            ActionPictureDrawable.preload(context, game);
            GamePropDrawable.loadSheet(context);
            loadBitmap(context, R.drawable.zz_companion_daily_v53);
            loadBitmap(context, R.drawable.zz_social_cast_v34);
            loadBitmap(context, R.drawable.zz_choice_objects_v44);
            loadBitmap(context, R.drawable.zz_action_objects_v44);
        }
        if(mode.equals("manipulation")) {
            GamePropDrawable.loadSheet(context);
        }
        if(labModes.contains(mode)) {
            SpriteRenderer.preload(context);
        }
        if(mode.equals("ensemble")) {
            GamePropDrawable.loadSheet(context);
        }
        if(mode.equals("sociallab")) {
            loadBitmap(context, R.drawable.zz_social_cast_v34);
        }
        if(mode.equals("sensorylab")) {
            loadBitmap(context, R.drawable.zz_sensory_tools_v44);
            GamePropDrawable.loadSheet(context);
        }
        if(mode.equals("scene")) {
            loadBitmap(context, R.drawable.zz_social_cast_v34);
            loadBitmap(context, R.drawable.zz_scene_props_v34);
            GamePropDrawable.loadSheet(context);
        }
        if(mode.equals("naturelab")) {
            loadBitmap(context, R.drawable.zz_nature_lifecycle_v34);
        }
        if(mode.equals("biolab")) {
            loadBitmap(context, R.drawable.zz_bio_cast_v34);
        }
        if(mode.equals("bodylab")) {
            loadBitmap(context, R.drawable.zz_body_puppet_v34);
        }
        // Collage rounds always get the sticker and meadow sheets. The creation sheets are loaded
        // only when the round passes CreationStudioView's validity check.
        if(mode.equals("discovery") && game.optString("family").equals("collage")) {
            if(CreationStudioView.isCollageRoundValid(game)) {
                loadBitmap(context, R.drawable.zz_creation_forest_v30);
                loadBitmap(context, R.drawable.zz_creation_sea_v30);
                loadBitmap(context, R.drawable.zz_creation_toys_v31);
                loadBitmap(context, R.drawable.zz_creation_sea_toys_v30);
                loadBitmap(context, R.drawable.zz_creation_controls_v30);
            }
            StickerRenderer.loadBitmaps(context);
            loadBitmap(context, R.drawable.zz_game_meadow_v29);
        }
        if(mode.equals("wordlab") || mode.equals("booklab") || mode.equals("sociallab") || mode.equals("sensorylab") || mode.equals("selflab") || mode.equals("maker")) {
            loadBitmap(context, R.drawable.zz_word_props_v34);
        }
        if(mode.equals("storylab") || mode.equals("biolab") || mode.equals("sorting")
                || mode.equals("wordlab") || mode.equals("booklab")) {
            GamePropDrawable.loadSheet(context);
        }
        // These sheets and the pig rig are requested for every mode, including an empty mode.
        loadBitmap(context, R.drawable.zz_game_toys_v31);
        loadBitmap(context, R.drawable.zz_creation_toys_v31);
        loadBitmap(context, R.drawable.zz_game_materials_v31);
        PigDrawer.loadRig(context.getResources());
        if(mode.equals("workshops") || mode.equals("studio") || mode.equals("playlab")) {
            loadBitmap(context, R.drawable.zz_forest_learning_props_v32);
        }
        ResourceDrawable.preloadAll(context, game);
        return game;
    }

    /**
     * Strips a trailing "_game" and maps two singular names to the plural names used above. For
     * example, "route_game" becomes "routes", "workshop_game" becomes "workshops" and
     * "sorting_game" becomes "sorting". A string without that suffix, including the empty string
     * optString gives for a missing key, becomes "" and matches no mode branch.
     */
    public static String normalizeMode(String mode) {
        String target = mode.endsWith("_game") ? mode.substring(0, mode.length() - 5) : "";
        if(target.equals("route")) return "routes";
        if(target.equals("workshop")) return "workshops";
        return target;
    }
}
