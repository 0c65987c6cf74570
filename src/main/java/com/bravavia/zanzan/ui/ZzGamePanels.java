/*
 * Chooses one of five panel background kinds from a game id and its level JSON, maps each kind to
 * a drawable resource, and supplies two Drawables for panels. resolveKind checks level data first
 * and only then falls back to kindFromName, while bindPanel uses the name mapping alone.
 * BackgroundDrawable wraps one calm background, and PaperFrameDrawable paints a density-scaled
 * rounded double frame with gold corner dots.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ZzGamePanels {

    public static final int KIND_CLEARING = 0;
    public static final int KIND_WORKBENCH = 1;
    public static final int KIND_STORYBOOK = 2;
    public static final int KIND_MUSIC = 3;
    public static final int KIND_CAMP = 4;

    // Pattern levels and studio trace rounds use the clearing look; ensemble cargo rounds use the workbench.
    public static int resolveKind(String id, JSONObject level) {
        // With no rounds array, firstRound is null, so only the pattern family can pick the
        // clearing look. For example, id "ensemble" with a first round of kind "cargo" gives the
        // workbench, where kindFromName alone would give music.
        JSONArray rounds = level.optJSONArray("rounds");
        JSONObject firstRound = rounds == null ? null : rounds.optJSONObject(0);
        if (level.optString("family").equals("pattern")
                || (id.equals("studio") && firstRound != null && firstRound.optString("kind").equals("trace"))) {
            return KIND_CLEARING;
        }
        if (id.equals("ensemble") && firstRound != null && firstRound.optString("kind").equals("cargo")) {
            return KIND_WORKBENCH;
        }
        return kindFromName(id);
    }

    /**
     * Any value other than camp, music, clearing or storybook gets the workbench background,
     * including KIND_WORKBENCH and out-of-range kinds.
     */
    public static int getBackgroundRes(int kind) {
        if (kind == KIND_CAMP) return R.drawable.zz_game_camp_v34;
        if (kind == KIND_MUSIC) return R.drawable.zz_game_music_v31;
        if (kind == KIND_CLEARING) return R.drawable.zz_game_clearing_v29;
        if (kind == KIND_STORYBOOK) return R.drawable.zz_game_storybook_v29;
        return R.drawable.zz_game_workbench_v29;
    }

    public static void bindPanel(View root, String id) {
        ZzGamePanel panel = root.findViewById(R.id.xp_panel);
        if (panel != null) panel.setBackgroundStyle(kindFromName(id));
    }

    /**
     * A String switch throws NullPointerException on a null id, and any unlisted id becomes the
     * workbench. For example, "booklab" gives storybook.
     */
    public static int kindFromName(String id) {
        switch (id) {
            case "ensemble":
            case "musiclab":
                return KIND_MUSIC;
            case "biolab":
            case "garden":
            case "routes":
            case "naturelab":
            case "bodylab":
            case "field":
            case "route":
                return KIND_CLEARING;
            case "sociallab":
            case "mission":
                return KIND_CAMP;
            case "booklab":
            case "scene":
            case "wordlab":
            case "storylab":
            case "selflab":
                return KIND_STORYBOOK;
            default:
                return KIND_WORKBENCH;
        }
    }

    /**
     * The kind is stored but not used when drawing, so every kind shows the same calm background,
     * and alpha, color filter and opacity all pass to the wrapped drawable.
     */
    public static final class BackgroundDrawable extends Drawable {
        public final Drawable background;
        public final int kind;

        public BackgroundDrawable(Context context, int kind) {
            this.kind = kind;
            background = context.getDrawable(R.drawable.zz_game_calm_background);
        }
        @Override
        public void draw(Canvas canvas) { background.draw(canvas); }
        @Override
        public void setAlpha(int alpha) { background.setAlpha(alpha); invalidateSelf(); }
        @Override
        public void setColorFilter(ColorFilter colorFilter) { background.setColorFilter(colorFilter); invalidateSelf(); }
        @Override
        public int getOpacity() { return background.getOpacity(); }
        /**
         * Forwarding bounds lets the wrapped drawable fill this drawable's area; without it, the
         * wrapped drawable keeps its own bounds.
         */
        @Override
        public void onBoundsChange(Rect bounds) { background.setBounds(bounds); }
    }

    public static final class PaperFrameDrawable extends Drawable {
        public final Context context;
        /**
         * Compared only with KIND_STORYBOOK: storybook gets the paper-edge outer stroke and every
         * other value gets the easel color.
         */
        public final int palette;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF frame = new RectF();
        /**
         * Scales each color's own alpha instead of replacing it.
         */
        private int frameAlpha = 255;

        public PaperFrameDrawable(Context context, int palette) {
            this.context = context;
            this.palette = palette;
        }

        @Override
        public void draw(Canvas canvas) {
            final float density = context.getResources().getDisplayMetrics().density;
            frame.set(getBounds());
            // At density 2 the outer stroke sits 6px in, is 12px wide and has a 28px corner
            // radius.
            frame.inset(density * 3f, density * 3f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f * density);
            paint.setColor(context.getColor(palette == KIND_STORYBOOK ? R.color.zz_theme_paper_edge : R.color.zz_theme_easel));
            // Integer scaling: a color alpha of 200 with frameAlpha 128 gives 200*128/255 = 100.
            paint.setAlpha(paint.getAlpha() * frameAlpha / 255);
            canvas.drawRoundRect(frame, 14f * density, 14f * density, paint);
            // The inset adds to the previous one, so the inner 2px line at density 2 sits 12px in,
            // with a 22px radius.
            frame.inset(density * 3f, density * 3f);
            paint.setStrokeWidth(density);
            paint.setColor(context.getColor(R.color.zz_theme_highlight));
            paint.setAlpha(paint.getAlpha() * frameAlpha / 255);
            canvas.drawRoundRect(frame, 11f * density, 11f * density, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(context.getColor(R.color.zz_theme_gold));
            paint.setAlpha(paint.getAlpha() * frameAlpha / 255);
            // One dot in each corner of the inner frame.
            for (int i = 0; i < 4; i++) {
                // Even i picks the left side and i below 2 picks the top, so 0 to 3 are top-left,
                // top-right, bottom-left and bottom-right.
                float x = i % 2 == 0 ? frame.left + 3f * density : frame.right - 3f * density;
                float y = i < 2 ? frame.top + 3f * density : frame.bottom - 3f * density;
                canvas.drawCircle(x, y, 2f * density, paint);
            }
        }

        @Override public void setAlpha(int alpha) { frameAlpha = alpha; invalidateSelf(); }
        /**
         * The one shared paint is used for all three passes, so the filter tints the strokes and
         * the dots alike.
         */
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Always translucent, since only the border is painted and the inside stays clear.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
