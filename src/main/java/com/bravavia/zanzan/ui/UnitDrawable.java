/*
 * Draws a supply icon taken from one of three equal columns of a shared sheet, with a count number
 * printed over it. The stage name chooses the column and also the height at which the number sits.
 * The first column also gets a paper-coloured disc behind the number. The drawable's alpha is kept
 * in the paint and combined with each colour's own alpha while drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class UnitDrawable extends Drawable {
    public final Bitmap sheet;
    public final int stage;
    public final int count;
    public final int textColor;
    public final int circleColor;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();

    public UnitDrawable(Context context, String stageName, int count) {
        sheet = TileDrawable.loadBitmap(context, R.drawable.zz_social_supplies_v32);
        // Any name other than the two listed maps to the third column.
        this.stage = "材料份".equals(stageName) ? 0 : "参与时段".equals(stageName) ? 1 : 2;
        this.count = count;
        textColor = context.getColor(R.color.zz_game_ink);
        circleColor = context.getColor(R.color.zz_reading_paper);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int cellWidth = sheet.getWidth() / 3;
        srcRect.set(stage * cellWidth, 0, (stage + 1) * cellWidth, sheet.getHeight());
        // The icon is drawn as the largest centred square that fits the bounds.
        float size = Math.min(bounds.width(), bounds.height());
        dstRect.set(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2,
                bounds.exactCenterX() + size / 2, bounds.exactCenterY() + size / 2);
        canvas.drawBitmap(sheet, srcRect, dstRect, paint);
        float numberCenterX = dstRect.centerX();
        // The number's vertical position is a fraction of the square that depends on the column:
        // 78%, 66% or 74%.
        float numberCenterY = dstRect.top + size * (stage == 0 ? 0.78f : stage == 1 ? 0.66f : 0.74f);
        int alpha = paint.getAlpha();
        paint.setStyle(Paint.Style.FILL);
        if (stage == 0) {
            paint.setColor(circleColor);
            // The colour's alpha is scaled by the drawable's alpha. An opaque colour at drawable
            // alpha 128 gives 255 × 128 / 255 = 128.
            paint.setAlpha(Color.alpha(circleColor) * alpha / 255);
            canvas.drawCircle(numberCenterX, numberCenterY, size * 0.11f, paint);
        }
        paint.setColor(textColor);
        paint.setAlpha(Color.alpha(textColor) * alpha / 255);
        paint.setTextSize(size * 0.15f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Moving the baseline by half of ascent plus descent centres the glyphs vertically on
        // numberCenterY.
        canvas.drawText(Integer.toString(count), numberCenterX, numberCenterY - (paint.ascent() + paint.descent()) / 2, paint);
        // The drawable's alpha is restored so later draws and setAlpha calls start from it instead
        // of from the text colour's alpha.
        paint.setAlpha(alpha);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
