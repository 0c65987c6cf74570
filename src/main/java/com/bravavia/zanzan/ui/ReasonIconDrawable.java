package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

/**
 * Answer cards of the measurement lessons (visualMeasurement343), drawn with wood pieces on a ruler.
 * Icons: 0 the segment got longer, 1 the length stayed; then two per error row: 2 whole-number
 * digit, 3 first decimal digit (of label), 4 zero mark not aligned, 5 piece got shorter, 6 unit
 * changed, 7 scale read at a slant, 8 still a difference, 9 exactly right.
 */
public final class ReasonIconDrawable extends Drawable {
    public final Context context;
    public final int icon;
    public final String label;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReasonIconDrawable(Context context, int icon, String label) {
        this.context = context;
        this.icon = icon;
        this.label = label;
    }

    /** A wood piece filling the rectangle; kind 0 is light wood, 1 darker; framed draws its outline. */
    public static void drawWoodPiece(Context context, Canvas canvas, int kind, float left, float top, float right, float bottom, boolean framed) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = Math.min(6f, (bottom - top) * 0.2f) * context.getResources().getDisplayMetrics().density;
        paint.setColor(context.getColor(kind == 0 ? R.color.zz_mw_wood : R.color.zz_mw_wood_dark));
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        // Two grain lines along the piece.
        paint.setColor(context.getColor(kind == 0 ? R.color.zz_mw_wood_dark : R.color.zz_mw_wood));
        paint.setStrokeWidth(Math.max(1f, (bottom - top) * 0.06f));
        for (int line = 1; line <= 2; line++) {
            float y = top + (bottom - top) * line / 3f;
            canvas.drawLine(left + radius, y, right - radius, y, paint);
        }
        if (framed) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(context.getColor(R.color.zz_guided_ink));
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), h = b.height(), x = b.left, y = b.top;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getColor(R.color.zz_guided_paper));
        canvas.drawRoundRect(new RectF(b), h * 0.12f, h * 0.12f, paint);
        int ink = context.getColor(R.color.zz_guided_ink);
        // The ruler along the bottom: a base line and eleven ticks.
        float rulerY = y + h * 0.82f, rulerLeft = x + w * 0.1f, rulerRight = x + w * 0.9f, step = (rulerRight - rulerLeft) / 10f;
        paint.setColor(ink);
        paint.setStrokeWidth(Math.max(1f, h * 0.02f));
        canvas.drawLine(rulerLeft, rulerY, rulerRight, rulerY, paint);
        for (int tick = 0; tick <= 10; tick++) canvas.drawLine(rulerLeft + tick * step, rulerY, rulerLeft + tick * step, rulerY - h * (tick % 5 == 0 ? 0.1f : 0.05f), paint);
        float pieceTop = y + h * 0.5f, pieceBottom = rulerY - h * 0.12f;
        switch (icon) {
            case 0: case 1: {
                // A piece before (top) and after (bottom); the second is longer only for icon 0.
                drawWoodPiece(context, canvas, 0, rulerLeft, y + h * 0.14f, rulerLeft + step * 6, y + h * 0.3f, true);
                drawWoodPiece(context, canvas, 1, rulerLeft, y + h * 0.4f, rulerLeft + step * (icon == 0 ? 9 : 6), y + h * 0.56f, true);
                break;
            }
            case 2: case 3: {
                // The measured value with the digit the row asks about underlined.
                String text = label == null ? "" : label;
                int dot = text.indexOf('.');
                paint.setTextSize(h * 0.34f);
                paint.setTextAlign(Paint.Align.LEFT);
                float textX = x + (w - paint.measureText(text)) / 2f, baseline = y + h * 0.48f;
                canvas.drawText(text, textX, baseline, paint);
                int from = icon == 2 ? 0 : dot + 1, to = icon == 2 ? (dot < 0 ? text.length() : dot) : Math.min(text.length(), dot + 2);
                if (dot >= 0 || icon == 2) {
                    paint.setColor(context.getColor(R.color.zz_guided_green));
                    paint.setStrokeWidth(Math.max(2f, h * 0.04f));
                    canvas.drawLine(textX + paint.measureText(text, 0, from), baseline + h * 0.06f, textX + paint.measureText(text, 0, to), baseline + h * 0.06f, paint);
                }
                drawWoodPiece(context, canvas, 0, rulerLeft, pieceTop + h * 0.08f, rulerLeft + step * 7, pieceBottom, false);
                break;
            }
            case 4: case 5: {
                // Icon 4: the piece starts past the zero mark; icon 5: it ends short of its old end (dashed).
                float start = icon == 4 ? rulerLeft + step * 1.5f : rulerLeft;
                drawWoodPiece(context, canvas, 0, start, pieceTop, start + step * (icon == 4 ? 6 : 4.5f), pieceBottom, true);
                paint.setColor(context.getColor(R.color.zz_guided_gold));
                float mark = icon == 4 ? rulerLeft : rulerLeft + step * 6;
                for (float dash = y + h * 0.2f; dash < rulerY; dash += h * 0.1f) canvas.drawLine(mark, dash, mark, dash + h * 0.05f, paint);
                break;
            }
            case 6: {
                paint.setTextSize(h * 0.26f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("cm → mm", x + w / 2f, y + h * 0.4f, paint);
                drawWoodPiece(context, canvas, 0, rulerLeft, pieceTop + h * 0.08f, rulerLeft + step * 6, pieceBottom, false);
                break;
            }
            case 7: {
                // An eye above and to the side, its sight line slanting down to the piece's end.
                drawWoodPiece(context, canvas, 0, rulerLeft, pieceTop, rulerLeft + step * 6, pieceBottom, false);
                float eyeX = x + w * 0.82f, eyeY = y + h * 0.2f;
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawOval(eyeX - h * 0.1f, eyeY - h * 0.05f, eyeX + h * 0.1f, eyeY + h * 0.05f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(eyeX, eyeY, h * 0.025f, paint);
                canvas.drawLine(eyeX - h * 0.1f, eyeY, rulerLeft + step * 6, rulerY, paint);
                break;
            }
            default: {
                // 8: two pieces that differ a little (≈); 9: two equal pieces (=).
                drawWoodPiece(context, canvas, 0, rulerLeft, y + h * 0.14f, rulerLeft + step * 6, y + h * 0.3f, false);
                drawWoodPiece(context, canvas, 1, rulerLeft, y + h * 0.4f, rulerLeft + step * (icon == 8 ? 6.5f : 6), y + h * 0.56f, false);
                paint.setTextSize(h * 0.3f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(context.getColor(icon == 8 ? R.color.zz_guided_gold : R.color.zz_guided_green));
                canvas.drawText(icon == 8 ? "≈" : "=", x + w * 0.85f, y + h * 0.48f, paint);
                break;
            }
        }
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
