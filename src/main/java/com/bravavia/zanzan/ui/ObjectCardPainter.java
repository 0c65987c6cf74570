/*
 * drawCard maps a 100x100 design space onto the target rectangle and draws in layers, with
 * drawMarks and drawIcon reusing one Paint and Path per painter. The sprite sheet is static: the
 * first painter constructed decodes it and later ones share it. Each painter looks up its own four
 * header colours.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

/**
 * Draws object cards in a 100x100 design space: a cream card, a header in the
 * card's colour from level 1, three marks from level 2, and the object's sprite
 * cell from the shared v36 sheet.
 */
public final class ObjectCardPainter {

    /**
     * The order matches the sprite grid read row by row, four per row: index 5, "clue", sits in
     * column 1 of row 1.
     */
    public static final String[] ICON_NAMES = {
            "block", "book", "mail", "clock",
            "stage", "clue", "music", "idea",
            "box", "paint", "puzzle", "note"
    };

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    public final int[] colors = new int[4];
    public static Bitmap spritesheet;

    /**
     * Returns -1 for an unknown name, which makes drawIcon draw nothing.
     */
    public static int indexOfIcon(String name) {
        for (int i = 0; i < ICON_NAMES.length; i++) {
            if (ICON_NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public ObjectCardPainter(Context context) {
        // Decoded only while still unset; a failed decode leaves it null and is tried again by the
        // next constructor.
        if (spritesheet == null) {
            spritesheet = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.zz_attention_objects_v36);
        }
        int[] ids = {R.color.zz_so_blue, R.color.zz_so_orange,
                R.color.zz_so_green, R.color.zz_so_purple};
        for (int i = 0; i < 4; i++) {
            colors[i] = context.getColor(ids[i]);
        }
    }

    /** Draw one card in a 100x100 design space mapped into {@code bounds}. */
    public void drawCard(Canvas canvas, JSONObject object, RectF bounds, int level) {
        // The saved count lets restoreToCount undo the translate and scale, however drawMarks and
        // drawIcon leave the canvas.
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 100f, bounds.height() / 100f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFF8E5);
        canvas.drawRoundRect(2, 2, 98, 98, 11, 11, paint);

        // "color" must be 0 to 3 to index colors; a missing key reads as 0.
        paint.setColor(level >= 1 ? colors[object.optInt("color")] : 0xFFDDD5BF);
        canvas.drawRoundRect(3, 3, 97, 30, 9, 9, paint);

        if (level >= 2) {
            drawMarks(canvas, object.optInt("mark"));
        }

        RectF icon = new RectF(4, 28, 96, 100);
        drawIcon(canvas, object.optString("art"), icon);
        canvas.restoreToCount(save);
    }

    public final void drawMarks(Canvas canvas, int type) {
        paint.setColor(0xFFFFF6D9);
        paint.setStrokeWidth(2.6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 3; i++) {
            // Three marks centred at x 25, 50 and 75 on the header's line y 16.
            float x = 25 + i * 25;
            if (type == 0) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, 16, 4.5f, paint);
            } else if (type == 1) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(x - 6, 12, x + 6, 12, paint);
                canvas.drawLine(x - 6, 20, x + 6, 20, paint);
            } else if (type == 2) {
                path.rewind();
                // Ten vertices alternate between outer radius 7 and inner radius 3, 36 degrees
                // apart, starting straight up, which gives a five-pointed star.
                for (int j = 0; j < 10; j++) {
                    double angle = -Math.PI / 2 + j * Math.PI / 5;
                    float radius = j % 2 == 0 ? 7f : 3f;
                    float px = x + (float) Math.cos(angle) * radius;
                    float py = 16 + (float) Math.sin(angle) * radius;
                    if (j == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(x - 6, 10, x + 6, 22, paint);
                canvas.drawLine(x, 10, x, 22, paint);
                canvas.drawLine(x - 6, 16, x + 6, 16, paint);
            }
        }
        // Leaves the shared paint in fill style for the icon and for later cards.
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawIcon(Canvas canvas, String art, RectF bounds) {
        int index = indexOfIcon(art);
        if (index < 0 || spritesheet == null) {
            return;
        }
        // The icon is a centred square on the shorter side: for drawCard's 92x72 box it is 72 wide
        // and spans x 14 to 86.
        float size = Math.min(bounds.width(), bounds.height());
        RectF target = new RectF(
                bounds.centerX() - size / 2, bounds.centerY() - size / 2,
                bounds.centerX() + size / 2, bounds.centerY() + size / 2);
        // Integer division, so when the sheet's width is not divisible by 4 the last pixels of
        // each row are never sampled.
        int cellW = spritesheet.getWidth() / 4;
        int cellH = spritesheet.getHeight() / 3;
        // Full opacity.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        Rect source = new Rect((index % 4) * cellW, (index / 4) * cellH,
                (index % 4 + 1) * cellW, (index / 4 + 1) * cellH);
        canvas.drawBitmap(spritesheet, source, target, paint);
    }
}
