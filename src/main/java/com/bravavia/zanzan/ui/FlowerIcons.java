/*
 * Loads nine resource drawables for each instance (six petal images, a hub, a badge and a ribbon)
 * and paints them onto a caller's canvas at pixel positions. drawFlower builds a whole flower from
 * one petal drawable. It bounds the petal so it sits above the center, rotates the canvas about
 * the center once per petal, and then stamps the hub on top. drawRibbon bounds its drawable to a
 * box around a center point, drawBadge bounds its drawable to a square from a top-left corner, and
 * each then draws it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws v232 garden flowers from rotated petals around a center, plus badge
 * and ribbon art. Flower value 0-5 maps to 5-10 petals.
 */
public final class FlowerIcons {
    private static final float PETAL_WIDTH = 0.46f;
    private static final float HUB_SIZE = 0.14f;
    private static final float PETAL_TOP = 0.025f;
    /**
     * Throws for any value outside 0..5. As a result, drawFlower returns quietly for negative
     * values but throws for values above 5.
     */
    public static int getPetalCount(int value) {
        if (value < 0 || value > 5) {
            throw new IllegalArgumentException("Flower value");
        }
        return value + 5;
    }

    /**
     * Indexed by flower value, so the six slots match the 0..5 range that getPetalCount accepts.
     */
    public final Drawable[] flowerDrawables = new Drawable[6];
    public final Drawable centerDrawable;
    public final Drawable badgeDrawable;
    public final Drawable ribbonDrawable;

    public FlowerIcons(Context context) {
        for (int i = 0; i < flowerDrawables.length; i++) {
            flowerDrawables[i] = new ResourceDrawable(context, "v232:garden:" + i);
        }
        centerDrawable = new ResourceDrawable(context, "v232:garden:6");
        badgeDrawable = new ResourceDrawable(context, "v232:garden:7");
        ribbonDrawable = new ResourceDrawable(context, "v232:garden:8");
    }

    public void drawFlower(Canvas canvas, int value, float centerX, float centerY, float size) {
        if (value < 0) {
            return;
        }
        int petals = getPetalCount(value);
        float width = size * PETAL_WIDTH;
        // Half the base width of a petal. sin(π/petals) scales the petal length to half the chord
        // between neighbouring petal tips, and 0.86 narrows it further. Example: value 0 gives 5
        // petals, and size 100 gives width 46, so halfWidth = sin(36°)·46·0.86 ≈ 23.3.
        float halfWidth = (float) Math.sin(Math.PI / petals) * width * 0.86f;
        Drawable drawable = flowerDrawables[value];
        // The petal box runs from one petal length above the center to PETAL_TOP·size below it, so
        // each rotation about the center points the petal outward.
        drawable.setBounds(Math.round(centerX - halfWidth), Math.round(centerY - width),
                Math.round(halfWidth + centerX), Math.round(size * PETAL_TOP + centerY));
        for (int i = 0; i < petals; i++) {
            // Each rotation is undone with restoreToCount, so the angles don't add up from petal
            // to petal and the hub and any later drawing are not rotated.
            int save = canvas.save();
            canvas.rotate(360f * i / petals, centerX, centerY);
            drawable.draw(canvas);
            canvas.restoreToCount(save);
        }
        float hub = size * HUB_SIZE;
        centerDrawable.setBounds(Math.round(centerX - hub), Math.round(centerY - hub),
                Math.round(centerX + hub), Math.round(centerY + hub));
        centerDrawable.draw(canvas);
    }

    public void drawRibbon(Canvas canvas, float centerX, float centerY, float width, float height) {
        ribbonDrawable.setBounds(Math.round(centerX - width / 2f), Math.round(centerY - height / 2f),
                Math.round(centerX + width / 2f), Math.round(centerY + height / 2f));
        ribbonDrawable.draw(canvas);
    }

    public void drawBadge(Canvas canvas, float left, float top, float size) {
        badgeDrawable.setBounds(Math.round(left), Math.round(top),
                Math.round(left + size), Math.round(top + size));
        badgeDrawable.draw(canvas);
    }
}
