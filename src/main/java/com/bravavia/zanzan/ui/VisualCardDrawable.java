/*
 * Paints one card from a JSON item's "visualData331" array. The entry at index supplies a scene
 * number for the image resource and top and bottom caption strings. Drawing happens in a fixed
 * 180×120 card space scaled to the bounds, so every position and text size below is in card units.
 * With showLabels off the image fills the card. With it on, the image shrinks to a middle band and
 * the captions are drawn above and below it.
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

import org.json.JSONObject;

// v331 visual card artwork: scene asset plus optional top and bottom labels.
public final class VisualCardDrawable extends Drawable {
    public final Drawable image;
    public final String topText;
    public final String bottomText;
    /**
     * Not set by the constructor, so it starts false. It is read on each draw.
     */
    public boolean showLabels;

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VisualCardDrawable(Context context, JSONObject item, int index) {
        JSONObject card = item.optJSONArray("visualData331").optJSONObject(index);
        image = new ResourceDrawable(context,
                "v331:scene:" + card.optInt("scene", 0));
        // Missing captions become empty strings, which draw as nothing.
        topText = card.optString("top", "");
        bottomText = card.optString("bottom", "");
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Example: bounds of 360×240 scale both axes by 2. Bounds with a different aspect ratio
        // stretch the card unevenly.
        canvas.scale(bounds.width() / 180f, bounds.height() / 120f);
        if (showLabels) {
            // The image band covers card rows 15 to 103, leaving room for the top caption baseline
            // at 12 and the bottom one at 116.
            image.setBounds(1, 15, 179, 103);
            image.draw(canvas);
            drawFittedText(canvas, topText, 12f, 10.5f);
            drawFittedText(canvas, bottomText, 116f, 8.4f);
        } else {
            image.setBounds(0, 0, 180, 120);
            image.draw(canvas);
        }
        canvas.restoreToCount(save);
    }

    // Draws centered bold text, shrunk to fit a width of 174 card units.
    public void drawFittedText(Canvas canvas, String text, float y, float starting) {
        textPaint.setColor(0xFF473622);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(starting);
        float width = textPaint.measureText(text);
        // Text is measured at the starting size and shrunk in proportion. Example: text measuring
        // 200 units at size 10.5 shrinks to 10.5·174/200 ≈ 9.1.
        if (width > 174f) textPaint.setTextSize(starting * 174f / width);
        // x = 90 is the card's horizontal center, which pairs with CENTER alignment; y is the text
        // baseline.
        canvas.drawText(text, 90f, y, textPaint);
    }
    /**
     * Alpha and colour filter reach only the image; caption text keeps its own colour and opacity.
     */
    @Override public void setAlpha(int alpha) { image.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { image.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
