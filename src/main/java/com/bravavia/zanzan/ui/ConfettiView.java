package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Still confetti drawn in the answer frame of a demo choice, in the colours of its palette. */
public final class ConfettiView extends View {
    private static final int[][] PALETTES = {
            {0xFFE5A23A, 0xFF6FB36B, 0xFF5B9BD5, 0xFFE07A7A},
            {0xFFF2C14E, 0xFFF78154, 0xFF4D9078, 0xFFB4436C},
            {0xFF8AC926, 0xFF1982C4, 0xFFFFCA3A, 0xFF6A4C93}};
    private final int[] colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ConfettiView(Context context, int[] colors) {
        super(context);
        this.colors = colors;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** The palette of a demo, chosen by its id; none for a demo without id. */
    public static int[] paletteFor(String id) {
        if (id == null || id.isEmpty()) return null;
        return PALETTES[Math.floorMod(id.hashCode(), PALETTES.length)];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density, cx = getWidth() / 2f, cy = getHeight() / 2f;
        float reach = Math.min(getWidth(), getHeight()) * .45f;
        for (int i = 0; i < 16; i++) {
            // Each piece turns about 137.5 degrees from the one before, so they scatter evenly.
            double angle = i * 2.39996;
            float r = reach * (float) Math.sqrt((i + 1) / 16f), x = cx + (float) Math.cos(angle) * r, y = cy + (float) Math.sin(angle) * r;
            paint.setColor(colors[i % colors.length]);
            canvas.save();
            canvas.rotate(i * 33f, x, y);
            canvas.drawRoundRect(x - 3 * density, y - 6 * density, x + 3 * density, y + 6 * density, 2 * density, 2 * density, paint);
            canvas.restore();
        }
    }
}
