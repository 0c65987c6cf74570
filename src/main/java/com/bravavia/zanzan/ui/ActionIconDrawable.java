/*
 * Draws an icon for an action word into a 120-unit square that is scaled and centred in the
 * bounds. Words ending in "书" or "门" take one of four regions of a bitmap sheet. Three figure
 * words ("坐下", "站起", "挥手") get a drawn person, and any other word gets a drawn window, book or
 * door. Words starting with "指向" then get a pointing arrow on top. One Paint is shared by every
 * shape, so each shape sets its colour through setColorRes, which keeps the alpha passed to
 * setAlpha.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.Arrays;

public final class ActionIconDrawable extends Drawable {
    // Regions of the 1322x1190 action object sheet
    public static final Rect[] sheetRects = new Rect[] {
        new Rect(0, 0, 820, 580),
        new Rect(820, 0, 1322, 580),
        new Rect(0, 580, 710, 1190),
        new Rect(710, 580, 1322, 1190)
    };
    public final Context context;
    public final String word;
    /**
     * Style, stroke width and stroke cap set by one shape stay on this paint for the shapes drawn
     * after it, so branches that stroke set these values first.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Both rectangles are reused on every draw rather than allocated per frame.
     */
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    /**
     * Alpha from setAlpha, kept apart from the paint because each setColorRes call overwrites the
     * paint's alpha.
     */
    private int requestedAlpha = 255;

    public ActionIconDrawable(Context context, String word) {
        this.context = context;
        this.word = word;
    }

    /**
     * Exact match against a fixed list; a word not in the list, including null, gives false.
     */
    public static boolean isActionWord(String word) {
        return Arrays.asList("门", "打开书", "关上书", "开门", "关门", "指向书", "指向门", "指向窗", "坐下", "站起", "挥手").contains(word);
    }

    /**
     * Takes a colour resource id and multiplies the colour's own alpha by requestedAlpha, e.g. a
     * colour alpha of 255 with setAlpha(128) gives 255*128/255 = 128, so fading holds across
     * colour changes.
     */
    public final void setColorRes(int color) {
        int value = this.context.getColor(color);
        this.paint.setColor(value);
        this.paint.setAlpha(Color.alpha(value) * this.requestedAlpha / 255);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        Rect bounds = this.getBounds();
        // The design square is 120 units; bounds of 240x180 give scale 180/120 = 1.5, and the
        // translation puts the square's centre (60,60) on the bounds' centre.
        float scale = Math.min((float) bounds.width(), (float) bounds.height()) / 120.0F;
        float tx = bounds.exactCenterX() - 60.0F * scale;
        float ty = bounds.exactCenterY() - 60.0F * scale;
        canvas.translate(tx, ty);
        canvas.scale(scale, scale);
        // Any word ending in "书" or "门" takes the bitmap path, so the vector branches below are
        // chosen only for other words.
        if (this.word.endsWith("书") || this.word.endsWith("门")) {
            byte index;
            if (this.word.endsWith("书")) {
                if (this.word.equals("关上书")) {
                    index = 1;
                } else {
                    index = 0;
                }
            } else if (this.word.equals("开门")) {
                index = 2;
            } else {
                index = 3;
            }

            Bitmap bitmap = TileDrawable.loadBitmap(this.context, R.drawable.zz_action_objects_v44);
            Rect sourceRect = sheetRects[index];
            // Maps sheet coordinates onto the decoded bitmap, e.g. if it decodes 661 wide, left
            // 820 becomes 820*661/1322 = 410; multiplying before dividing keeps integer precision.
            this.srcRect.set(
                sourceRect.left * bitmap.getWidth() / 1322,
                sourceRect.top * bitmap.getHeight() / 1190,
                sourceRect.right * bitmap.getWidth() / 1322,
                sourceRect.bottom * bitmap.getHeight() / 1190
            );
            float width = (float) this.srcRect.width();
            float height = (float) this.srcRect.height();
            // Fits the region inside 116 units, leaving 2 units of margin in the 120 square; a
            // 502x580 region scales by 116/580 = 0.2 to 100.4x116, then is centred on (60,60).
            float drawScale = Math.min(116.0F / width, 116.0F / height);
            float drawWidth = width * drawScale;
            float drawHeight = height * drawScale;
            this.dstRect.set(60.0F - drawWidth / 2.0F, 60.0F - drawHeight / 2.0F, 60.0F + drawWidth / 2.0F, 60.0F + drawHeight / 2.0F);
            // Draws with the paint's current alpha and filter, so setAlpha and setColorFilter also
            // apply to the sheet image.
            canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, this.paint);
        } else if (!this.word.equals("坐下") && !this.word.equals("站起") && !this.word.equals("挥手")) {
            if (this.word.equals("指向窗")) {
                this.setColorRes(R.color.zz_acorn_cap);
                // Frame, glass, then two gold bars crossing at (61,57); the lines use the 5-unit
                // stroke set just before them.
                canvas.drawRoundRect(21.0F, 13.0F, 101.0F, 103.0F, 5.0F, 5.0F, this.paint);
                this.setColorRes(R.color.zz_child_card_blue);
                canvas.drawRect(27.0F, 19.0F, 95.0F, 96.0F, this.paint);
                this.setColorRes(R.color.zz_guided_gold);
                this.paint.setStrokeWidth(5.0F);
                canvas.drawLine(61.0F, 18.0F, 61.0F, 98.0F, this.paint);
                canvas.drawLine(25.0F, 57.0F, 95.0F, 57.0F, this.paint);
            } else if (this.word.equals("关上书")) {
                this.setColorRes(R.color.zz_guided_green);
                // Cover, then a paper strip along the bottom edge and a gold label panel.
                canvas.drawRoundRect(23.0F, 14.0F, 97.0F, 107.0F, 9.0F, 9.0F, this.paint);
                this.setColorRes(R.color.zz_guided_paper);
                canvas.drawRoundRect(28.0F, 93.0F, 93.0F, 102.0F, 4.0F, 4.0F, this.paint);
                this.setColorRes(R.color.zz_guided_gold);
                canvas.drawRoundRect(40.0F, 34.0F, 80.0F, 63.0F, 4.0F, 4.0F, this.paint);
            } else if (this.word.endsWith("书")) {
                this.setColorRes(R.color.zz_guided_green);
                canvas.drawRoundRect(8.0F, 26.0F, 112.0F, 102.0F, 8.0F, 8.0F, this.paint);
                // Left page as a closed curve from the outer edge to the spine at x=59.
                Path page = new Path();
                page.moveTo(15.0F, 20.0F);
                page.quadTo(39.0F, 15.0F, 59.0F, 29.0F);
                page.lineTo(59.0F, 96.0F);
                page.quadTo(38.0F, 82.0F, 15.0F, 88.0F);
                page.close();
                this.setColorRes(R.color.zz_guided_paper);
                canvas.drawPath(page, this.paint);
                // Mirror the left page to draw the right one
                canvas.save();
                // Reflecting about x=60 turns the left page into the right page; save and restore
                // undo only this reflection.
                canvas.scale(-1.0F, 1.0F, 60.0F, 60.0F);
                canvas.drawPath(page, this.paint);
                canvas.restore();
                this.setColorRes(R.color.zz_acorn_shell_edge);
                this.paint.setStrokeWidth(3.0F);
                // Spine line drawn after both pages so it stays on top of them.
                canvas.drawLine(60.0F, 30.0F, 60.0F, 96.0F, this.paint);
                this.setColorRes(R.color.zz_guided_gold);
                canvas.drawCircle(36.0F, 44.0F, 10.0F, this.paint);
                this.setColorRes(R.color.zz_guided_green);
                this.paint.setStrokeWidth(4.0F);
                canvas.drawLine(24.0F, 66.0F, 47.0F, 71.0F, this.paint);
                canvas.drawLine(74.0F, 46.0F, 98.0F, 42.0F, this.paint);
                canvas.drawLine(74.0F, 61.0F, 98.0F, 58.0F, this.paint);
                canvas.drawLine(74.0F, 76.0F, 98.0F, 74.0F, this.paint);
            } else {
                this.setColorRes(R.color.zz_acorn_shell_edge);
                canvas.drawRoundRect(22.0F, 9.0F, 100.0F, 108.0F, 9.0F, 9.0F, this.paint);
                this.setColorRes(R.color.zz_guided_gold);
                canvas.drawRoundRect(27.0F, 13.0F, 95.0F, 106.0F, 7.0F, 7.0F, this.paint);
                this.setColorRes(R.color.zz_guided_green);
                canvas.drawRect(33.0F, 19.0F, 89.0F, 106.0F, this.paint);
                Path door = new Path();
                // Opening moves the door's free edge inward from x=87 to x=68 and drops its bottom
                // from 103 to 117, so the leaf reads as swung toward the viewer; the handle moves
                // with it from x=78 to x=61.
                boolean isOpening = "开门".equals(this.word);
                door.moveTo(34.0F, 20.0F);
                door.lineTo(isOpening ? 68.0F : 87.0F, isOpening ? 32.0F : 20.0F);
                door.lineTo(isOpening ? 68.0F : 87.0F, isOpening ? 117.0F : 103.0F);
                door.lineTo(34.0F, 103.0F);
                door.close();
                this.setColorRes(R.color.zz_acorn_cap_light);
                canvas.drawPath(door, this.paint);
                this.setColorRes(R.color.zz_acorn_cap);
                // The same path is filled and then outlined; style returns to FILL afterwards so
                // later shapes are filled again.
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(3.0F);
                canvas.drawPath(door, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                this.setColorRes(R.color.zz_guided_gold);
                canvas.drawCircle(isOpening ? 61.0F : 78.0F, 69.0F, 5.0F, this.paint);
                if (isOpening) {
                    this.setColorRes(R.color.zz_guided_paper);
                    this.paint.setStrokeWidth(4.0F);
                    // Three strokes forming an arrowhead pointing right at (89,46), drawn only for
                    // the opening door.
                    canvas.drawLine(79.0F, 46.0F, 88.0F, 46.0F, this.paint);
                    canvas.drawLine(83.0F, 41.0F, 89.0F, 46.0F, this.paint);
                    canvas.drawLine(83.0F, 51.0F, 89.0F, 46.0F, this.paint);
                }
            }
        } else {
            // One figure is shared by the three words: sitting adds a chair and shortens the torso
            // bottom from 75 to 69, and waving moves the right hand from (77,64) up to (84,21).
            boolean isSitting = this.word.equals("坐下");
            boolean isWaving = this.word.equals("挥手");
            if (isSitting) {
                this.setColorRes(R.color.zz_acorn_cap);
                canvas.drawRoundRect(62.0F, 61.0F, 101.0F, 70.0F, 4.0F, 4.0F, this.paint);
                canvas.drawRect(91.0F, 35.0F, 101.0F, 109.0F, this.paint);
                canvas.drawRect(64.0F, 70.0F, 71.0F, 109.0F, this.paint);
            }

            this.setColorRes(R.color.zz_acorn_cap_light);
            canvas.drawCircle(54.0F, 22.0F, 15.0F, this.paint);
            this.setColorRes(R.color.zz_guided_ink);
            canvas.drawCircle(50.0F, 20.0F, 2.0F, this.paint);
            canvas.drawCircle(60.0F, 20.0F, 2.0F, this.paint);
            this.setColorRes(R.color.zz_guided_green);
            canvas.drawRoundRect(42.0F, 38.0F, 67.0F, isSitting ? 69.0F : 75.0F, 9.0F, 9.0F, this.paint);
            this.paint.setStrokeWidth(10.0F);
            // Round caps make the 10-unit limbs end in rounded tips; the cap stays set on the
            // shared paint afterwards.
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(43.0F, 43.0F, 31.0F, 65.0F, this.paint);
            canvas.drawLine(64.0F, 43.0F, isWaving ? 84.0F : 77.0F, isWaving ? 21.0F : 64.0F, this.paint);
            this.setColorRes(R.color.zz_acorn_cap);
            if (isSitting) {
                // Seated legs run forward to the chair edge at x=82 and then down, while standing
                // legs splay from y=74 to y=104.
                canvas.drawLine(53.0F, 70.0F, 82.0F, 72.0F, this.paint);
                canvas.drawLine(82.0F, 72.0F, 82.0F, 101.0F, this.paint);
            } else {
                canvas.drawLine(49.0F, 74.0F, 43.0F, 104.0F, this.paint);
                canvas.drawLine(61.0F, 74.0F, 69.0F, 104.0F, this.paint);
            }

            if (isWaving) {
                this.setColorRes(R.color.zz_guided_gold);
                this.paint.setStrokeWidth(3.0F);
                // Two short gold strokes beside the raised hand mark the wave.
                canvas.drawLine(95.0F, 10.0F, 98.0F, 22.0F, this.paint);
                canvas.drawLine(103.0F, 7.0F, 107.0F, 25.0F, this.paint);
            }
        }

        // Drawn after whichever branch ran, so the arrow in the lower-left corner lies over the
        // sheet image or the drawing.
        if (this.word.startsWith("指向")) {
            this.setColorRes(R.color.zz_guided_green);
            this.paint.setStrokeWidth(7.0F);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(5.0F, 110.0F, 35.0F, 81.0F, this.paint);
            canvas.drawLine(20.0F, 81.0F, 36.0F, 80.0F, this.paint);
            canvas.drawLine(36.0F, 80.0F, 36.0F, 96.0F, this.paint);
        }

        // Undoes the centring translate and scale so the caller's canvas is left as it was given.
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored so later setColorRes calls reapply it; the paint is also set at once so the next
        // bitmap draw uses it.
        this.requestedAlpha = alpha;
        this.paint.setAlpha(alpha);
        this.invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return -3;
    }
}
