package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

// Wood-gradient rounded card; `highlighted` fills the inner panel green.
public final class RoundedCardDrawable extends Drawable {
    public final Context context; public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final boolean pill, highlighted;
    public RoundedCardDrawable(Context context, boolean pill, boolean highlighted) {
        this.context = context; this.pill = pill; this.highlighted = highlighted;
    }
    @Override public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        int alpha = paint.getAlpha();
        float density = context.getResources().getDisplayMetrics().density;
        // Pill mode rounds the corners to half the shorter side, so 200x60 bounds give radius 30;
        // otherwise the corners are a fixed 22dp.
        float radius = pill ? Math.min(bounds.width(), bounds.height()) / 2f : 22f * density;
        float stroke = 3f * density;
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, context.getColor(R.color.zz_forest_wood_light), context.getColor(R.color.zz_forest_wood_dark), Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(bounds, radius, radius, paint); paint.setShader(null);
        bounds.inset(stroke, stroke);
        paint.setColor(context.getColor(highlighted ? R.color.zz_quest_green : R.color.zz_quest_paper));
        // setColor overwrites the paint's alpha, so the colour's own alpha is scaled by the saved
        // drawable alpha: an opaque colour with saved alpha 128 gives 255*128/255 = 128.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRoundRect(bounds, radius - stroke, radius - stroke, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); paint.setColor(context.getColor(R.color.zz_quest_edge));
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        // Each radius shrinks by the total inset so the nested corners stay concentric.
        bounds.inset(2f * density, 2f * density); canvas.drawRoundRect(bounds, radius - stroke - 2f * density, radius - stroke - 2f * density, paint); paint.setStyle(Paint.Style.FILL);
        // Restores the alpha captured at the start, which the next gradient fill and the next
        // alpha scaling read.
        paint.setAlpha(alpha);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
