/*
 * Loads one of three fixed rabbit action pictures from learning-pack PNG assets and draws it
 * scaled to fit and centered in the drawable's bounds, keeping its aspect ratio. Decoded bitmaps
 * are kept in one static, byte-bounded LRU cache, so all instances and the preload pass reuse the
 * same bitmaps. The constructor decodes right away and throws for unsupported keys, so each
 * drawable always has a bitmap to draw.
 */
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

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionPictureDrawable extends Drawable {

    /**
     * Capacity is counted in bytes because sizeOf returns each bitmap's allocation size, giving a
     * budget of 12 MiB. The least recently used pictures are evicted once that budget is exceeded.
     */
    public static final LruCache<String, Bitmap> pictureCache =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override public int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    public final Bitmap bitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF destRect = new RectF();

    public ActionPictureDrawable(Context context, String art) {
        bitmap = loadPicture(context, art);
    }

    /**
     * Synchronized so that the cache lookup and the decode-then-put sequence run as one step per
     * caller. It never returns null: an unsupported key throws IllegalArgumentException, and a
     * missing or undecodable asset throws IllegalStateException.
     */
    public static synchronized Bitmap loadPicture(Context context, String art) {
        if (!isSupported(art)) throw new IllegalArgumentException("Unknown action picture");
        Bitmap cached = pictureCache.get(art);
        if (cached != null) return cached;
        // The "action:" prefix is stripped from the key, so "action:rabbit_read_book" becomes
        // "forest_first100/rabbit_read_book.png".
        String assetPath = "forest_first100/" + art.substring("action:".length()) + ".png";
        try (InputStream input = LearningPackStore.openAsset(context, assetPath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so a 800x600 PNG decodes to 400x300, which
            // is a quarter of the memory.
            options.inSampleSize = 2;
            Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
            if (decoded == null) throw new IllegalStateException("Action picture could not be decoded");
            pictureCache.put(art, decoded);
            return decoded;
        } catch (IOException error) {
            throw new IllegalStateException("Action picture unavailable", error);
        }
    }

    /**
     * Missing "rounds" or "cards" arrays are skipped. An absent "art" value becomes an empty
     * string, which isSupported rejects. Decoding runs synchronously on the calling thread.
     */
    public static void preload(Context context, JSONObject rulePack) {
        org.json.JSONArray rounds = rulePack.optJSONArray("rounds");
        for (int round = 0; rounds != null && round < rounds.length(); round++) {
            org.json.JSONArray cards = rounds.optJSONObject(round).optJSONArray("cards");
            for (int card = 0; cards != null && card < cards.length(); card++) {
                String art = cards.optJSONObject(card).optString("art");
                if (isSupported(art)) loadPicture(context, art);
            }
        }
    }

    public static boolean isSupported(String art) {
        return art.equals("action:rabbit_wipe_face")
                || art.equals("action:rabbit_wipe_hands")
                || art.equals("action:rabbit_read_book");
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The smaller ratio makes the whole picture fit. For example, bounds of 300x200 with a
        // 400x400 bitmap give a scale of 0.5, which draws 200x200 starting at x=50.
        float scale = Math.min((float) bounds.width() / bitmap.getWidth(),
                (float) bounds.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        destRect.set(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f,
                bounds.exactCenterX() + width / 2f, bounds.exactCenterY() + height / 2f);
        canvas.drawBitmap(bitmap, null, destRect, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter); invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
