/*
 * Draws a sorting bin with a support ellipse at the bottom, an optional basket, an optional
 * selected-card badge at the upper left, and either the item icons or a green plus sign when there
 * are none. setItems and setSelectedItem rebuild the child drawables from names and invalidate, so
 * the next draw shows them. useImages is fixed at construction and picks card images with a basket
 * or habitat icons without one; it also changes item sizes and row height.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.List;

public final class BinTarget extends Drawable {
    public final Context context;
    /**
     * true selects CardDrawable items plus the basket. false selects HabitatDrawable icons with no
     * basket.
     */
    public final boolean useImages;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final ArrayList<Drawable> itemDrawables = new ArrayList<>();
    public final GamePropDrawable basketDrawable;
    /**
     * Badge card for the selected image; null skips the badge entirely.
     */
    public Drawable selectedIcon;

    public BinTarget(Context context, boolean useImages) {
        this.context = context;
        this.useImages = useImages;
        basketDrawable = new GamePropDrawable(context, "basket");
    }

    /**
     * Replaces every item drawable in list order; an empty list makes draw show the plus sign
     * instead of items.
     */
    public void setItems(List<String> names) {
        itemDrawables.clear();
        for (String name : names) {
            itemDrawables.add(useImages ? new CardDrawable(context, name) : HabitatDrawable.create(context, name));
        }
        invalidateSelf();
    }

    public void setSelectedItem(String image) {
        // Both null and empty names clear the badge rather than building a card.
        selectedIcon = image == null || image.isEmpty() ? null : new CardDrawable(context, image);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        float centerX = bounds.exactCenterX();
        float top = bounds.top;
        paint.setColor(context.getColor(R.color.zz_bm_support));
        canvas.drawOval(centerX - width * .43f, top + height * .76f,
                centerX + width * .43f, top + height * .98f, paint);
        if (useImages) {
            basketDrawable.setBounds((int)(centerX - width * .43f), (int)(top + height * .22f), (int)(centerX + width * .43f), (int)(top + height));
            basketDrawable.draw(canvas);
        }
        if (selectedIcon != null) {
            // The badge is centered at 25% of the width and 27% of the height, and its backing
            // circle has radius .58 of the badge size against the card's half size, so a rim shows
            // around it.
            float markSize = width * .46f;
            float markX = bounds.left + width * .25f;
            float markY = top + height * .27f;
            paint.setColor(context.getColor(R.color.zz_bm_support));
            canvas.drawCircle(markX, markY, markSize * .58f, paint);
            selectedIcon.setBounds((int)(markX - markSize / 2f), (int)(markY - markSize / 2f),
                    (int)(markX + markSize / 2f), (int)(markY + markSize / 2f));
            selectedIcon.draw(canvas);
        }
        // With no items, a plus sign is drawn near the center in the accent color and the item
        // layout is skipped.
        if (itemDrawables.isEmpty()) {
            paint.setColor(context.getColor(R.color.zz_guided_green));
            paint.setStrokeWidth(Math.max(2f, width * .025f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(centerX - width * .08f, top + height * .58f, centerX + width * .08f, top + height * .58f, paint);
            canvas.drawLine(centerX, top + height * .46f, centerX, top + height * .70f, paint);
            return;
        }
        int count = itemDrawables.size();
        // Size is capped by height and by the width shared among up to three columns plus margin:
        // for 5 image items in 330 by 200 bounds it is min(116, 100) = 100.
        float itemSize = Math.min(useImages ? height * .58f : height * .85f,
                width / (Math.min(3, count) + .3f));
        for (int i = 0; i < count; i++) {
            // Items fill rows of three and each row centers its own count, so for 5 items row 0
            // uses offsets -1, 0, 1 and row 1 uses -0.5, 0.5, in steps of 0.8 item size; each row
            // is lowered only 0.4 size, so rows overlap.
            int row = i / 3, column = i % 3;
            int rowCount = Math.min(3, count - row * 3);
            float columnCenterX = centerX + (column - (rowCount - 1) / 2f) * itemSize * .80f;
            float centerY = top + height * (useImages ? .34f : .45f) + row * itemSize * .40f;
            Drawable item = itemDrawables.get(i);
            item.setBounds((int)(columnCenterX - itemSize / 2f), (int)(centerY - itemSize / 2f),
                    (int)(columnCenterX + itemSize / 2f), (int)(centerY + itemSize / 2f));
            item.draw(canvas);
        }
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
