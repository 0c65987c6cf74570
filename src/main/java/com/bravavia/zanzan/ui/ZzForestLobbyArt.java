/*
 * Draws one region of a shared lobby atlas, scaled to fit and centred in the view with its
 * proportions kept. Regions are given in a 1024×1536 reference space and scaled to the real
 * bitmap. The view's tag picks a fixed control (title, back, sound or continue); any other tag
 * shows the panel for the selected element. In night mode a color filter darkens the art. The
 * static helpers give element lookup, which ZzForestDesignArt also uses, and press-scale feedback
 * for any view.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.bravavia.zanzan.R;

import java.lang.ref.WeakReference;

/**
 * Design Forest bitmap UI: element-specific panel and top controls drawn from the lobby atlas.
 */
public final class ZzForestLobbyArt extends View {

    /**
     * Array order fixes each element's index; in both atlases index % 2 picks the column and index
     * / 2 picks the row.
     */
    public static final String[] elementNames = {
            "linguistic", "logical", "spatial", "bodily",
            "musical", "interpersonal", "intrapersonal", "naturalistic"
    };

    /**
     * Shared by every instance so the atlas is decoded once; each view's atlas field keeps it
     * alive while that view exists.
     */
    public static WeakReference<Bitmap> sharedAtlas = new WeakReference<>(null);

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Bitmap atlas;
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    public int selectedIndex;
    public boolean nightMode;

    public ZzForestLobbyArt(Context context, AttributeSet attrs) {
        super(context, attrs);
        Bitmap cached = sharedAtlas.get();
        if (cached == null) {
            cached = BitmapFactory.decodeResource(getResources(), R.drawable.zz_forest_lobby_atlas);
            sharedAtlas = new WeakReference<>(cached);
        }
        atlas = cached;
        // The night-mode check happens once, here, and sets both the filter and the stroke colour
        // used for the sound icon.
        nightMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (nightMode) {
            paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    0.78f, 0, 0, 0, 0,
                    0, 0.80f, 0, 0, 0,
                    0, 0, 0.84f, 0, 0,
                    0, 0, 0, 1, 0
            }));
        }
    }

    /** Scales the view down slightly while it is pressed. */
    public static void attachPressFeedback(View view) {
        // This replaces any touch listener already on the view; it returns false so the event is
        // not consumed and normal click handling still runs.
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
                    break;
            }
            return false;
        });
    }

    public static int indexOfElement(String elementName) {
        for (int index = 0; index < elementNames.length; index++)
            if (elementNames[index].equals(elementName)) return index;
        // Names that match nothing, including null, fall back to 0, the first element.
        return 0;
    }

    /**
     * A fresh rect in reference coordinates on each call; onDraw and onMeasure both read it, so
     * they agree on the region.
     */
    public final Rect getSourceRect() {
        Object tag = getTag();
        if ("title".equals(tag)) return new Rect(329, 0, 701, 111);
        if ("back".equals(tag)) return new Rect(45, 24, 151, 123);
        if ("sound".equals(tag)) return new Rect(877, 24, 986, 123);
        if ("continue".equals(tag)) return new Rect(294, 1312, 730, 1470);
        // Example: selectedIndex 5 gives left 520 and row 2, so the panel is (520, 724) to (981,
        // 1003).
        int left = selectedIndex % 2 == 0 ? 44 : 520;
        int[] tops = {145, 441, 724, 1008};
        int[] bottoms = {438, 721, 1003, 1299};
        return new Rect(left, tops[selectedIndex / 2], left + 461, bottoms[selectedIndex / 2]);
    }

    public void setElementName(String elementName) {
        selectedIndex = indexOfElement(elementName);
        // Panel rows differ in height (293, 280, 279, 291), so the measured height can change
        // along with the selection.
        requestLayout();
        invalidate();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // A clickable instance is reported to accessibility services as a button.
        return isClickable() ? Button.class.getName() : super.getAccessibilityClassName();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect source = getSourceRect();
        srcRect.set(
                Math.round(source.left * atlas.getWidth() / 1024f),
                Math.round(source.top * atlas.getHeight() / 1536f),
                Math.round(source.right * atlas.getWidth() / 1024f),
                Math.round(source.bottom * atlas.getHeight() / 1536f));

        // Fit-centre scaling: a 200×200 view showing the 106×99 back icon scales by min(1.887,
        // 2.020) ≈ 1.887, giving about 200×187, which is inset about 6.6 from the top and bottom.
        float scale = Math.min((float) getWidth() / source.width(),
                (float) getHeight() / source.height());
        float drawW = source.width() * scale;
        float drawH = source.height() * scale;
        dstRect.set((getWidth() - drawW) / 2f, (getHeight() - drawH) / 2f,
                (getWidth() + drawW) / 2f, (getHeight() + drawH) / 2f);
        canvas.drawBitmap(atlas, srcRect, dstRect, paint);
        // Strike through the speaker icon while sound effects are off.
        if ("sound".equals(getTag()) && !AttachTracker.isEffectsEnabled(getContext())) {
            // The stroke colour follows night mode; the line runs from the bottom-left to the
            // top-right quarter points and is 6.5% of the view width thick.
            strokePaint.setColor(nightMode ? 0xFFF2DEC0 : 0xFF754326);
            strokePaint.setStrokeWidth(getWidth() * 0.065f);
            strokePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            canvas.drawLine(getWidth() * 0.25f, getHeight() * 0.75f,
                    getWidth() * 0.75f, getHeight() * 0.25f, strokePaint);
        }
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Rect source = getSourceRect();
        // Height follows the width times the region's aspect; the title region (372×111) at width
        // 372 yields 111.
        int height = Math.round(width * source.height() / (float) source.width());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
