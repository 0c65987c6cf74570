/*
 * Draws one slice of a shared design atlas so that it fills the view, and sizes the view's height
 * from its width using that slice's proportions. Positions are worked out in a 992×1586 reference
 * grid and scaled to the real bitmap size. An itemIndex of -1 selects the 992×744 top panel, 0 to
 * 7 select 496×195 cards in two columns starting at y 744, and 8 selects a 62-tall strip at y
 * 1524. The index comes from setArtName or from a "footer" tag. setHighlighted adds a rounded
 * outline around a card.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

import java.lang.ref.WeakReference;

/**
 * Design Forest mockups sampled from the shared design atlas.
 */
public final class ZzForestDesignArt extends View {

    /**
     * Shared by every instance so the atlas is decoded only once; the weak reference lets it be
     * collected once no view's atlas field still holds it.
     */
    public static WeakReference<Bitmap> sharedAtlas = new WeakReference<>(null);

    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Bitmap atlas;
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    public int itemIndex = -1;
    public boolean highlighted;

    public ZzForestDesignArt(Context context, AttributeSet attrs) {
        super(context, attrs);
        Bitmap cached = sharedAtlas.get();
        if (cached == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps the decoded bitmap at its pixel size rather than density-scaled; onDraw maps
            // reference coordinates proportionally, so any size works.
            options.inScaled = false;
            cached = BitmapFactory.decodeResource(getResources(),
                    R.drawable.zz_forest_design_atlas, options);
            sharedAtlas = new WeakReference<>(cached);
        }
        atlas = cached;
        // The View constructor has already read android:tag from the XML attributes, so a "footer"
        // tag can select the strip here.
        if ("footer".equals(getTag())) {
            itemIndex = 8;
        }
    }

    public void setArtName(String artName) {
        // Unknown names resolve to index 0, so this call always selects a card and never the top
        // panel or the strip; the slice's height changes, hence requestLayout.
        itemIndex = ZzForestLobbyArt.indexOfElement(artName);
        requestLayout();
        invalidate();
    }

    public final float getAspectRatio() {
        // Each ratio is the slice's height divided by its width in the reference grid.
        if (itemIndex < 0) return 744f / 992f;
        if (itemIndex == 8) return 62f / 992f;
        return 195f / 496f;
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sampleX = 0;
        int sampleY = 0;
        int sampleWidth = 992;
        int sampleHeight = 744;
        // Example: itemIndex 3 gives sampleX 3 % 2 × 496 = 496 and sampleY 744 + 1 × 195 = 939, so
        // the slice is (496, 939) to (992, 1134).
        if (itemIndex >= 0 && itemIndex != 8) {
            sampleX = itemIndex % 2 * 496;
            sampleWidth = 496;
            sampleHeight = 195;
        }
        if (itemIndex >= 0) {
            sampleY = itemIndex == 8 ? 1524 : 744 + itemIndex / 2 * 195;
        }
        if (itemIndex == 8) {
            sampleHeight = 62;
        }

        // Reference coordinates are scaled to the bitmap's real size; the bottom is clamped so
        // rounding cannot reach past the last pixel row (the strip ends exactly at 1586).
        srcRect.set(
                Math.round(atlas.getWidth() * sampleX / 992f),
                Math.round(atlas.getHeight() * sampleY / 1586f),
                Math.round(atlas.getWidth() * (sampleX + sampleWidth) / 992f),
                Math.min(atlas.getHeight(),
                        Math.round(atlas.getHeight() * (sampleY + sampleHeight) / 1586f)));
        dstRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(atlas, srcRect, dstRect, paint);
        // The outline is only drawn for cards; it is laid out in 496×195 card units, inset 32 for
        // even columns and 7 for odd ones, and 460 wide.
        if (highlighted && itemIndex >= 0 && itemIndex < 8) {
            float scale = getWidth() / 496f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setColor(getResources().getColor(R.color.zz_fd_recent, null));
            float left = itemIndex % 2 == 0 ? 32f : 7f;
            dstRect.set(left * scale, 5f * getHeight() / 195f,
                    (left + 460f) * scale, 189f * getHeight() / 195f);
            canvas.drawRoundRect(dstRect, 31f * scale, 31f * scale, paint);
            // The paint is shared with the bitmap draw, so its style is set back to FILL after
            // stroking.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the width times the slice ratio, e.g. width 992 with the top panel gives
        // 744; the width is taken as given, whatever the spec mode.
        int height = Math.round(width * getAspectRatio());
        setMeasuredDimension(width,
                resolveSize(height, heightMeasureSpec));
    }
}
