/*
 * Paints one of twelve fixed illustrations, chosen by id, behind a rounded paper background. The
 * constructor rejects unknown ids and prepares up to two prop drawables. onDraw then scales a
 * 300x180 design space into the view and picks a drawing branch by the id. Some branches use only
 * those drawables, some mix a drawable with shapes, and the rest draw shapes directly with the one
 * shared paint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.bravavia.zanzan.R;

public final class ReadingPictureView extends View {
    public final String pictureId;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final GamePropDrawable mainIcon;
    public final GamePropDrawable accentIcon;

    /**
     * Returns true for exactly the twelve ids listed. Because the switch is on a String, a null id
     * throws NullPointerException instead of returning false.
     */
    public static boolean isKnownPicture(String pictureId) {
        switch (pictureId) {
            case "missingRecord", "artTools", "wetHouse", "dryHouse", "bookBox", "paper",
                    "smile", "serratedLeaf", "clothDry", "clothWet", "plantFar", "plantNear" -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public ReadingPictureView(Context context, String pictureId, String description) {
        super(context);
        // Validation runs before any field is set, so no view is ever built with an id that onDraw
        // cannot handle.
        if (!isKnownPicture(pictureId)) throw new IllegalArgumentException("Unknown source picture");
        this.pictureId = pictureId;
        // The tag joins a fixed prefix with the id, so each picture kind gets its own tag.
        setTag("reading-picture118:" + pictureId);
        setContentDescription(description);
        // The icon is picked by name pattern. For example, "wetHouse" ends with "House" and gets
        // "house". The ids smile, paper, missingRecord and serratedLeaf get "", so their mainIcon
        // stays null, and their onDraw branches never use it.
        String iconId = pictureId.endsWith("House") ? "house"
                : pictureId.startsWith("plant") ? "plant"
                : pictureId.startsWith("cloth") ? "cloth"
                : pictureId.equals("artTools") ? "paint"
                : pictureId.equals("bookBox") ? "box"
                : "";
        mainIcon = iconId.isEmpty() ? null : new GamePropDrawable(context, iconId);
        // An accent icon exists only for bookBox and artTools, which are the only branches that
        // draw one.
        accentIcon = pictureId.equals("bookBox") ? new GamePropDrawable(context, "book")
                : pictureId.equals("artTools") ? new GamePropDrawable(context, "ball")
                : null;
    }

    /**
     * Takes a color resource id, not a color value. It also resets the style to FILL, so an
     * earlier STROKE does not carry over. Stroke width is not reset.
     */
    public final void setPaintColor(int color) {
        paint.setColor(getContext().getColor(color));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Bounds are set on every call because each branch places the drawable at its own rectangle in
     * design units.
     */
    public final void drawIcon(Canvas canvas, GamePropDrawable icon, int left, int top, int right, int bottom) {
        icon.setBounds(left, top, right, bottom);
        icon.draw(canvas);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setPaintColor(R.color.zz_game_paper);
        // The background is drawn before the transform, so it fills the whole view in pixels
        // rather than the 300x180 space.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 12, 12, paint);
        // Restoring to this count at the end undoes the translate and scale, and any save left
        // open by a branch.
        int save = canvas.save();
        // Pictures are drawn on a 300x180 canvas, scaled and centred into the view.
        float scale = Math.min(getWidth() / 300f, getHeight() / 180f);
        // Example: in a 600x180 view, scale is min(2, 1) = 1, so the picture is shifted right by
        // (600 - 300) / 2 = 150 and not at all vertically.
        canvas.translate((getWidth() - 300f * scale) / 2f, (getHeight() - 180f * scale) / 2f);
        canvas.scale(scale, scale);
        if (pictureId.equals("smile")) {
            setPaintColor(R.color.zz_sort_yellow);
            canvas.drawCircle(150, 90, 64, paint);
            setPaintColor(R.color.zz_game_ink);
            canvas.drawCircle(127, 74, 5, paint);
            canvas.drawCircle(173, 74, 5, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            // Sweeping 180 degrees from 0 traces the lower half of the oval, which forms the mouth
            // curve.
            canvas.drawArc(116, 84, 184, 126, 0, 180, false, paint);
        } else if (pictureId.endsWith("House")) {
            drawIcon(canvas, mainIcon, 63, 15, 237, 160);
            if (pictureId.equals("wetHouse")) {
                setPaintColor(R.color.zz_sort_blue);
                for (int index = 0; index < 3; index++) {
                    // The three drops sit at x 128, 144 and 160. Odd indices move down 15, so y
                    // runs 88, 103, 88.
                    canvas.drawOval(128 + index * 16, 88 + (index % 2) * 15, 134 + index * 16,
                            101 + (index % 2) * 15, paint);
                }
                canvas.drawOval(116, 146, 185, 159, paint);
            }
        } else if (pictureId.equals("paper")) {
            setPaintColor(R.color.zz_game_ink);
            canvas.drawRoundRect(95, 18, 205, 163, 4, 4, paint);
            // The inner rectangle is inset 4 units on every side, which leaves a 4-unit ink
            // border.
            setPaintColor(R.color.zz_guided_paper);
            canvas.drawRoundRect(99, 22, 201, 159, 3, 3, paint);
        } else if (pictureId.equals("artTools")) {
            drawIcon(canvas, mainIcon, 20, 18, 142, 161);
            drawIcon(canvas, accentIcon, 173, 40, 277, 146);
        } else if (pictureId.equals("bookBox")) {
            drawIcon(canvas, mainIcon, 65, 45, 235, 172);
            drawIcon(canvas, accentIcon, 100, 16, 199, 112);
        } else if (pictureId.equals("missingRecord")) {
            setPaintColor(R.color.zz_game_ink);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawRoundRect(25, 32, 133, 147, 9, 9, paint);
            canvas.drawRoundRect(167, 32, 275, 147, 9, 9, paint);
            paint.setStrokeWidth(7);
            // The thick oval sits inside the left frame only.
            canvas.drawOval(65, 60, 94, 119, paint);
        } else if (pictureId.equals("serratedLeaf")) {
            Path leaf = new Path();
            leaf.moveTo(47, 137);
            for (int index = 0; index < 10; index++) {
                // This builds the upper edge left to right at x = 54 to 216 in steps of 18. Even
                // indices are lifted 16, which makes the teeth: index 0 gives (54, 103), index 1
                // gives (72, 111).
                leaf.lineTo(54 + index * 18, 119 - index * 8 + (index % 2 == 0 ? -16 : 0));
            }
            leaf.lineTo(246, 35);
            for (int index = 9; index >= 0; index--) {
                // This walks back along the lower edge in reverse, with even indices pushed down
                // 13. close() then joins the path to the start point.
                leaf.lineTo(60 + index * 18, 159 - index * 9 + (index % 2 == 0 ? 13 : 0));
            }
            leaf.close();
            setPaintColor(R.color.zz_fg_green);
            canvas.drawPath(leaf, paint);
            setPaintColor(R.color.zz_game_ink);
            paint.setStrokeWidth(3);
            canvas.drawLine(42, 153, 238, 43, paint);
        } else if (pictureId.startsWith("plant")) {
            boolean near = pictureId.equals("plantNear");
            // A nested save lets the plant be scaled about its base point (150, 166). The far
            // variant shrinks to 0.52 toward the same ground line. Coordinates below run negative
            // upward from that point.
            int plant = canvas.save();
            canvas.translate(150, 166);
            canvas.scale(near ? 1f : .52f, near ? 1f : .52f);
            setPaintColor(R.color.zz_sort_yellow);
            canvas.drawRoundRect(-34, -45, 34, 0, 8, 8, paint);
            setPaintColor(R.color.zz_fg_green);
            paint.setStrokeWidth(7);
            canvas.drawLine(0, -44, 0, -116, paint);
            canvas.drawOval(-47, -115, 1, -84, paint);
            canvas.drawOval(-1, -139, 47, -108, paint);
            // This restores only the plant transform, leaving the outer scale in place until the
            // final restore.
            canvas.restoreToCount(plant);
        } else {
            // Only clothDry and clothWet reach this branch, and both have the "cloth" icon.
            drawIcon(canvas, mainIcon, 48, 25, 252, 159);
            setPaintColor(R.color.zz_sort_blue);
            // Alpha 155 makes the water patch translucent over the cloth. It is put back to 255
            // afterwards so the paint ends opaque.
            paint.setAlpha(155);
            // A wet cloth gets a large patch and a dry one a small spot.
            if (pictureId.equals("clothWet")) canvas.drawOval(94, 63, 210, 120, paint);
            else canvas.drawOval(131, 83, 175, 104, paint);
            paint.setAlpha(255);
        }
        canvas.restoreToCount(save);
    }
}
