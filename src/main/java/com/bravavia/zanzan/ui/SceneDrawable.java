/*
 * Draws a scene picture on a fixed 180 by 120 unit canvas that is scaled evenly to fit the bounds
 * and centred. The picture for the given index comes from the scene's key list and is loaded once
 * per key into a cache. When captioned is set, the art shrinks to leave a caption band along the
 * bottom; otherwise one topic and index pair gets a rounded label over the art.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 比例不变、图文整体缩放且居中的场景图。 */
public final class SceneDrawable extends Drawable {
    public final Context context;
    public final JSONObject scene;
    public final int topic;
    public final int index;
    public boolean captioned;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Caches one ResourceDrawable per scene key so repeated draws do not reload art.
     */
    public final HashMap<String, Drawable> drawableCache = new HashMap<>();

    public SceneDrawable(Context context, JSONObject scene, int index) {
        this.context = context;
        this.scene = scene;
        topic = scene.optInt("visualTopic328");
        this.index = index;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uniform fit: bounds of 360 by 120 give scale min(2, 1) = 1, and the translate then
        // shifts the picture 90 px right to centre it.
        float scale = Math.min(bounds.width() / 180f, bounds.height() / 120f);
        canvas.save();
        canvas.translate(bounds.exactCenterX() - 90f * scale, bounds.exactCenterY() - 60f * scale);
        canvas.scale(scale, scale);

        JSONArray keys = scene.optJSONArray("visualSceneKeys328");
        // An index past the end of the key list reuses the last key.
        String key = keys == null ? "" : keys.optString(Math.min(index, keys.length() - 1));
        Drawable art = drawableCache.get(key);
        if (art == null) { art = new ResourceDrawable(context, key); drawableCache.put(key, art); }
        // The captioned mode gives the art the top 99 units and leaves 21 units for the text band.
        art.setBounds(0, 0, 180, captioned ? 99 : 120);
        art.draw(canvas);
        if (captioned) {
            // Captioned mode needs a visualCaptions248 array; without one optString is called on
            // null and throws.
            String text = scene.optJSONArray("visualCaptions248").optString(index);
            paint.setColor(0xfffff6db); canvas.drawRect(0, 99, 180, 120, paint);
            paint.setTextSize(topic % 4 == 0 && index == 1 ? 14f : 10f);
            paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
            float width = paint.measureText(text);
            // Shrinks over-wide text to fit 170 of the 180 units; text 200 units wide at size 10
            // drops to 8.5.
            if (width > 170f) paint.setTextSize(paint.getTextSize() * 170f / width);
            paint.setColor(0xff38543d); canvas.drawText(text, 90, 114, paint);
        } else if (topic % 4 == 0 && index == 1 && scene.optJSONArray("visualCaptions248") != null) {
            String text = scene.optJSONArray("visualCaptions248").optString(1);
            paint.setTextSize(14); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
            float width = paint.measureText(text) + 18, left = 90 - width / 2;
            paint.setColor(0xfafff6db); canvas.drawRoundRect(left, 94, left + width, 120, 7, 7, paint);
            paint.setColor(0xff38543d); canvas.drawText(text, 90, 113, paint);
        }
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
