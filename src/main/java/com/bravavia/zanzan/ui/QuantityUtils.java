/*
 * Supports a two-sided quantity comparison in which side 0 is left and side 1 is right. indicesOf
 * picks the item indices that belong to a side. quantityText and retryMessage turn count
 * differences and a JSON config ("relation", "difference", "weights") into localized sentences.
 * BagDrawable draws one side's items as a centered grid of tiles inside a gold-edged rounded
 * frame, and can outline one selected item.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuantityUtils {
    /**
     * Makes two passes, first counting matches and then filling, so the result has exact size and
     * keeps ascending index order. For example, values [0,1,0] with side 0 give [0,2]. optInt
     * yields 0 for missing or non-numeric entries, so those count as side 0.
     */
    public static int[] indicesOf(JSONArray values, int side) {
        int count = 0;
        for (int index = 0; index < values.length(); index++) if (values.optInt(index) == side) count++;
        int[] output = new int[count];
        int slot = 0;
        for (int index = 0; index < values.length(); index++) if (values.optInt(index) == side) output[slot++] = index;
        return output;
    }

    /**
     * A positive difference means the left side has more. For example, -3 selects side 1, so the
     * string gets "right", "left", 3. The inequality flag switches between stating the difference
     * and stating the difference that is needed.
     */
    public static String quantityText(Context context, int difference, boolean inequality) {
        if (difference == 0) return context.getString(inequality ? R.string.zz_quantity_need_equal : R.string.zz_quantity_equal);
        int side = difference > 0 ? 0 : 1;
        return context.getString(inequality ? R.string.zz_quantity_need_difference : R.string.zz_quantity_difference,
                sideName(context, side), sideName(context, 1 - side), Math.abs(difference));
    }

    /**
     * counts must hold at least two entries, and counts[0] minus counts[1] is the current
     * difference. A relation of "gt" names left as the side needing more, and "lt" names right.
     * "eq" asks for equality. Any other value, including a missing one (optString gives ""), uses
     * the config's "difference".
     */
    public static String retryMessage(Context context, JSONObject config, int[] counts) {
        String relation = config.optString("relation");
        String need;
        if (relation.equals("gt") || relation.equals("lt")) {
            int lowerSide = relation.equals("gt") ? 0 : 1;
            need = context.getString(R.string.zz_quantity_need_more, sideName(context, lowerSide), sideName(context, 1 - lowerSide));
        }
        else need = quantityText(context, relation.equals("eq") ? 0 : config.optInt("difference"), true);
        JSONArray weights = config.optJSONArray("weights");
        boolean weighted = false;
        // Weighted as soon as any weight differs from 1. A missing weights array keeps the unit
        // wording, and a non-numeric entry reads as 0 and so counts as weighted.
        for (int index = 0; weights != null && index < weights.length(); index++) weighted |= weights.optInt(index) != 1;
        return context.getString(R.string.zz_quantity_retry,
                quantityText(context, counts[0] - counts[1], false), need,
                context.getString(weighted ? R.string.zz_quantity_weighted_retry : R.string.zz_quantity_unit_retry));
    }

    public static String sideName(Context context, int side) {
        return context.getString(side == 0 ? R.string.zz_quantity_left : R.string.zz_quantity_right);
    }

    /**
     * Drawable for one side's items. Each tile is a TokenDrawable built for one item index, and
     * the selected item index gets an extra ink outline.
     */
    public static final class BagDrawable extends Drawable {
        public final Context context;
        public final int[] indices;
        public final PlayLabWorkshopView.TokenDrawable[] tiles;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int selected;
        public boolean hidden;
        /**
         * Drawable alpha is kept apart from the paint so that applyColor can scale every colour by
         * it after setColor has overwritten the paint's alpha.
         */
        private int alpha = 255;

        /**
         * config must hold a "weights" array whenever the side has at least one item, since each
         * tile reads its weight by item index from it.
         */
        public BagDrawable(Context context, JSONObject config, JSONArray values, int side, int selected) {
            this.context = context;
            indices = indicesOf(values, side);
            this.selected = selected;
            tiles = new PlayLabWorkshopView.TokenDrawable[indices.length];
            for (int index = 0; index < indices.length; index++) {
                tiles[index] = new PlayLabWorkshopView.TokenDrawable(context, 0, indices[index], null,
                        config.optJSONArray("weights").optInt(indices[index]));
            }
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The stroke dimension is the unit for corner radii, insets, cell margins and outline
            // widths throughout the drawing.
            float stroke = context.getResources().getDimension(R.dimen.zz_px_stroke);
            // A hidden bag skips its frame but still draws its tiles, and their size is then
            // capped by a different dimension.
            if (!hidden) {
                paint.setStyle(Paint.Style.FILL);
                applyColor(R.color.zz_game_tile);
                canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, stroke * 4f, stroke * 4f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke / 2f);
                applyColor(R.color.zz_fg_gold);
                // The outline is inset by half its width so the whole stroke stays inside the
                // bounds.
                canvas.drawRoundRect(bounds.left + stroke / 2f, bounds.top + stroke / 2f,
                        bounds.right - stroke / 2f, bounds.bottom - stroke / 2f, stroke * 4f, stroke * 4f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // Lay the tiles out in a grid of at most four columns.
            int columns = Math.min(4, Math.max(1, indices.length));
            // Ceiling division: 6 items give 4 columns and 2 rows. With no items, columns and rows
            // both stay 1 and the loop draws nothing.
            int rows = Math.max(1, (indices.length + columns - 1) / columns);
            // The cell is square and as large as fits both directions after a two-stroke margin.
            // Tiles are then shrunk by another two strokes so the selection outline fits.
            float cell = Math.min((bounds.width() - stroke * 2f) / columns, (bounds.height() - stroke * 2f) / rows);
            float size = Math.min(cell - stroke * 2f, context.getResources().getDimension(hidden ? R.dimen.zz_learning_parcel : R.dimen.zz_quantity_bag_max));
            for (int slot = 0; slot < indices.length; slot++) {
                int item = indices[slot];
                // Offsets are centered on the bounds. With 4 columns and 2 rows, slot 5 sits in
                // column 1, giving -0.5 cell in x, and in row 1, giving +0.5 cell in y.
                float x = bounds.centerX() + (slot % columns - (columns - 1) / 2f) * cell;
                float y = bounds.centerY() + (slot / columns - (rows - 1) / 2f) * cell;
                tiles[slot].setBounds(Math.round(x - size / 2f), Math.round(y - size / 2f),
                        Math.round(x + size / 2f), Math.round(y + size / 2f));
                tiles[slot].draw(canvas);
                // selected is compared with the item index in values, not with the slot. The
                // outline is drawn after the tile so it lies on top.
                if (item == selected) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(stroke);
                    applyColor(R.color.zz_game_ink);
                    canvas.drawRoundRect(x - size / 2f - stroke, y - size / 2f - stroke,
                            x + size / 2f + stroke, y + size / 2f + stroke, stroke * 3f, stroke * 3f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }
        /**
         * Stored as well as applied, because each applyColor call resets the paint alpha from the
         * colour and rescales it by this value.
         */
        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
            paint.setAlpha(alpha);
        }

        private void applyColor(int colorRes) {
            paint.setColor(context.getColor(colorRes));
            // setColor replaces the alpha with the colour's own, so it is multiplied back in. For
            // example, an opaque colour with drawable alpha 128 gives 255*128/255 = 128.
            paint.setAlpha(paint.getAlpha() * alpha / 255);
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

}
