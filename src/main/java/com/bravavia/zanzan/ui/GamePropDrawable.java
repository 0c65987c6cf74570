/*
 * Draws a single game prop cropped from a sprite sheet that is decoded once per process and shared
 * through a static field. A prop key resolves to an index into spriteRects. An unknown key
 * resolves to -1, and such a drawable draws nothing. At draw time the reference rectangle is
 * scaled to the decoded sheet's actual size and then fitted and centered in the bounds.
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

import com.bravavia.zanzan.R;

public final class GamePropDrawable extends Drawable {

    // Sprite bounds in the sheet's 1402x1122 reference layout.
    public static final Rect[] spriteRects = {
            new Rect(30, 84, 273, 278),    // puzzle
            new Rect(292, 81, 585, 275),   // book
            new Rect(597, 66, 820, 287),   // ball
            new Rect(874, 70, 1100, 293),  // blocks
            new Rect(1135, 43, 1376, 293), // basket
            new Rect(26, 333, 275, 552),   // train
            new Rect(297, 313, 560, 557),  // house
            new Rect(566, 361, 870, 547),  // bridge
            new Rect(884, 300, 1103, 560), // boat
            new Rect(1126, 315, 1378, 560), // umbrella
            new Rect(17, 561, 284, 822),   // kite
            new Rect(296, 608, 579, 798),  // hat
            new Rect(595, 559, 802, 819),  // lamp
            new Rect(865, 587, 1102, 811), // cloth
            new Rect(1137, 569, 1377, 825),// box
            new Rect(53, 816, 247, 1088),  // plant
            new Rect(279, 845, 575, 1078), // paint
            new Rect(595, 845, 847, 1057), // music
            new Rect(880, 817, 1111, 1080),// flag
            new Rect(1129, 857, 1391, 1066)// mail
    };

    /**
     * Volatile so that a bitmap assigned inside loadSheet is seen by other threads checking it in
     * draw. It stays null until the first successful load and is never released here.
     */
    public static volatile Bitmap sheet;
    public final Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect src = new Rect();
    public final RectF dstRect = new RectF();
    public final int propIndex;

    public GamePropDrawable(Context context, String propKey) {
        // Keeps the application context rather than the caller's context, so the drawable does not
        // hold on to it.
        this.context = context.getApplicationContext();
        propIndex = propIndexFor(propKey);
    }

    /**
     * Several keys map to the same index; for example, "block" and "blocks" both give 3, and some
     * cases have non-English aliases. Any other key gives -1. A null key throws
     * NullPointerException from the String switch.
     */
    public static int propIndexFor(String propKey) {
        int resolvedIndex;
        switch(propKey){case"puzzle":resolvedIndex=0;break;case"book":resolvedIndex=1;break;case"ball":case"球":resolvedIndex=2;break;case"block":case"blocks":case"积木":resolvedIndex=3;break;case"basket":case"篮子":resolvedIndex=4;break;case"train":resolvedIndex=5;break;case"house":resolvedIndex=6;break;case"bridge":resolvedIndex=7;break;case"boat":resolvedIndex=8;break;case"umbrella":resolvedIndex=9;break;case"kite":resolvedIndex=10;break;case"hat":case"帽子":resolvedIndex=11;break;case"lamp":resolvedIndex=12;break;case"cloth":resolvedIndex=13;break;case"box":case"盒子":resolvedIndex=14;break;case"plant":resolvedIndex=15;break;case"paint":resolvedIndex=16;break;case"music":resolvedIndex=17;break;case"flag":resolvedIndex=18;break;case"mail":resolvedIndex=19;break;default:resolvedIndex=-1;}
        return resolvedIndex;
    }

    /**
     * The null check inside the synchronized method means concurrent first draws decode the sheet
     * only once.
     */
    public static synchronized void loadSheet(Context context) {
        if (sheet == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Disabling density scaling keeps the bitmap at the file's pixel size. Any remaining
            // size difference is handled by the proportional mapping in draw.
            options.inScaled = false;
            sheet = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.zz_game_props_v8, options);
        }
    }

    @Override public void draw(Canvas canvas) {
        if (propIndex < 0) return;
        if (sheet == null) loadSheet(context);
        // The decoder returns null when decoding fails, and in that case nothing is drawn.
        if (sheet == null) return;
        Rect source = spriteRects[propIndex];
        // Multiplying before dividing keeps integer precision. For example, with a 701x561 sheet
        // the book rect 292,81,585,275 maps to 146,40,292,137.
        src.set(source.left * sheet.getWidth() / 1402, source.top * sheet.getHeight() / 1122,
                source.right * sheet.getWidth() / 1402, source.bottom * sheet.getHeight() / 1122);
        Rect bounds = getBounds();
        // The minimum ratio fits the whole sprite. For example, a 293x194 crop in 100x100 bounds
        // scales by about 0.341 to roughly 100x66, centered vertically.
        float scale = Math.min((float) bounds.width() / src.width(),
                (float) bounds.height() / src.height());
        float width = src.width() * scale;
        float height = src.height() * scale;
        dstRect.set(bounds.centerX() - width / 2f, bounds.centerY() - height / 2f,
                bounds.centerX() + width / 2f, bounds.centerY() + height / 2f);
        canvas.drawBitmap(sheet, src, dstRect, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
