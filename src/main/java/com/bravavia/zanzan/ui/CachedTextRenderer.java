/*
 * Draws centered, wrapped text through StaticLayouts kept in a small list cache, so repeated draws
 * of the same string at the same width and font settings reuse one layout. getCachedLayout is the
 * only way into the cache; drawText, drawTextWithBackground and measureHeight all go through it,
 * so measuring a string and then drawing it builds the layout once. drawTextWithBackground sizes a
 * rounded card from the layout's real line extents and then draws the text over it. The cache
 * list, background paint and bounds rect are mutable fields reused on every call.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

public final class CachedTextRenderer {
    /**
     * One built layout together with its cache key: the text, the integer width and a private copy
     * of the paint.
     */
    public static final class CachedLayout {
        public final String text;
        public final int width;
        public final TextPaint textPaint;
        public final StaticLayout layout;

        public CachedLayout(String text, int width, Paint source) {
            this.text = text;
            this.width = width;
            // Copies the caller's paint so later changes to that Paint do not alter this layout;
            // the copy is forced to left alignment and fill because centering comes from the
            // layout alignment.
            this.textPaint = new TextPaint(source);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setStyle(Paint.Style.FILL);
            this.layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build();
        }
    }

    public final ArrayList<CachedLayout> entries = new ArrayList<>();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public void drawText(Canvas canvas, String text, Paint source, float left, float top, float maxWidth) {
        CachedLayout entry = getCachedLayout(text, maxWidth, source);
        // Color is not part of the cache key, so it is copied onto the cached paint on every draw
        // and a hit still uses the caller's current color.
        entry.textPaint.setColor(source.getColor());
        // StaticLayout draws at the origin, so the shift happens in a saved canvas state that
        // restoreToCount undoes.
        int save = canvas.save();
        canvas.translate(left, top);
        entry.layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    public void drawTextWithBackground(
        Canvas canvas,
        String text,
        Paint source,
        float left,
        float top,
        float maxWidth,
        Context context) {
        CachedLayout entry = getCachedLayout(text, maxWidth, source);
        // Starts at the full width and at zero so the loop narrows to the outermost line edges;
        // centered lines spanning 20..80 and 10..90 give 10..90.
        float minX = maxWidth;
        float maxX = 0f;
        for (int i = 0; i < entry.layout.getLineCount(); i++) {
            minX = Math.min(minX, entry.layout.getLineLeft(i));
            maxX = Math.max(maxX, entry.layout.getLineRight(i));
        }
        // One dimension pads all four sides and, doubled, gives the corner radius.
        float pad = context.getResources().getDimension(R.dimen.zz_reading_vertical);
        bounds.set(
            left + minX - pad, top - pad, left + maxX + pad,
            top + entry.layout.getHeight() + pad);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getColor(R.color.zz_reading_paper));
        float radius = pad * 2f;
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width equals the display density, so the border is one dp thick.
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        paint.setColor(context.getColor(R.color.zz_reading_edge));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        // Text comes last so it sits above the fill and border; this call hits the layout cached
        // just above.
        drawText(canvas, text, source, left, top, maxWidth);
    }

    /**
     * Linear search over at most 12 entries; a hit needs equal width and text, equal text size and
     * scale X, and the same Typeface instance, while other paint settings are not compared.
     */
    public final CachedLayout getCachedLayout(String text, float maxWidth, Paint source) {
        // Truncates the width and floors it at 1, so zero or negative widths still build a layout;
        // 120.9 becomes 120.
        int width = Math.max(1, (int) maxWidth);
        for (CachedLayout entry : entries) {
            if (entry.width == width
                && entry.text.equals(text)
                && entry.textPaint.getTextSize() == source.getTextSize()
                && entry.textPaint.getTypeface() == source.getTypeface()
                && entry.textPaint.getTextScaleX() == source.getTextScaleX()) {
                return entry;
            }
        }
        CachedLayout entry = new CachedLayout(text, width, source);
        // When full, drops the oldest inserted entry; hits never reorder the list, so this is not
        // least-recently-used eviction.
        if (entries.size() == 12) entries.remove(0);
        entries.add(entry);
        return entry;
    }

    /**
     * Height of the wrapped text at this width; the layout stays cached for a later draw of the
     * same text.
     */
    public int measureHeight(String text, float maxWidth, Paint source) {
        return getCachedLayout(text, maxWidth, source).layout.getHeight();
    }
}
