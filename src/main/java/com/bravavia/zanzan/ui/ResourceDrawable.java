package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws one piece of forest art named by a key such as "v194:rabbit" or "v313:toys:3", fitted and
 * centred in its bounds. The key maps to forest-art/v194/rabbit.png (or forest-art/v313/toys/3.png),
 * read through LearningPackStore so a downloaded learning pack can supply it.
 */
public final class ResourceDrawable extends Drawable {

    public static final Pattern KEY = Pattern.compile("v\\d+(:[A-Za-z0-9_.\\-]+){1,2}");
    public static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(48 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /** Keys whose art could not be read; they are not tried again. */
    public static final Set<String> missing = Collections.synchronizedSet(new HashSet<>());

    public final String key;
    public final Bitmap bitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect sourceRect = new Rect();
    public final RectF destRect = new RectF();
    public float[] crop;
    public int backgroundColor;

    public ResourceDrawable(Context context, String key) {
        this.key = key;
        bitmap = load(context, key);
    }

    public static boolean isResourceKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /** A key names art when it has the key form; art that failed to load is treated as absent. */
    public static boolean hasResource(String key) {
        return isResourceKey(key) && !missing.contains(key);
    }

    public static String assetPath(String key) {
        return "forest-art/" + key.replace(':', '/') + ".png";
    }

    /** Decodes the art of a key once and keeps it in the shared cache; null when the key names none. */
    public static Bitmap load(Context context, String key) {
        if (!isResourceKey(key) || missing.contains(key)) return null;
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap != null) return bitmap;
        try (InputStream in = LearningPackStore.openAsset(context, assetPath(key))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) missing.add(key);
        else bitmapCache.put(key, bitmap);
        return bitmap;
    }

    /** Loads every art key found anywhere in the given game or round JSON. */
    public static void preload(Context context, Object json) {
        if (json instanceof String) {
            load(context, (String) json);
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) preload(context, object.opt(keys.next()));
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) preload(context, array.opt(i));
        }
    }

    public static void prepare(Context context, JSONObject json) { preload(context, json); }

    public static void preloadAll(Context context, JSONObject json) { preload(context, json); }

    public static void setupResources(Context context, JSONObject json) { preload(context, json); }

    /** Fills the bounds with a colour under the art; returns this drawable. */
    public ResourceDrawable withBackground(int color) {
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidateSelf();
        return this;
    }

    /** Draws only a part of the art: [left, top, right, bottom] as fractions of its size. */
    public void setCrop(JSONArray fractions) {
        crop = fractions == null ? null : new float[]{(float) fractions.optDouble(0), (float) fractions.optDouble(1),
                (float) fractions.optDouble(2), (float) fractions.optDouble(3)};
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (backgroundColor != 0) canvas.drawRect(bounds, backgroundPaint);
        if (bitmap == null || bounds.isEmpty()) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (crop == null) sourceRect.set(0, 0, w, h);
        else sourceRect.set(Math.round(crop[0] * w), Math.round(crop[1] * h), Math.round(crop[2] * w), Math.round(crop[3] * h));
        if (sourceRect.isEmpty()) return;
        float scale = Math.min((float) bounds.width() / sourceRect.width(), (float) bounds.height() / sourceRect.height());
        float width = sourceRect.width() * scale, height = sourceRect.height() * scale;
        destRect.set(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f,
                bounds.exactCenterX() + width / 2f, bounds.exactCenterY() + height / 2f);
        canvas.drawBitmap(bitmap, sourceRect, destRect, paint);
    }

    @Override public int getIntrinsicWidth() { return bitmap == null ? -1 : bitmap.getWidth(); }

    @Override public int getIntrinsicHeight() { return bitmap == null ? -1 : bitmap.getHeight(); }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
