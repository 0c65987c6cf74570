/*
 * Draws one of eight small illustrated scenes, chosen by name at construction, on a rounded
 * paper-coloured card. The constructor rejects unknown names, builds the fixed leaf and umbrella
 * outlines, and creates prop drawables only for the two ball scenes. onDraw lays out all shapes in
 * a 300 by 180 design space and maps it onto the view with one uniform scale. It switches on the
 * scene name, so the name and the prebuilt paths must agree. A single shared Paint is reconfigured
 * before each shape.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.bravavia.zanzan.R;

public final class ReadingSceneView extends View {
    public final String sceneName;
    /**
     * Non-null only for names starting with "ball"; onDraw uses that to pick the ball branch.
     */
    public final GamePropDrawable ballDrawable;
    /**
     * Set exactly when ballDrawable is, so the ball branch can draw both without a null check.
     */
    public final GamePropDrawable containerDrawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path leafPath = new Path();
    public final Path umbrellaPath = new Path();

    public ReadingSceneView(Context context, String sceneName) {
        super(context);
        // A null name fails here with a NullPointerException from isValidScene rather than the
        // IllegalArgumentException below.
        if (!isValidScene(sceneName)) {
            throw new IllegalArgumentException(sceneName);
        }
        this.sceneName = sceneName;
        setTag("reading-scene:" + sceneName);
        ballDrawable = sceneName.startsWith("ball") ? new GamePropDrawable(context, "ball") : null;
        containerDrawable = ballDrawable != null
                ? new GamePropDrawable(context, sceneName.equals("ballBox") ? "box" : "basket")
                : null;
        // Path coordinates are in the 300 by 180 design space and are built once, not on each
        // frame.
        leafPath.moveTo(60f, 122f);
        leafPath.cubicTo(57f, 24f, 170f, 24f, 234f, 54f);
        leafPath.cubicTo(225f, 133f, 136f, 160f, 60f, 122f);
        leafPath.close();
        umbrellaPath.moveTo(141f, 28f);
        umbrellaPath.lineTo(104f, 110f);
        umbrellaPath.quadTo(140f, 120f, 174f, 110f);
        umbrellaPath.close();
        setContentDescription(context.getString(R.string.zz_ev104_diagram));
    }

    public static boolean isValidScene(String sceneName) {
        return sceneName.equals("wetUmbrella")
                || sceneName.equals("emptyCup")
                || sceneName.equals("ballBox")
                || sceneName.equals("ballBasket")
                || sceneName.equals("leafHoles")
                || sceneName.equals("leafVisitor")
                || sceneName.equals("leafNewGap")
                || sceneName.equals("puddle");
    }

    public int resolveColor(int color) {
        return getContext().getColor(color);
    }

    /**
     * Takes a colour resource id, not a colour value. Resetting style and alpha here lets later
     * shapes start from an opaque fill after a branch has changed either one.
     */
    public void setFillColor(int color) {
        paint.setColor(resolveColor(color));
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    @Override public void onDraw(Canvas c) {
        super.onDraw(c);
        setFillColor(R.color.zz_game_paper);
        // The card is drawn in raw view pixels before the transform, so it always fills the whole
        // view.
        c.drawRoundRect(0f, 0f, getWidth(), getHeight(), 12f, 12f, paint);
        final int save = c.save();
        // The smaller ratio keeps the 300 by 180 scene whole, and the translate centres it. For a
        // 600 by 180 view, scale is min(2, 1) = 1 and the offset is (150, 0).
        final float scale = Math.min(getWidth() / 300f, getHeight() / 180f);
        c.translate((getWidth() - 300f * scale) / 2f, (getHeight() - 180f * scale) / 2f);
        c.scale(scale, scale);
        if (sceneName.startsWith("leaf")) {
            setFillColor(R.color.zz_fg_green);
            c.drawPath(leafPath, paint);
            paint.setStrokeWidth(4f);
            c.drawLine(49f, 139f, 202f, 68f, paint);
            // The holes are painted in the card colour over the leaf rather than cut out of the
            // path.
            setFillColor(R.color.zz_game_paper);
            c.drawCircle(126f, 91f, 12f, paint);
            c.drawCircle(170f, 72f, 10f, paint);
            if (!sceneName.equals("leafHoles")) {
                setFillColor(R.color.zz_sort_yellow);
                // The four circles step along a diagonal: (213,102), (222,97), (231,92) and
                // (240,87).
                for (int i = 0; i < 4; i++) c.drawCircle(213 + i * 9, 102 - i * 5, 9f, paint);
                setFillColor(R.color.zz_game_ink);
                c.drawCircle(242f, 84f, 2f, paint);
            }
            if (sceneName.equals("leafNewGap")) {
                setFillColor(R.color.zz_game_paper);
                c.drawCircle(200f, 121f, 17f, paint);
            }
        } else if (sceneName.equals("wetUmbrella")) {
            setFillColor(R.color.zz_sort_yellow);
            c.drawPath(umbrellaPath, paint);
            setFillColor(R.color.zz_game_ink);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            c.drawLine(141f, 26f, 141f, 146f, paint);
            // A half arc under the shaft's lower end, from 0 to 180 degrees.
            c.drawArc(141f, 133f, 162f, 154f, 0f, 180f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            setFillColor(R.color.zz_sort_blue);
            for (int i = 0; i < 3; i++) {
                float x = 103 + i * 25;
                // The y offset alternates, giving drops at y 132, 141 and 132.
                float y = 132 + (i % 2) * 9;
                c.drawOval(x, y, x + 7f, y + 11f, paint);
            }
        } else if (sceneName.equals("emptyCup")) {
            setFillColor(R.color.zz_sort_blue);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9f);
            // The handle ring is stroked before the body fill, so the body covers its inner half.
            c.drawOval(181f, 67f, 224f, 116f, paint);
            paint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(85f, 55f, 190f, 143f, 13f, 13f, paint);
            setFillColor(R.color.zz_game_ink);
            c.drawOval(85f, 43f, 190f, 76f, paint);
            setFillColor(R.color.zz_game_paper);
            c.drawOval(94f, 49f, 181f, 70f, paint);
        } else if (ballDrawable != null) {
            // Bounds are in design units, since the canvas is already scaled.
            containerDrawable.setBounds(163, 48, 272, 148);
            containerDrawable.draw(c);
            ballDrawable.setBounds(86, 101, 157, 164);
            ballDrawable.draw(c);
        } else {
            // Only "puddle" can reach this branch, since every other valid name is caught above.
            setFillColor(R.color.zz_sort_blue);
            c.drawOval(52f, 85f, 214f, 130f, paint);
            c.drawOval(149f, 99f, 252f, 139f, paint);
            // The inner oval is drawn at alpha 90 over the others, then alpha is set back for
            // later frames.
            paint.setAlpha(90);
            c.drawOval(73f, 94f, 160f, 111f, paint);
            paint.setAlpha(255);
        }
        // Undoes the translate and scale so later drawing on this canvas is unaffected.
        c.restoreToCount(save);
    }
}
