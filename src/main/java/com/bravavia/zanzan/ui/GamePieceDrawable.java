/*
 * Paints one kind of game piece, picked by the type constant given at construction, from shared
 * bitmap textures plus gradients and outlines. The constructor decodes textures into static fields
 * the first time they are needed, so all instances share them. draw either calls drawPiece
 * directly or wraps it in an offscreen layer carrying the caller's alpha and colour filter.
 * drawPiece resets bounds from getBounds and branches on type; each branch returns the shared
 * paint to fill style, full alpha and no shader or filter before it ends. onStateChange sets the
 * pressed flag that dims most pieces.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class GamePieceDrawable extends Drawable
{
    /**
     * Values accepted as type; drawPiece gives each of them its own branch.
     */
    public static final int PAPER_TILE = 0;
    public static final int WOOD_PLANK = 1;
    public static final int GREEN_WOOD_PLANK = 2;
    public static final int STONE_PLATE = 3;
    public static final int WOOD_ROUND = 4;
    public static final int GOLD_PLATE = 5;
    public static final int STONE_DISC = 6;
    public static final int BOULDER = 7;
    public static final int GREEN_BOULDER = 8;
    public static final int CHIP = 9;
    public static final int GREEN_CHIP = 10;
    public static final int FUR_MEDAL = 11;
    public static final int SIGN = 12;
    public static final int NIGHT_SIGN = 13;
    /**
     * Decoded textures shared by every instance; a null field means not yet loaded.
     */
    public static Bitmap PAPER_BITMAP;

    public static Bitmap WOOD_BITMAP;
    public static Bitmap STONE_BITMAP;
    public static Bitmap BOULDER_BITMAP;
    public final Context context;
    public final int type;
    /**
     * One paint reused by every branch of drawPiece, so each branch must undo its style, alpha,
     * shader and filter changes before returning.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** Carries the caller's alpha and colour filter, applied to the whole piece as one layer. */
    private final Paint layerPaint = new Paint();
    /**
     * Scratch rectangle reset from getBounds at each draw, then inset or reshaped by the branch in
     * use.
     */
    public final RectF bounds = new RectF();
    /**
     * True while the state set holds pressed or focused; several branches then draw at alpha 205
     * or 210.
     */
    public boolean pressed;

    public GamePieceDrawable(Context context, int type)
    {
        this.context = context;
        this.type = type;
        // Wood and stone are decoded together under the wood check, so one null test covers both;
        // inSampleSize 2 halves each dimension, a quarter of the pixels.
        if (WOOD_BITMAP == null)
        {
            BitmapFactory.Options wood = new BitmapFactory.Options();
            wood.inSampleSize = 2;
            WOOD_BITMAP = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_learning_wood, wood);
            STONE_BITMAP = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_learning_stone, wood);
        }
        // The boulder texture is decoded at full size and only when a boulder type is built.
        if ((type == BOULDER || type == GREEN_BOULDER) && BOULDER_BITMAP == null)
        {
            BOULDER_BITMAP = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_learning_boulder);
        }
        if (type == PAPER_TILE && PAPER_BITMAP == null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            PAPER_BITMAP = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.zz_forest_settings, options);
        }
    }

    public final int colorOf(int resourceId)
    {
        // Looked up on each call rather than cached.
        return context.getColor(resourceId);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // At full alpha with no filter an offscreen layer would change nothing, so it is skipped.
        if (layerPaint.getAlpha() == 255 && layerPaint.getColorFilter() == null)
        {
            drawPiece(canvas);
            return;
        }
        // Drawing into one layer applies the alpha once to the finished piece, so overlapping
        // parts such as a body over its shadow don't show through each other.
        int layer = canvas.saveLayer(null, layerPaint);
        drawPiece(canvas);
        canvas.restoreToCount(layer);
    }

    private void drawPiece(Canvas canvas)
    {
        bounds.set(getBounds());
        float density = context.getResources().getDisplayMetrics().density;
        // Signs: a shadow 2 dp lower, a vertical gradient body and a 1 dp edge stroke; NIGHT_SIGN
        // uses 24 dp corners and SIGN 10 dp.
        if (type == SIGN || type == NIGHT_SIGN)
        {
            boolean dark = ThemeHelper.isDarkNow(context);
            // 1 dp in from the sides and 2 dp from top and bottom leaves room for the offset
            // shadow.
            bounds.inset(density, 2f * density);
            float radius = (type != SIGN ? 24 : 10) * density;
            paint.setColor(colorOf(R.color.zz_learning_contact_shadow));
            canvas.drawRoundRect(new RectF(bounds.left, bounds.top + 2f * density,
                            bounds.right, bounds.bottom + 2f * density),
                    radius, radius, paint);
            // When ThemeHelper.isDarkNow is true both sign types take the night wood colours;
            // otherwise SIGN uses the sign colours and NIGHT_SIGN the paper colours.
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    colorOf(dark ? R.color.zz_learning_night_wood_light
                            : type == SIGN ? R.color.zz_forest_sign_light : R.color.zz_quest_paper),
                    colorOf(dark ? R.color.zz_learning_night_wood_dark
                            : type == SIGN ? R.color.zz_forest_sign_dark : R.color.zz_learning_art_paper),
                    Shader.TileMode.CLAMP));
            paint.setAlpha(pressed ? 210 : 255);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(colorOf(R.color.zz_quest_edge));
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        // A CHIP that isn't pressed draws nothing, leaving what lies behind it visible; GREEN_CHIP
        // always gets a filled, outlined 16 dp rounded shape.
        if (type == CHIP || type == GREEN_CHIP)
        {
            boolean greenCell = type == GREEN_CHIP;
            if (greenCell || pressed)
            {
                bounds.inset(density, density);
                paint.setColor(colorOf(greenCell
                        ? R.color.zz_learning_green_light : R.color.zz_quest_paper));
                paint.setAlpha(pressed ? 210 : 255);
                canvas.drawRoundRect(bounds, 16f * density, 16f * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(colorOf(R.color.zz_learning_art_fur));
                canvas.drawRoundRect(bounds, 16f * density, 16f * density, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
            }
            return;
        }
        // A fur-coloured disc, a wood texture clipped to the same oval, then a 2 dp ring 3 dp
        // inside the edge.
        if (type == FUR_MEDAL)
        {
            paint.setColor(colorOf(R.color.zz_learning_art_fur));
            canvas.drawOval(bounds, paint);
            int wood = canvas.save();
            Path circle = new Path();
            circle.addOval(bounds, Path.Direction.CW);
            canvas.clipPath(circle);
            if (ThemeHelper.isDarkNow(context))
            {
                paint.setColorFilter(new PorterDuffColorFilter(
                        colorOf(R.color.zz_learning_night_wood_light), PorterDuff.Mode.MULTIPLY));
            }
            paint.setAlpha(pressed ? 205 : 255);
            // Only the texture's centre is sampled, the middle third across and the middle half
            // down: a 300×200 bitmap supplies the rect from 100,50 to 200,150.
            canvas.drawBitmap(
                    WOOD_BITMAP,
                    new Rect(
                            WOOD_BITMAP.getWidth() / 3,
                            WOOD_BITMAP.getHeight() / 4,
                            WOOD_BITMAP.getWidth() * 2 / 3,
                            WOOD_BITMAP.getHeight() * 3 / 4),
                    bounds,
                    paint);
            // Restoring here drops the circular clip before the ring is stroked.
            canvas.restoreToCount(wood);
            paint.setColorFilter(null);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setColor(colorOf(R.color.zz_quest_edge));
            bounds.inset(3f * density, 3f * density);
            canvas.drawOval(bounds, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        if (type == BOULDER || type == GREEN_BOULDER)
        {
            // shadow is the same object as bounds, not a copy.
            RectF shadow = bounds;
            // The contact shadow is centred 6.5% of the height above the bottom edge, with a
            // radius of half the width.
            float y = shadow.bottom - shadow.height() * 0.065f;
            paint.setShader(new RadialGradient(shadow.centerX(), y, shadow.width() * 0.50f,
                    colorOf(R.color.zz_learning_contact_shadow), Color.TRANSPARENT,
                    Shader.TileMode.CLAMP));
            int saved = canvas.save();
            // Scaling y by 0.22 around the shadow centre flattens the circle into an ellipse: a
            // 100 px wide piece gets a shadow 100 px across and 22 px tall.
            canvas.scale(1f, 0.22f, shadow.centerX(), y);
            canvas.drawCircle(shadow.centerX(), y, shadow.width() * 0.50f, paint);
            canvas.restoreToCount(saved);
            paint.setShader(null);
            paint.setAlpha(pressed ? 205 : 255);
            // GREEN_BOULDER is always tinted green, whatever isDarkNow returns; other boulders
            // multiply by the night wood colour only when it returns true.
            if (type == GREEN_BOULDER)
            {
                paint.setColorFilter(new PorterDuffColorFilter(
                        colorOf(R.color.zz_learning_green_light), PorterDuff.Mode.MULTIPLY));
            }
            else if (ThemeHelper.isDarkNow(context))
            {
                paint.setColorFilter(new PorterDuffColorFilter(
                        colorOf(R.color.zz_learning_night_wood_light), PorterDuff.Mode.MULTIPLY));
            }
            canvas.drawBitmap(BOULDER_BITMAP, null, bounds, paint);
            paint.setAlpha(255);
            paint.setColorFilter(null);
            return;
        }
        if (type == WOOD_PLANK || type == GREEN_WOOD_PLANK || type == STONE_PLATE
                || type == WOOD_ROUND)
        {
            // A green plank whose width and height differ by under 8 dp counts as round and uses
            // the stone texture, like STONE_PLATE and WOOD_ROUND.
            boolean round = type == STONE_PLATE || type == WOOD_ROUND
                    || (type == GREEN_WOOD_PLANK
                    && Math.abs(bounds.width() - bounds.height()) < 8f * density);
            Bitmap texture = round ? STONE_BITMAP : WOOD_BITMAP;
            paint.setShader(null);
            paint.setAlpha(pressed ? 205 : 255);
            if (type == GREEN_WOOD_PLANK)
            {
                paint.setColorFilter(new PorterDuffColorFilter(
                        colorOf(R.color.zz_learning_green_light), PorterDuff.Mode.MULTIPLY));
            }
            else if (ThemeHelper.isDarkNow(context))
            {
                paint.setColorFilter(new PorterDuffColorFilter(
                        colorOf(R.color.zz_learning_night_wood_light), PorterDuff.Mode.MULTIPLY));
            }
            if (round)
            {
                // Round pieces stretch the whole texture into bounds.
                canvas.drawBitmap(texture, null, bounds, paint);
            }
            else
            {
                // Draw the plank in three horizontal slices: both ends keep their shape,
                // only the middle slice is stretched.
                float endWidth = Math.min(bounds.width() * 0.28f, bounds.height() * 0.72f);
                // With bounds of 200×50 px, endWidth is min(56, 36) = 36; a 400 px wide texture
                // gives sourceInset 72, so source 0–72 maps to 0–36, 72–328 to 36–164 and 328–400
                // to 164–200.
                int textureWidth = texture.getWidth();
                int textureHeight = texture.getHeight();
                int sourceInset = (int) (textureWidth * 0.18f);
                canvas.drawBitmap(texture,
                        new Rect(0, 0, sourceInset, textureHeight),
                        new RectF(bounds.left, bounds.top, bounds.left + endWidth, bounds.bottom),
                        paint);
                canvas.drawBitmap(texture,
                        new Rect(sourceInset, 0, textureWidth - sourceInset, textureHeight),
                        new RectF(bounds.left + endWidth, bounds.top,
                                bounds.right - endWidth, bounds.bottom),
                        paint);
                canvas.drawBitmap(texture,
                        new Rect(textureWidth - sourceInset, 0, textureWidth, textureHeight),
                        new RectF(bounds.right - endWidth, bounds.top, bounds.right, bounds.bottom),
                        paint);
            }
            paint.setAlpha(255);
            paint.setColorFilter(null);
            return;
        }
        // Both shapes are a centred oval 34 dp tall, as wide as bounds minus 6 dp but at most 80
        // dp.
        if (type == GOLD_PLATE || type == STONE_DISC)
        {
            float width = Math.min(bounds.width() - 6f * density, 80f * density);
            bounds.set(
                    bounds.centerX() - width / 2f,
                    bounds.centerY() - 17f * density,
                    bounds.centerX() + width / 2f,
                    bounds.centerY() + 17f * density);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            // STONE_DISC is only the dark outline of that oval.
            if (type == STONE_DISC)
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(colorOf(R.color.zz_learning_stone_dark));
                canvas.drawOval(bounds, paint);
                paint.setStyle(Paint.Style.FILL);
                return;
            }
            // The gold plate is layered: a dark copy 3 dp lower as a shadow, the gradient oval,
            // then a lighter oval inset 7 by 6 dp with a gold outline.
            paint.setColor(colorOf(R.color.zz_learning_stone_dark));
            canvas.drawOval(new RectF(
                    bounds.left,
                    bounds.top + 3f * density,
                    bounds.right,
                    bounds.bottom + 3f * density),
                    paint);
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    colorOf(R.color.zz_learning_plate_light),
                    colorOf(R.color.zz_learning_gold), Shader.TileMode.CLAMP));
            canvas.drawOval(bounds, paint);
            paint.setShader(null);
            bounds.inset(7f * density, 6f * density);
            paint.setColor(colorOf(R.color.zz_learning_plate_light));
            canvas.drawOval(bounds, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(colorOf(R.color.zz_learning_gold));
            canvas.drawOval(bounds, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        // Paper is drawn as a nine-slice: a 28 dp rounded paper-coloured base, then the texture
        // cut into a 3×3 grid whose corners keep a fixed border size while edges and centre
        // stretch.
        if (type == PAPER_TILE)
        {
            paint.setShader(null);
            paint.setColor(colorOf(R.color.zz_quest_paper));
            canvas.drawRoundRect(bounds, 28f * density, 28f * density, paint);
            // Source columns split at 16% and 84% of the texture width; source rows start at 24.5%
            // of the height, so the band above that is never drawn, and split at 35% and 88%.
            float left = PAPER_BITMAP.getWidth() * 0.16f;
            float right = PAPER_BITMAP.getWidth() * 0.84f;
            float top = PAPER_BITMAP.getHeight() * 0.245f;
            float bottom = PAPER_BITMAP.getHeight() * 0.88f;
            // The destination border is 24 dp or 24% of the shorter side, whichever is smaller: at
            // density 2 a 200×100 px tile gets min(48, 24) = 24 px.
            float border = Math.min(24f * density,
                    Math.min(bounds.width(), bounds.height()) * 0.24f);
            float[] sx = new float[]{0f, left, right, PAPER_BITMAP.getWidth()};
            float[] sy = new float[]{top, PAPER_BITMAP.getHeight() * 0.35f, bottom, PAPER_BITMAP.getHeight()};
            float[] dx = new float[]{bounds.left, bounds.left + border,
                    bounds.right - border, bounds.right};
            float[] dy = new float[]{bounds.top, bounds.top + border,
                    bounds.bottom - border, bounds.bottom};
            if (ThemeHelper.isDarkNow(context))
            {
                paint.setColorFilter(new PorterDuffColorFilter(
                        colorOf(R.color.zz_quest_paper), PorterDuff.Mode.MULTIPLY));
            }
            // Cell (row, column) maps the source span sx/sy[i..i+1] onto the destination span
            // dx/dy[i..i+1]; the int casts drop fractional source pixels.
            for (int row = 0; row < 3; row++)
            {
                for (int column = 0; column < 3; column++)
                {
                    canvas.drawBitmap(
                            PAPER_BITMAP,
                            new Rect((int) sx[column], (int) sy[row], (int) sx[column + 1],
                                    (int) sy[row + 1]),
                            new RectF(dx[column], dy[row], dx[column + 1], dy[row + 1]),
                            paint);
                }
            }
            paint.setColorFilter(null);
            return;
        }
        // Reached only when type matches none of the branches above: a rounded body over a dark
        // copy 3 dp lower, a vertical gradient chosen by type and isDarkNow, then a gold outline 3
        // dp inside.
        bounds.inset(2f * density, 2f * density);
        float radius;
        if (type == STONE_PLATE || type == WOOD_ROUND)
        {
            radius = bounds.width() / 2f;
        }
        else
        {
            radius = (type == GOLD_PLATE ? bounds.height() / 2f : 18f * density);
        }
        int start = colorOf(R.color.zz_forest_wood_light);
        int end = colorOf(R.color.zz_forest_wood_dark);
        if (ThemeHelper.isDarkNow(context))
        {
            start = colorOf(R.color.zz_learning_night_wood_light);
            end = colorOf(R.color.zz_learning_night_wood_dark);
        }
        if (type == GREEN_WOOD_PLANK)
        {
            start = colorOf(R.color.zz_learning_green_light);
            end = colorOf(R.color.zz_learning_green_dark);
        }
        if (type == STONE_PLATE)
        {
            start = colorOf(ThemeHelper.isDarkNow(context)
                    ? R.color.zz_learning_night_wood_light : R.color.zz_learning_stone_light);
            end = colorOf(ThemeHelper.isDarkNow(context)
                    ? R.color.zz_learning_night_wood_dark : R.color.zz_learning_stone_dark);
        }
        if (type == GREEN_WOOD_PLANK
                && Math.abs(bounds.width() - bounds.height()) < 4f * density)
        {
            radius = bounds.width() / 2f;
        }
        if (type == GOLD_PLATE)
        {
            bounds.inset(3f * density, 11f * density);
            radius = bounds.height() / 2f;
            start = colorOf(R.color.zz_learning_plate_light);
            end = colorOf(R.color.zz_learning_gold);
        }
        paint.setColor(colorOf(R.color.zz_forest_wood_dark));
        canvas.drawRoundRect(new RectF(bounds.left, bounds.top + 3f * density,
                        bounds.right, bounds.bottom + 3f * density),
                radius, radius, paint);
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                start, end, Shader.TileMode.CLAMP));
        paint.setAlpha(pressed ? 205 : 255);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(colorOf(R.color.zz_learning_gold));
        bounds.inset(3f * density, 3f * density);
        // The inner outline's corner radius shrinks by the 3 dp inset, clamped at zero so a small
        // radius never goes negative.
        canvas.drawRoundRect(bounds, Math.max(0f, radius - 3f * density),
                Math.max(0f, radius - 3f * density), paint);
        if (type == WOOD_PLANK || type == GREEN_WOOD_PLANK)
        {
            paint.setStrokeWidth(0.7f * density);
            paint.setAlpha(70);
            for (int line = 1; line < 4; line++)
            {
                float y = bounds.top + bounds.height() * line / 4f;
                Path grainLine = new Path();
                grainLine.moveTo(bounds.left + 10f * density, y);
                grainLine.cubicTo(
                        bounds.centerX() - 20f * density, y - 3f * density,
                        bounds.centerX() + 20f * density, y + 4f * density,
                        bounds.right - 10f * density, y);
                canvas.drawPath(grainLine, paint);
            }
            paint.setAlpha(255);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onStateChange(int[] states)
    {
        boolean nextPressed = false;
        for (int state : states)
        {
            // Focus counts as pressed, so a focused piece shows the same dimmed look as a touched
            // one.
            nextPressed |= state == android.R.attr.state_pressed
                    || state == android.R.attr.state_focused;
        }
        // Invalidating only on a real change avoids needless redraws, and the return value tells
        // the framework whether the appearance changed.
        boolean changed = nextPressed != pressed;
        pressed = nextPressed;
        if (changed) invalidateSelf();
        return changed;
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Alpha and filter go to layerPaint, not paint, so draw applies them once to the whole
        // piece.
        layerPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        layerPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        // Pieces have transparent corners and shadows, and a resting CHIP draws nothing at all, so
        // they are never reported as opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful()
    {
        // Returning true makes the framework pass state changes to onStateChange.
        return true;
    }
}
