/*
 * Draws one of five paintings into a tray cell, with a paper card and outline that depend on the
 * cell's flags, and fills a tray row with a sixth painting shown as a non-interactive image. One
 * Paint is shared across all drawPainting calls, so each call sets its style and colour before
 * use.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravavia.zanzan.R;

public final class SketchTrayRenderer {
    public final Context context;
    /**
     * The index passed to drawPainting must be 0 to 4; the sixth painting is created separately in
     * populateTray.
     */
    public final Drawable[] paintings = new Drawable[5];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public SketchTrayRenderer(Context context) {
        this.context = context;
        for (int item = 0; item < paintings.length; ++item) {
            paintings[item] = new ResourceDrawable(context, "v240:painting:" + item);
        }
    }

    public void drawPainting(Canvas canvas, int index, int width, int height,
            boolean included, boolean focused) {
        float touch = context.getResources().getDimension(R.dimen.zz_xp_touch);
        float centerX = width / 2f;
        float centerY = height / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getColor(R.color.zz_game_paper));
        // A paper card is drawn behind the painting when the cell is included or focused. Only an
        // included cell also gets the green outline.
        if (included || focused) {
            canvas.drawRoundRect(2, 2, width - 2, height - 2,
                    touch * 0.20f, touch * 0.20f, paint);
        }
        float drawingHeight = height * 0.82f;
        // The painting is kept tall and narrow, at most 0.43 of its height in width. A 200x100
        // cell gives a painting 82px high and about 35px wide, centred in the cell.
        float drawingWidth = Math.min(width * 0.70f, drawingHeight * 0.43f);
        Drawable painting = paintings[index];
        painting.setBounds(Math.round(centerX - drawingWidth / 2f),
                Math.round(centerY - drawingHeight / 2f),
                Math.round(centerX + drawingWidth / 2f),
                Math.round(centerY + drawingHeight / 2f));
        painting.draw(canvas);
        if (included) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(touch * 0.04f);
            paint.setColor(context.getColor(R.color.zz_fg_green));
            canvas.drawRoundRect(2, 2, width - 2, height - 2,
                    touch * 0.20f, touch * 0.20f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public void populateTray(android.widget.LinearLayout tray) {
        tray.setBackgroundResource(R.drawable.zz_sort_tray);
        ImageView friend = new ImageView(context);
        friend.setImageDrawable(new ResourceDrawable(context, "v240:painting:5"));
        friend.setScaleType(ImageView.ScaleType.FIT_CENTER);
        friend.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        friend.setTag("sketch240-friend");
        // Width 0 with weight 1 lets the friend image take the row's spare width, at 1.5 times the
        // touch dimension in height.
        int height = Math.round(context.getResources().getDimension(R.dimen.zz_xp_touch) * 1.50f);
        android.widget.LinearLayout.LayoutParams parameters =
                new android.widget.LinearLayout.LayoutParams(0, height, 1f);
        tray.addView(friend, parameters);
    }
}
