/*
 * Draws one round's two-slot game scene onto a Canvas, with every coordinate given as a fraction
 * of the width w and height h. The round's settings come from a JSONObject. drawScene picks one of
 * two layouts from the round's visualSymbols189 flag: flat shapes built from rounded rectangles,
 * or the picture-based drawVisualScene. Both layouts then place the round's object at the anchor
 * returned by scenePosition. drawScene copies the visual flags into fields on every call, and
 * drawObject and drawSymbol read them to choose drawable names, so those helpers follow the flags
 * of the round drawn most recently.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SymbolSceneRenderer {
    public final Context context;
    /**
     * One paint is shared by every helper, and each fill helper sets its color and style again
     * before drawing, so no caller may rely on the state a previous draw left behind.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Keyed by resolved symbol name or resource name and never cleared, so each distinct name
     * keeps one instance for the renderer's lifetime. drawSymbol and drawImageAt share this map,
     * so a name reused by both gets whichever drawable was created first.
     */
    public final Map<String, Drawable> drawableCache = new HashMap<>();
    /**
     * Both visual flags are overwritten from the round at the start of every drawScene call and
     * then read by drawObject, drawSymbol and drawVisualScene.
     */
    public boolean visualSymbols189;
    public boolean visualSymbols301;
    /**
     * Created lazily the first time an arrows scene is drawn with visualSymbols301 set, then
     * reused.
     */
    public PlantSketchView.PlantRenderer arrowDrawable;

    public SymbolSceneRenderer(Context context) { this.context = context; }

    // Anchor point of the object placed in the given slot of the scene.
    public static PointF scenePosition(JSONObject round, int slot, float w, float h) {
        String scene = round.optString("sceneType");
        boolean visual = round.optBoolean("visualSymbols189");
        // The visual positions follow the table and box pictures drawn by drawVisualScene, and the
        // height formulas repeat the ones used there so the object lands on the picture.
        if (visual) {
            // Example with w=1000 and h=800: min(230, 232) gives 230.
            float objectSize = Math.min(w * .23f, h * .29f);
            if (scene.equals("storage")) {
                return new PointF(w * (slot == 0 ? .25f : .75f), h * .55f);
            }
            if (scene.equals("bearTable")) {
                // The table height is capped at 48% of h or by a 68%-wide image kept at 455:283.
                // With w=1000 and h=800 that is min(384, about 423) = 384. Slot 0 rests on the
                // tabletop at 368 - 103.5 = 264.5, and slot 1 rises from the table's bottom edge
                // at 368 + 384 - 115 = 637.
                float tableHeight = Math.min(h * .48f, w * .68f * 283f / 455f);
                float y = h * .46f;
                float lift;
                if (slot == 0) {
                    lift = objectSize * .45f;
                } else {
                    y += tableHeight;
                    lift = objectSize * .5f;
                }
                return new PointF(w * .5f, y - lift);
            }
            if (scene.equals("bearBox")) {
                // With w=1000 and h=800 the box height is min(344, about 291.2) = 291.2. Slot 0
                // sits in the box's middle at 384 + 139.8 = 523.8. The other slot sits beside the
                // box near its base, at x=760 and y=384 + 291.2 - 110.4 = 564.8.
                float boxHeight = Math.min(h * .43f, w * .44f * 276f / 417f);
                return new PointF((slot == 0 ? .3f : .76f) * w,
                    slot == 0 ? h * .48f + boxHeight * .48f : h * .48f + boxHeight - objectSize * .48f);
            }
        }
        // These are the non-visual positions, also reached by visual rounds whose scene is none of
        // the three above. Any slot other than 0 takes the second position.
        if (scene.equals("storage")) return new PointF(w * (slot == 0 ? .25f : .75f), h * .46f);
        if (scene.equals("bearTable")) return new PointF(w * .5f, h * (slot != 0 ? .74f : .30f));
        if (scene.equals("bearBox")) return new PointF(w * (slot == 0 ? .3f : .76f), h * .64f);
        if (scene.equals("twoBoxes")) return new PointF(w * (slot == 0 ? .25f : .75f), h * .64f);
        if (scene.equals("sky")) return new PointF((slot == 0 ? .27f : .73f) * w, h * .43f);
        if (scene.equals("friends")) {
            float x = slot == 0 ? .47f : .82f;
            // swap mirrors x about the centre, so slot 0 moves from .47 to .53 of the width.
            return new PointF(w * (round.optBoolean("swap") ? 1f - x : x), h * .62f);
        }
        // Every other scene type, including bookwash and arrows, falls to this bottom-row default.
        return new PointF(w * (slot == 0 ? .25f : .75f), h * .79f);
    }

    /**
     * The resource id is resolved through the context, and the style is reset to FILL because
     * every helper expects filled shapes.
     */
    public void paintColor(int resId) {
        paint.setColor(context.getColor(resId));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * flash picks the slot of the retained object in the sky scene. moment picks the object's slot
     * unless the round's interaction is "locate".
     */
    public void drawScene(Canvas canvas, JSONObject round, int moment, int flash, float w, float h) {
        visualSymbols301 = round.optBoolean("visualSymbols301");
        visualSymbols189 = round.optBoolean("visualSymbols189");
        // The visual layout draws its own object, so this method returns early instead of also
        // drawing the flat shapes.
        if (visualSymbols189) {
            drawVisualScene(canvas, round, moment, flash, w, h);
            return;
        }
        String scene = round.optString("sceneType");
        String object = round.optString("object");
        String cue = round.optString("cue");
        boolean swap = round.optBoolean("swap");
        if (scene.equals("sky")) {
            drawRoundRect(canvas, w * .04f, h * .03f, w * .96f, h * .86f, R.color.zz_sort_blue, w * .04f);
            // The accent strip overlaps the bottom of the blue panel to form the ground.
            drawRoundRect(canvas, w * .04f, h * .78f, w * .96f, h * .94f, R.color.zz_game_accent, w * .03f);
            if (round.has("retainedObject")) {
                PointF located = scenePosition(round, flash, w, h);
                drawObject(canvas, round.optString("retainedObject"), located.x, located.y, Math.min(w * .25f, h * .30f));
            }
        } else if (scene.equals("bearTable")) {
            drawRoundRect(canvas, w * .16f, h * .47f, w * .84f, h * .53f, R.color.zz_mw_wood_dark, w * .025f);
            drawRoundRect(canvas, w * .19f, h * .52f, w * .25f, h * .94f, R.color.zz_mw_wood, w * .012f);
            drawRoundRect(canvas, w * .75f, h * .52f, w * .81f, h * .94f, R.color.zz_mw_wood, w * .012f);
        } else if (scene.equals("bearBox")) {
            drawRoundRect(canvas, w * .08f, h * .38f, w * .52f, h * .89f, R.color.zz_mw_wood_dark, w * .025f);
            drawRoundRect(canvas, w * .10f, h * .40f, w * .50f, h * .87f, R.color.zz_mw_wood, w * .02f);
        } else if (scene.equals("twoBoxes")) {
            for (int box = 0; box < 2; box++) {
                float cx = w * (box == 0 ? .25f : .75f);
                drawRoundRect(canvas, cx - w * .20f, h * .35f, cx + w * .20f, h * .88f, R.color.zz_mw_wood_dark, w * .025f);
                drawRoundRect(canvas, cx - w * .18f, h * .37f, cx + w * .18f, h * .86f, R.color.zz_mw_wood, w * .02f);
            }
        } else if (scene.equals("friends")) {
            // A single bear figure stands on the left, or on the right when swap is set.
            drawSymbol(canvas, "小熊", w * (swap ? .85f : .15f), h * .62f,
                Math.min(w * .23f, h * .40f));
        } else {
            for (int box = 0; box < 2; box++) {
                float cx = w * (box == 0 ? .25f : .75f);
                // Box 0 is the receiver unless swap is set, which flips it: with swap=true, box 1
                // becomes the receiver.
                boolean receiver = (box == 0) != swap;
                if (scene.equals("storage")) {
                    drawRoundRect(canvas, cx - w * .20f, h * .26f, cx + w * .20f, h * .62f, R.color.zz_mw_wood_dark, w * .025f);
                    drawRoundRect(canvas, cx - w * .17f, h * .29f, cx + w * .17f, h * .59f, R.color.zz_mw_wood, w * .018f);
                    drawBadge(canvas, receiver ? "cup" : "ball", cx, h * .16f, Math.min(w * .17f, h * .22f));
                } else if (scene.equals("bookwash")) {
                    if (receiver) {
                        drawRoundRect(canvas, cx - w * .18f, h * .31f, cx + w * .18f, h * .63f, R.color.zz_mw_wood_dark, w * .02f);
                        drawRoundRect(canvas, cx - w * .16f, h * .33f, cx + w * .16f, h * .60f, R.color.zz_mw_wood, w * .02f);
                        drawSymbol(canvas, "book", cx, h * .45f, Math.min(w * .29f, h * .34f));
                    } else {
                        drawFaucet(canvas, cx, h * .37f, Math.min(w * .30f, h * .32f));
                        drawRoundRect(canvas, cx - w * .17f, h * .52f, cx + w * .17f, h * .62f, R.color.zz_sort_blue, w * .08f);
                    }
                    // drawObject already draws sign objects as badges, so the header badges are
                    // left out for them.
                    if (!object.endsWith("sign")) drawBadge(canvas, receiver ? "book" : "wash", cx, h * .18f, Math.min(w * .13f, h * .16f));
                } else if (scene.equals("arrows")) {
                    drawSymbol(canvas, receiver ? "house" : "plant", cx, h * .44f, Math.min(w * .32f, h * .38f));
                }
            }
            if (scene.equals("arrows")) {
                // The arrow is drawn around a translated origin, so scale(-1, 1) mirrors it to
                // point left. save and restore keep that transform from reaching later drawing.
                canvas.save();
                canvas.translate(w * .5f, h * .15f);
                if (cue.equals("left")) canvas.scale(-1f, 1f);
                paintColor(R.color.zz_game_accent);
                Path arrow = new Path();
                float size = Math.min(w * .16f, h * .18f);
                // The polygon runs a shaft from -size to .25·size and a head whose tip is at
                // (size, 0).
                arrow.moveTo(-size, -size * .22f);
                arrow.lineTo(size * .25f, -size * .22f);
                arrow.lineTo(size * .25f, -size * .55f);
                arrow.lineTo(size, 0);
                arrow.lineTo(size * .25f, size * .55f);
                arrow.lineTo(size * .25f, size * .22f);
                arrow.lineTo(-size, size * .22f);
                arrow.close();
                canvas.drawPath(arrow, paint);
                canvas.restore();
            }
        }
        // optInt returns 0 when target is absent, so a locate round without one uses slot 0.
        int target = round.optString("interaction").equals("locate") ? round.optInt("target") : moment;
        // A target of 2 or more is not a slot, so the object goes to the top centre, or in arrows
        // scenes lower down at .61 of the height.
        PointF located = target < 2 ? scenePosition(round, target, w, h) : new PointF(w * .5f, h * .13f);
        if (target >= 2 && scene.equals("arrows")) located.y = h * .61f;
        float objectSize = Math.min(w * .23f, h * .29f);
        drawObject(canvas, object, located.x, located.y, objectSize);
        // The front strip of the box is painted after the object, so an object in slot 0 looks
        // like it is inside the box. Reversing the order would hide this effect.
        if (scene.equals("bearBox") && target == 0) {
            drawRoundRect(canvas, w * .08f, h * .76f, w * .52f, h * .89f, R.color.zz_mw_wood, w * .015f);
        }
    }

    public void drawVisualScene(Canvas canvas, JSONObject round, int moment, int flash, float w, float h) {
        String scene = round.optString("sceneType");
        boolean swap = round.optBoolean("swap");
        Path clip = new Path();
        RectF bounds = new RectF(w * .025f, h * .025f, w * .975f, h * .975f);
        clip.addRoundRect(bounds, w * .035f, w * .035f, Path.Direction.CW);
        // This save pairs with the final restore, so everything drawn in this method stays inside
        // the rounded inset frame.
        canvas.save();
        canvas.clipPath(clip);
        drawImageAt(canvas, round.optString("visualBackground183"), 0, 0, w, h);
        // Computed before the branches because the bearBox front overlay at the end uses it too.
        float boxHeight = Math.min(h * .43f, w * .44f * 276f / 417f);
        if (scene.equals("bearTable")) {
            float height = Math.min(h * .48f, w * .68f * 283f / 455f);
            // The width is rebuilt from the chosen height at 455:283, so the table is centred
            // without stretching: a height of 384 gives a width of about 617.6.
            float visibleWidth = height * 455f / 283f;
            drawImageAt(canvas, "v189:table", w * .5f - visibleWidth / 2f, h * .46f, w * .5f + visibleWidth / 2f, h * .46f + height);
        } else if (scene.equals("bearBox")) {
            drawImageAt(canvas, "v189:box", w * .08f, h * .48f, w * .52f, h * .48f + boxHeight);
        } else if (scene.equals("twoBoxes")) {
            for (int box = 0; box < 2; box++) {
                float cx = w * (box == 0 ? .25f : .75f);
                drawImageAt(canvas, "v189:cubby", cx - w * .21f, h * .34f, cx + w * .21f, h * .85f);
            }
        } else if (scene.equals("friends")) {
            drawSymbol(canvas, "小熊", w * (swap ? .85f : .15f), h * .62f, Math.min(w * .23f, h * .40f));
        } else if (scene.equals("sky")) {
            if (round.has("retainedObject")) {
                PointF located = scenePosition(round, flash, w, h);
                drawObject(canvas, round.optString("retainedObject"), located.x, located.y,
                    Math.min(w * .25f, h * .30f));
            }
        } else if (scene.equals("arrows") && visualSymbols301) {
            if (arrowDrawable == null) arrowDrawable = new PlantSketchView.PlantRenderer(context);
            for (int box = 0; box < 2; box++) {
                float cx = w * (box == 0 ? .25f : .75f);
                // The receiver side gets the house picture, and the other side gets a plant drawn
                // by the renderer, with 4 and false passed as they stand.
                if ((box == 0) != swap) {
                    drawImageAt(canvas, "v184:house", cx - w * .20f, h * .28f, cx + w * .20f, h * .62f);
                } else {
                    arrowDrawable.drawPlant(canvas,
                        new RectF(cx - w * .20f, h * .28f, cx + w * .20f, h * .62f), 4, false);
                }
            }
            canvas.save();
            canvas.translate(w * .5f, h * .14f);
            if (round.optString("cue").equals("left")) canvas.scale(-1f, 1f);
            paint.setStyle(Paint.Style.FILL);
            // A fixed ARGB green is used here rather than a color resource.
            paint.setColor(0xFF368548);
            float size = Math.min(w * .16f, h * .18f);
            Path arrow = new Path();
            arrow.moveTo(-size, -size * .2f);
            arrow.lineTo(size * .25f, -size * .2f);
            arrow.lineTo(size * .25f, -size * .55f);
            arrow.lineTo(size, 0);
            arrow.lineTo(size * .25f, size * .55f);
            arrow.lineTo(size * .25f, size * .2f);
            arrow.lineTo(-size, size * .2f);
            arrow.close();
            canvas.drawPath(arrow, paint);
            canvas.restore();
        } else {
            for (int box = 0; box < 2; box++) {
                float cx = w * (box == 0 ? .25f : .75f);
                boolean receiver = (box == 0) != swap;
                if (scene.equals("storage")) {
                    drawImageAt(canvas, "v189:cubby", cx - w * .20f, h * .26f, cx + w * .20f, h * .70f);
                    drawBadge(canvas, receiver ? "cup" : "ball", cx, h * .15f, Math.min(w * .16f, h * .21f));
                } else if (scene.equals("bookwash")) {
                    drawImageAt(canvas, receiver ? "v189:bookshelf" : "v189:sink", cx - w * .20f, h * .28f, cx + w * .20f, h * .65f);
                    if (!round.optString("object").endsWith("sign")) drawBadge(canvas, receiver ? "book" : "wash", cx, h * .15f, Math.min(w * .13f, h * .17f));
                }
            }
        }
        int target = round.optString("interaction").equals("locate") ? round.optInt("target") : moment;
        PointF located = target < 2 ? scenePosition(round, target, w, h) : new PointF(w * .5f, h * .13f);
        // Only with visualSymbols301 does an off-slot target in arrows scenes move down to .64 of
        // the height.
        if (visualSymbols301 && scene.equals("arrows") && target >= 2) located.y = h * .64f;
        drawObject(canvas, round.optString("object"), located.x, located.y, Math.min(w * .23f, h * .29f));
        if (scene.equals("bearBox") && target == 0) {
            canvas.save();
            float left = w * .08f;
            float top = h * .48f;
            float right = w * .52f;
            float bottom = top + boxHeight;
            // The clip keeps the lower 36% of the box rectangle, so redrawing the box image covers
            // only its front lip over the object in slot 0. The inner save and restore drop this
            // clip but keep the outer frame clip.
            canvas.clipRect(left, top + boxHeight * .64f, right, bottom);
            drawImageAt(canvas, "v189:box", left, top, right, bottom);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Every part is placed as an offset from (cx, cy) scaled by size, and the three drops are
     * spaced .14·size apart below the spout.
     */
    public void drawFaucet(Canvas canvas, float cx, float cy, float size) {
        drawRoundRect(canvas, cx - size * .32f, cy - size * .04f, cx + size * .15f, cy + size * .09f, R.color.zz_game_accent, size * .05f);
        drawRoundRect(canvas, cx - size * .32f, cy - size * .15f, cx - size * .21f, cy + size * .20f, R.color.zz_game_accent, size * .03f);
        drawRoundRect(canvas, cx + size * .06f, cy, cx + size * .19f, cy + size * .18f, R.color.zz_game_accent, size * .03f);
        drawRoundRect(canvas, cx - size * .16f, cy - size * .17f, cx + size * .07f, cy - size * .10f, R.color.zz_game_accent, size * .02f);
        paintColor(R.color.zz_sort_blue);
        for (int drop = 0; drop < 3; drop++) canvas.drawOval(cx + size * .08f, cy + size * (.25f + drop * .14f), cx + size * .15f, cy + size * (.34f + drop * .14f), paint);
    }

    public void drawObject(Canvas canvas, String object, float cx, float cy, float size) {
        // In the visual layout, sun and cloud go to drawSymbol, which maps them to image names
        // instead of drawing them as vector shapes.
        if (visualSymbols189 && (object.equals("sun") || object.equals("cloud"))) {
            drawSymbol(canvas, object, cx, cy, size);
            return;
        }
        if (object.equals("booksign") || object.equals("washsign")) {
            drawBadge(canvas, object.equals("booksign") ? "book" : "wash", cx, cy, size * .75f);
        } else if (object.equals("sun")) {
            paintColor(R.color.zz_game_sun);
            // The eight rays are each turned another 45 degrees about the centre, and the save and
            // restore around each ray undo its rotation.
            for (int ray = 0; ray < 8; ray++) {
                canvas.save();
                canvas.rotate(ray * 45, cx, cy);
                canvas.drawRoundRect(cx - size * .045f, cy - size * .49f, cx + size * .045f, cy - size * .31f, size * .03f, size * .03f, paint);
                canvas.restore();
            }
            canvas.drawCircle(cx, cy, size * .26f, paint);
        } else if (object.equals("cloud")) {
            paintColor(R.color.zz_reading_paper);
            canvas.drawOval(cx - size * .47f, cy - size * .18f, cx + size * .47f, cy + size * .21f, paint);
            canvas.drawCircle(cx - size * .17f, cy - size * .09f, size * .20f, paint);
            canvas.drawCircle(cx + size * .12f, cy - size * .18f, size * .25f, paint);
        } else {
            drawSymbol(canvas, object, cx, cy, size);
        }
    }

    public void drawSymbol(Canvas canvas, String symbol, float cx, float cy, float size) {
        String resolved = symbol;
        // The rabbit mapping needs only visualSymbols301. The further mappings under
        // visualSymbols189 apply only to the listed names, and every other name passes through
        // unchanged.
        if (visualSymbols301 && resolved.equals("小兔")) resolved = "v194:rabbit";
        if (visualSymbols189) {
            if (resolved.equals("cup")) resolved = "v183:cup";
            else if (resolved.equals("ball")) resolved = "v183:play-ball";
            else if (resolved.equals("sun")) resolved = "v183:sun";
            else if (resolved.equals("cloud")) resolved = "v189:cloud";
            else if (resolved.equals("book")) resolved = "v183:book";
            else if (resolved.equals("小熊")) resolved = "v242:objects:4";
        }
        Drawable drawable = drawableCache.get(resolved);
        if (drawable == null) {
            // Names are tried in a fixed order: known resource, then plain "cup", then cast role,
            // then a generic prop. Plain "cup" arrives here only when visualSymbols189 is off, and
            // because the cache is keyed by the resolved name, one symbol can hold two entries
            // across modes.
            if (ResourceDrawable.hasResource(resolved)) drawable = new ResourceDrawable(context, resolved);
            else if (resolved.equals("cup")) drawable = new CupDrawable(context, "杯子");
            else if (CastMemberDrawable.roleIndexOf(resolved) >= 0) drawable = new CastMemberDrawable(context, resolved);
            else drawable = new GamePropDrawable(context, resolved);
            drawableCache.put(resolved, drawable);
        }
        // The bounds form a square of side size centred on (cx, cy), rounded to whole pixels: size
        // 230 at (500, 400) gives 385..615 across and 285..515 down.
        float r = size / 2f;
        drawable.setBounds(Math.round(cx - r), Math.round(cy - r), Math.round(cx + r), Math.round(cy + r));
        drawable.draw(canvas);
    }

    /**
     * On a cache miss this always builds a resource drawable and stretches it to the given
     * rectangle, with no aspect-ratio correction.
     */
    public void drawImageAt(Canvas canvas, String resource, float left, float top, float right, float bottom) {
        Drawable drawable = drawableCache.get(resource);
        if (drawable == null) {
            drawable = new ResourceDrawable(context, resource);
            drawableCache.put(resource, drawable);
        }
        drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        drawable.draw(canvas);
    }

    public void drawRoundRect(Canvas canvas, float left, float top, float right, float bottom, int color, float radius) {
        paintColor(color);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    /**
     * The badge is a dark square of side 1.1·size framing a paper square of side size. Its content
     * is drawn at .86·size, except "wash", which becomes a faucet at .9·size raised by .1·size.
     */
    public void drawBadge(Canvas canvas, String symbol, float cx, float cy, float size) {
        drawRoundRect(canvas, cx - size * .55f, cy - size * .55f, cx + size * .55f, cy + size * .55f, R.color.zz_mw_wood_dark, size * .12f);
        drawRoundRect(canvas, cx - size * .5f, cy - size * .5f, cx + size * .5f, cy + size * .5f, R.color.zz_reading_paper, size * .1f);
        if (symbol.equals("wash")) drawFaucet(canvas, cx, cy - size * .1f, size * .9f);
        else drawSymbol(canvas, symbol, cx, cy, size * .86f);
    }
}
