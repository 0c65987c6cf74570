/*
 * Draws a wrapped grid of numbered slots, one per entry of the answer array the supplier returns.
 * A non-negative entry indexes the note labels and tone colors, and a negative entry marks an
 * empty slot. The supplier is read again in every pass, so the view shows whatever the array holds
 * now; refreshDescription rebuilds the spoken text and requests a redraw after a change. onMeasure
 * stores the row, column, cell height and gap fields that onDraw reads, so drawing relies on a
 * prior measure.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.bravavia.zanzan.R;

import java.util.function.Supplier;

import org.json.JSONArray;

public final class EchoBoardView extends View {
    public final Supplier<JSONArray> answersSupplier;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF cellRect = new RectF();
    public final String[] responseLabels;
    public final float density;
    public final float labelTextSize;
    /**
     * rowCount through cellGap are written only in onMeasure and read in onDraw.
     */
    public int rowCount;
    public int columnCount;
    public int cellHeight;
    public int cellGap;

    public EchoBoardView(Context context, Supplier<JSONArray> answersSupplier) {
        super(context);
        this.answersSupplier = answersSupplier;
        responseLabels = getResources().getStringArray(R.array.zz_en_notes);
        density = getResources().getDisplayMetrics().density;
        labelTextSize = getResources().getDimension(R.dimen.zz_echo_response_label);
        paint.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
        paint.setTextAlign(Paint.Align.CENTER);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setTag("en-board");
    }

    public void refreshDescription() {
        StringBuilder description = new StringBuilder();
        JSONArray answers = answersSupplier.get();
        for (int index = 0; index < answers.length(); ++index) {
            // Entries are joined with a full-width comma, and each uses its 1-based position with
            // either the empty text or its label, so an answer must be below the label count.
            if (index > 0) description.append("，");
            int answer = answers.optInt(index);
            description.append(getContext().getString(R.string.zz_echo_response_access,
                    index + 1,
                    answer < 0 ? getContext().getString(R.string.zz_echo_response_empty) : responseLabels[answer]));
        }
        setContentDescription(description);
        invalidate();
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The paint is shared with onDraw, which changes its text size, so the label size is
        // restored before measuring text.
        paint.setTextSize(labelTextSize);
        // Each slot is at least 60dp, or wide enough for a short label plus padding.
        int slotWidth = Math.max(Math.round(60f * density),
                (int) Math.ceil(paint.measureText("Sol")) + Math.round(24f * density));
        cellGap = Math.round(8f * density);
        int totalWidth = View.resolveSize(answersSupplier.get().length() * slotWidth, widthMeasureSpec);
        // Adding one gap to the width accounts for n slots needing only n-1 gaps: with 120px
        // slots, 16px gaps and 600px, (600+16)/(120+16) gives 4 per row.
        int itemsPerRow = Math.max(1, (totalWidth + cellGap) / (slotWidth + cellGap));
        rowCount = Math.max(1, (answersSupplier.get().length() + itemsPerRow - 1) / itemsPerRow);
        // Columns are recomputed from the row count to balance rows, so 5 answers at 4 per row
        // give 2 rows and 3 columns, laid out 3+2 rather than 4+1.
        columnCount = (answersSupplier.get().length() + rowCount - 1) / rowCount;
        // Leaves 52dp for the index and note plus 1.8 lines for the label.
        cellHeight = Math.round(52f * density + paint.getFontSpacing() * 1.8f);
        setMeasuredDimension(totalWidth,
                View.resolveSize(rowCount * cellHeight + (rowCount - 1) * cellGap, heightMeasureSpec));
    }

    @Override public void onDraw(Canvas canvas) {
        JSONArray answers = answersSupplier.get();
        // Slots are capped at 108dp wide; otherwise they share the width evenly after the gaps.
        float wrappedSlotWidth = Math.min(108f * density,
                (float) (getWidth() - (columnCount - 1) * cellGap) / columnCount);
        // firstMissing stops at the first negative answer, or at the array length when none is
        // empty, in which case no slot gets the green border.
        int firstMissing = 0;
        while (firstMissing < answers.length() && answers.optInt(firstMissing) >= 0) firstMissing++;
        for (int index = 0; index < answers.length(); ++index) {
            int row = index / columnCount;
            int column = index % columnCount;
            // Counts the slots in this row, which is below columnCount only on the final row; each
            // row is centred on its own width.
            int itemsInLastRow = Math.min(columnCount, answers.length() - row * columnCount);
            int answer = answers.optInt(index);
            float contentWidth = itemsInLastRow * wrappedSlotWidth + (itemsInLastRow - 1) * cellGap;
            float contentLeft = (getWidth() - contentWidth) / 2f;
            float left = contentLeft + column * (wrappedSlotWidth + cellGap);
            float top = row * (cellHeight + cellGap);
            float centerX = left + wrappedSlotWidth / 2f;
            // One density is one dp in pixels, so the card is inset 1dp at the sides and top and
            // 2dp at the bottom.
            cellRect.set(left + density, top + density, left + wrappedSlotWidth - density, top + cellHeight - 2f * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_reading_paper));
            canvas.drawRoundRect(cellRect, 12f * density, 12f * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(index == firstMissing ? density * 2f : density);
            paint.setColor(getContext().getColor(index == firstMissing ? R.color.zz_fg_green : R.color.zz_joy_edge));
            canvas.drawRoundRect(cellRect, 12f * density, 12f * density, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(labelTextSize * .7f);
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            canvas.drawText(String.valueOf(index + 1), centerX, top + 3f * density + paint.getFontSpacing(), paint);

            float noteTop = top + cellHeight * .52f;
            // The note circle sits just below the middle of the cell, with a radius of 23% of the
            // slot width but at most 15dp.
            float noteRadius = Math.min(wrappedSlotWidth * .23f, 15f * density);
            paint.setColor(getContext().getColor(answer < 0
                    ? R.color.zz_game_soil : WoodTileDrawable.toneColor(answer)));
            canvas.drawCircle(centerX, noteTop, noteRadius, paint);
            // An answered slot gets a paper-colored oval and stem over its tone circle; an empty
            // one gets a short dash over a soil-colored circle.
            if (answer >= 0) {
                paint.setColor(getContext().getColor(R.color.zz_reading_paper));
                float stem = 0.05f * noteRadius;
                canvas.drawOval(centerX - 0.5f * noteRadius, noteTop - stem,
                        centerX + 0.1f * noteRadius, noteTop + 0.45f * noteRadius, paint);
                paint.setStrokeWidth(2f * density);
                canvas.drawLine(centerX + stem, noteTop + 0.15f * noteRadius,
                        centerX + stem, noteTop - 0.55f * noteRadius, paint);
            } else {
                paint.setColor(getContext().getColor(R.color.zz_game_ink));
                paint.setStrokeWidth(2f * density);
                canvas.drawLine(centerX - 0.3f * noteRadius, noteTop,
                        centerX + 0.3f * noteRadius, noteTop, paint);
            }

            paint.setTextSize(labelTextSize);
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            // The label sits 10dp above the cell bottom, with a dash for an empty slot.
            canvas.drawText(answer < 0 ? "—" : responseLabels[answer],
                    centerX, top + cellHeight - 10f * density, paint);
        }
    }

}
