/*
 * Draws one cell of a three-by-three sprite sheet, picked by an animal or object name or emoji,
 * scaled to fit inside its bounds and standing on the bottom center. indexOfSprite turns the name
 * into a cell index, SPRITE_RECTS holds each cell's corners on a 1254-unit grid, and the
 * constructor rescales that cell to the decoded bitmap's real pixel size.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class CupDrawable extends Drawable {
    /**
     * Cell corners on a 1254-by-1254 reference grid, in row order; the index order matches
     * indexOfSprite.
     */
    public static final Rect[] SPRITE_RECTS = {
            new Rect(0, 0, 420, 390), new Rect(420, 0, 835, 390), new Rect(835, 0, 1254, 390),
            new Rect(0, 390, 420, 830), new Rect(420, 390, 835, 830), new Rect(835, 390, 1254, 830),
            new Rect(0, 830, 420, 1254), new Rect(420, 830, 835, 1254),
            new Rect(835, 830, 1254, 1254)};
    public final Bitmap sheet;
    public final Rect sourceRect;
    public final boolean smallAnimal;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF destRect = new RectF();

    public CupDrawable(Context context, String animal) {
        sheet = TileDrawable.loadBitmap(context, R.drawable.zz_choice_objects_v44);
        // Precondition: animal must be a name indexOfSprite recognises, since its result indexes
        // SPRITE_RECTS directly.
        Rect source = SPRITE_RECTS[CupDrawable.indexOfSprite(animal)];
        // Maps grid units to bitmap pixels with integer math, so on a sheet decoded 627 px wide
        // the 420 edge becomes 420 * 627 / 1254 = 210.
        sourceRect = new Rect(source.left * sheet.getWidth() / 1254,
                source.top * sheet.getHeight() / 1254,
                source.right * sheet.getWidth() / 1254,
                source.bottom * sheet.getHeight() / 1254);
        smallAnimal = animal.equals("小猫") || animal.equals("小狗");
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Fit-inside scale, further shrunk by 0.56 for the two small animals: bounds 200x100 with
        // a 420x390 source give min(0.476, 0.256) = 0.256, so about 108x100.
        float scale = Math.min(bounds.width() / (float) sourceRect.width(),
                bounds.height() / (float) sourceRect.height()) * (smallAnimal ? .56f : 1f);
        float destinationWidth = sourceRect.width() * scale;
        float destinationHeight = sourceRect.height() * scale;
        // Centered horizontally with its bottom on the bounds bottom, so shrunk sprites stand on
        // the same line as full-size ones.
        destRect.set(bounds.exactCenterX() - destinationWidth / 2f, bounds.bottom - destinationHeight,
                bounds.exactCenterX() + destinationWidth / 2f, bounds.bottom);
        canvas.drawBitmap(sheet, sourceRect, destRect, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** 取精灵表九格中的序号，认不出时返回 -1 */
    public static int indexOfSprite(String animal) {
        String emoji = animal.replace("\uFE0F", "");
        return switch (emoji) {
            case "苹果", "🍎" -> 0;
            case "香蕉", "🍌" -> 1;
            case "梨", "梨子", "🍐" -> 2;
            case "猫", "大猫", "小猫", "🐈", "🐱" -> 3;
            case "狗", "大狗", "小狗", "🐕", "🐶" -> 4;
            case "鸭", "小鸭", "鸭子", "🦆" -> 5;
            case "杯子", "水杯", "☕" -> 6;
            case "鞋", "鞋子", "👟" -> 7;
            case "娃娃", "布娃娃" -> 8;
            default -> -1;
        };
    }
}
