/*
 * Maps progress to one of six chest images in rising tiers and decodes them downsampled, keeping
 * each bitmap in a process-wide cache keyed by resource id; every method that touches the cache
 * holds the class lock.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

/** Shared chest assets, progress mapping, and icon decoding. */
public final class ChestResources {
    public static final int[] CHEST_DRAWABLES = {
            R.drawable.zz_mi_chest_wood, R.drawable.zz_mi_chest_copper, R.drawable.zz_mi_chest_silver,
            R.drawable.zz_mi_chest_gold, R.drawable.zz_mi_chest_crystal, R.drawable.zz_mi_chest_royal};

    /**
     * Never evicted; only used inside the synchronized methods.
     */
    public static final Map<Integer, Bitmap> BITMAP_CACHE = new HashMap<>();

    /**
     * With max 10: value 0 gives 0, value 1 gives 1, value 5 gives 1 + 16 / 8 = 3, value 8 gives 1
     * + 28 / 8 = 4, and 9 or more gives the top tier 5.
     */
    public static int chestDrawableForProgress(int value, int max) {
        int level;
        if (max <= 1 || value <= 0) {
            level = 0;
        } else if (value >= max - 1) {
            level = 5;
        } else {
            level = 1 + ((value - 1) * 4) / Math.max(1, max - 2);
        }
        return CHEST_DRAWABLES[Math.min(CHEST_DRAWABLES.length - 1, level)];
    }

    public static synchronized Drawable chestDrawable(Context context, int resource) {
        return new BitmapDrawable(context.getResources(), decodeChestBitmap(context, resource));
    }

    public static synchronized Bitmap decodeChestBitmap(Context context, int resource) {
        Bitmap bitmap = BITMAP_CACHE.get(resource);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resource, bounds);
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longest decoded side is under 1024: a 2000-pixel side
        // gives 2000 / 2 = 1000, so size 2, then 2000 / 4 = 500 stops.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (bounds.inSampleSize * 2) >= 512) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        // Turns off density scaling, so the size depends only on sampling.
        bounds.inScaled = false;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resource, bounds);
        BITMAP_CACHE.put(resource, bitmap);
        return bitmap;
    }

    public static synchronized void preloadChestBitmaps(Context context) {
        for (int resource : CHEST_DRAWABLES) {
            decodeChestBitmap(context, resource);
        }
    }

    /**
     * Unknown names fall back to the naturalistic icon; a null value throws from the string
     * switch.
     */
    public static int worldIconForIntelligence(String value) {
        switch (value) {
            case "linguistic":
                return R.drawable.zz_mi_world_linguistic;
            case "logical":
                return R.drawable.zz_mi_world_logical;
            case "musical":
                return R.drawable.zz_mi_world_musical;
            case "spatial":
                return R.drawable.zz_mi_world_spatial;
            case "bodily":
                return R.drawable.zz_mi_world_bodily;
            case "interpersonal":
                return R.drawable.zz_mi_world_interpersonal;
            case "intrapersonal":
                return R.drawable.zz_mi_world_intrapersonal;
            default:
                return R.drawable.zz_mi_world_naturalistic;
        }
    }
}
