/*
 * Draws an icon for a word name. The constructor maps certain names to a dedicated delegate
 * drawable, and draw then forwards to that delegate. Every other name is painted directly on a
 * 100-unit square grid that is scaled and centred in the bounds. Colour names become a filled
 * square, and bed, chair, table, coat, shirt and bag are built from rounded rectangles and paths.
 * A name with no delegate and no matching branch draws nothing. The stored alpha is combined into
 * every colour through applyColor.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.Arrays;

public final class NamedIconDrawable extends Drawable {
    public final Context context;
    public final String name;
    public final Drawable delegate;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Kept separately so applyColor can scale each colour's own alpha by it, because setColor
     * replaces the paint's alpha. The default of 255 leaves colours unchanged.
     */
    private int alpha = 255;

    public NamedIconDrawable(Context context, String name) {
        this.context = context;
        this.name = name;
        // Picks a dedicated drawable for names that have one; others are drawn in draw()
        String cup = name.equals("cat") ? "猫" : name.equals("dog") ? "狗" : name.equals("shoe") ? "鞋" : name.equals("cup") ? "杯子" : "";
        String animal = name.equals("bird") ? "bird" : name.equals("fish") ? "goldfish" : name.equals("rabbit") ? "rabbit" : "";
        // Order matters, because a name matched by an earlier branch never reaches the
        // GamePropDrawable lookup. A null delegate means draw() paints the shape itself.
        this.delegate = !cup.isEmpty() ? new CupDrawable(context, cup)
            : !animal.isEmpty() ? new AnimalDrawable(context, animal)
            : name.equals("door") ? new ActionIconDrawable(context, "门")
            : name.equals("window") ? new ActionIconDrawable(context, "指向窗")
            : name.equals("sock") ? new ArtDrawable(context, "袜子")
            : name.equals("pencil") ? new ArtDrawable(context, "铅笔")
            : GamePropDrawable.propIndexFor(name) >= 0 ? new GamePropDrawable(context, name) : null;
    }

    /**
     * A fixed list of 25 names checked by exact match. It is separate from the constructor's
     * mapping and from the shapes that draw handles.
     */
    public static boolean isKnown(String name) {
        return Arrays.asList("cat", "dog", "bird", "fish", "rabbit", "red", "blue", "green",
            "yellow", "purple", "door", "bed", "chair", "table", "window", "hat", "coat", "shirt",
            "shoe", "sock", "book", "cup", "bag", "pencil", "box").contains(name);
    }

    /**
     * Returns a colour resource id, or 0 for any other name. draw treats 0 as meaning the name is
     * not a colour.
     */
    public static int colorOf(String value) {
        switch (value) {
            case "red": return R.color.zz_sort_red;
            case "blue": return R.color.zz_sort_blue;
            case "green": return R.color.zz_fg_green;
            case "yellow": return R.color.zz_sort_yellow;
            case "purple": return R.color.zz_so_purple;
            default: return 0;
        }
    }

    public void applyColor(int color) {
        int argb = context.getColor(color);
        paint.setColor(argb);
        // Multiplies the colour's alpha by the drawable alpha. For example, colour alpha 200 with
        // drawable alpha 128 gives 200 * 128 / 255 = 100.
        paint.setAlpha(Color.alpha(argb) * alpha / 255);
        // Resets the style on every call, so the STROKE style set for the bag handle does not
        // carry over to later fills.
        paint.setStyle(Paint.Style.FILL);
    }

    public void fillRoundRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
        applyColor(color);
        // The 5-unit corner radius is in grid units, so it scales with the canvas transform.
        canvas.drawRoundRect(left, top, right, bottom, 5f, 5f, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        if (delegate != null) {
            // Bounds are pushed to the delegate on each draw. Alpha and colour filter are not
            // forwarded to it.
            delegate.setBounds(getBounds());
            delegate.draw(canvas);
            return;
        }
        Rect b = getBounds();
        canvas.save();
        // Maps the 100-unit grid onto the shorter side. For example, 300 by 200 bounds give scale
        // 2, and the 200-pixel square is shifted so that it starts at x = 150 - 100 = 50.
        float scale = Math.min(b.width(), b.height()) / 100f;
        canvas.translate(b.exactCenterX() - 50f * scale, b.exactCenterY() - 50f * scale);
        canvas.scale(scale, scale);
        if (colorOf(name) != 0) {
            fillRoundRect(canvas, 12, 12, 88, 88, colorOf(name));
        } else if ("bed".equals(name)) {
            fillRoundRect(canvas, 8, 50, 92, 76, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 6, 24, 15, 91, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 84, 45, 93, 91, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 16, 46, 84, 67, R.color.zz_sort_blue);
            fillRoundRect(canvas, 18, 40, 39, 53, R.color.zz_game_paper);
        } else if ("chair".equals(name)) {
            fillRoundRect(canvas, 25, 10, 75, 53, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 19, 51, 81, 66, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 23, 60, 33, 93, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 67, 60, 77, 93, R.color.zz_ps_gold_dark);
        } else if ("table".equals(name)) {
            fillRoundRect(canvas, 5, 28, 95, 42, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 13, 40, 23, 89, R.color.zz_ps_gold_dark);
            fillRoundRect(canvas, 77, 40, 87, 89, R.color.zz_ps_gold_dark);
        } else if ("coat".equals(name) || "shirt".equals(name)) {
            boolean coat = "coat".equals(name);
            applyColor(coat ? R.color.zz_sort_blue : R.color.zz_fg_green);
            Path path = new Path();
            path.moveTo(33, 12);
            path.lineTo(10, 33);
            // The coat's sleeve points drop to y 70, while the shirt's stop at 49, which makes the
            // coat's sleeves longer.
            path.lineTo(20, coat ? 70 : 49);
            path.lineTo(33, 43);
            path.lineTo(33, 88);
            path.lineTo(68, 88);
            path.lineTo(68, 43);
            path.lineTo(80, coat ? 70 : 49);
            path.lineTo(90, 33);
            path.lineTo(68, 12);
            path.lineTo(57, 20);
            path.lineTo(43, 20);
            path.close();
            canvas.drawPath(path, paint);
            // A line and four button dots, at y 33, 46, 59 and 72, are drawn in paper colour over
            // the garment; drawLine uses the stroke width even though the style is FILL.
            applyColor(R.color.zz_game_paper);
            paint.setStrokeWidth(2);
            canvas.drawLine(50, 21, 50, 84, paint);
            for (int i = 0; i < 4; i++) canvas.drawCircle(55, 33 + i * 13, 2, paint);
        } else if ("bag".equals(name)) {
            applyColor(R.color.zz_ps_gold_dark);
            // The handle is a stroked outline, and the body filled next covers its lower part, so
            // only the top arc stays visible.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            canvas.drawRoundRect(31, 9, 69, 50, 16, 16, paint);
            fillRoundRect(canvas, 15, 29, 85, 91, R.color.zz_fg_green);
            fillRoundRect(canvas, 28, 61, 72, 81, R.color.zz_sort_yellow);
        }
        // Undoes the translate and scale so later drawing on the canvas is unaffected.
        canvas.restore();
    }

    /**
     * The paint alpha set here is overwritten by the next applyColor call, which reapplies the
     * stored alpha.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
