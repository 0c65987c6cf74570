/*
 * Draws and drives an interactive picture panel whose layout depends on the panel type ("gentle",
 * "washstory", "foldguide", "picturemessage") and on a stage number derived from the controller's
 * config and session values. Touches are mapped into a centred 100x100 board and become either a
 * drag along a two-point path from the config key "drag309" or, for "picturemessage", a tap on a
 * stage-specific hit region; an accepted gesture calls controller.performAction. Drag progress or
 * transition progress feeds a single 0..1 value that every drawing helper interpolates with lerp.
 * All helpers share one mutable Paint, so each sets the colour, style and effects it needs before
 * drawing, and the nested icon drawable reuses the same helpers and Paint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LanguageSpatialView extends ScenePanelView {
    /**
     * Six frame drawables loaded in the constructor and addressed by index 0..5 through drawFrame;
     * drawScene draws nothing of its own when frames[0] is null.
     */
    public final Drawable[] frames = new Drawable[6];
    public final Drawable houseIcon;
    /**
     * Shared by every helper; setPaintColor4 resets colour, fill style and path effect, and
     * helpers that change alpha or shader restore them before returning.
     */
    public final Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean dragging;
    public boolean tapPending;
    /**
     * Latched once the finger strays more than 18 board units off the drag path; only resetDrag
     * clears it, so a drag that leaves the path cannot complete.
     */
    public boolean moved;
    /**
     * Action index chosen by a tap on ACTION_DOWN, or -1 when no region was hit.
     */
    public int pressedIndex = -1;
    /**
     * Kept in raw pixels rather than board units because the touch slop it is compared with is in
     * pixels.
     */
    public float dragStartX;
    public float dragStartY;
    /**
     * Drag progress in 0..1, the touch point projected onto the drag path; drawScene uses it
     * instead of the transition progress while dragging.
     */
    public float progress3;
    /**
     * Holds [[startX, startY], [endX, endY]] in board units while a drag is live, null otherwise.
     */
    public JSONArray dragPoints;
    /**
     * Session values as a string at touch-down; any later event that sees a different string
     * abandons the gesture. resetDrag does not clear it, so startTransition can still pass it on
     * after the drag resets.
     */
    public String lastState = "";
    /**
     * True only while performAction runs for a completed drag, routing startTransition to
     * commitIfCurrent.
     */
    public boolean performingClick;

    public LanguageSpatialView(Context context, SceneLayout scene, View view) {
        super(context, scene, view);
        setTag("language309-panel");
        for (int i = 0; i < 6; i++) frames[i] = new ResourceDrawable(context, "v309:toys:" + i);
        houseIcon = new ResourceDrawable(context, "v307:toys:2");
    }

    /**
     * Icon drawables are drawn by the nested ToyIconDrawable using this view's helpers.
     */
    @Override public Drawable createIconDrawable(String name) { return new ToyIconDrawable(name); }

    @Override public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        float boardSize = Math.min(scene.getWidth(), scene.getHeight());
        if (boardSize <= 0F) return false;
        // Map the touch into the centred 100x100 board space.
        float x = (event.getX() - (scene.getWidth() - boardSize) / 2F) * 100F / boardSize;
        float y = (event.getY() - (scene.getHeight() - boardSize) / 2F) * 100F / boardSize;
        // Any non-interactive session, unfocused window, running transition, cancel or second
        // pointer aborts the gesture and consumes the event.
        if (!controller.session.isInteractive() || !controller.windowFocused || isTransitioning() ||
                action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
            resetDrag();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            resetDrag();
            // Snapshot compared on every later event and in refreshActions.
            lastState = controller.session.values().toString();
            dragStartX = event.getX();
            dragStartY = event.getY();
            // A drag starts only when the down point is within 16 board units of the first path
            // point; otherwise the path is dropped and the tap check runs.
            dragPoints = controller.config.optJSONArray("drag309");
            if (dragPoints != null) {
                JSONArray start = dragPoints.optJSONArray(0);
                if (Math.hypot(x - start.optDouble(0), y - start.optDouble(1)) < 16) {
                    dragging = true;
                    scene.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                } else dragPoints = null;
            }
            // Stage 0 hit boxes cover the book at x 28 (index 0, x 9..47) and the house at x 74
            // (index 1, x 55..93), matching where drawScene places them; stage 2 accepts the whole
            // card. Returns false when nothing was hit.
            if (type.equals("picturemessage")) {
                int stage = getStage();
                if (stage == 0 && y > 30 && y < 78) {
                    if (Math.abs(x - 28) < 19) pressedIndex = 0;
                    else if (Math.abs(x - 74) < 19) pressedIndex = 1;
                } else if (stage == 2 && x > 16 && x < 84 && y > 20 && y < 80) {
                    pressedIndex = 0;
                }
                tapPending = pressedIndex >= 0;
                return tapPending;
            }
            return false;
        }
        // The session changed under the gesture, so it is dropped rather than acted on.
        if (!lastState.equals(controller.session.values().toString())) {
            resetDrag();
            return true;
        }
        if (tapPending) {
            // Once the finger moves farther than the system touch slop the tap is cancelled for
            // the rest of the gesture.
            if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - dragStartX,
                    event.getY() - dragStartY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                tapPending = false;
            }
            if (action == MotionEvent.ACTION_UP) {
                // Captured before resetDrag, which sets pressedIndex back to -1.
                int selected = pressedIndex;
                boolean accepted = tapPending && Math.hypot(event.getX() - dragStartX,
                        event.getY() - dragStartY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
                resetDrag();
                if (accepted) {
                    scene.performClick();
                    controller.performAction(selected);
                }
            }
            return true;
        }
        if (!dragging) return false;
        JSONArray start = dragPoints.optJSONArray(0);
        JSONArray end = dragPoints.optJSONArray(1);
        float startX = (float) start.optDouble(0);
        float startY = (float) start.optDouble(1);
        float dx = (float) end.optDouble(0) - startX;
        float dy = (float) end.optDouble(1) - startY;
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float px = x - startX;
            float py = y - startY;
            // Scalar projection onto the path, clamped to 0..1; e.g. path (20,50)->(80,50) and
            // touch (50,55): px=30, py=5, value = 30*60/3600 = 0.5, and the off-path distance
            // hypot(0, 5) = 5 stays under 18.
            float value = Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
            progress3 = value;
            if (Math.hypot(px - dx * value, py - dy * value) > 18) moved = true;
            scene.invalidate();
        }
        if (action == MotionEvent.ACTION_UP) {
            // A drag completes only if it stayed on the path, reached at least 90% and ends within
            // 9 units of the end point; otherwise the controller is refreshed and nothing is
            // performed.
            boolean complete = !moved && progress3 >= .9f && Math.hypot(x - end.optDouble(0), y - end.optDouble(1)) < 9;
            resetDrag();
            if (complete) {
                scene.performClick();
                // Cleared in finally so an exception in performAction cannot leave later
                // transitions routed to commitIfCurrent.
                performingClick = true;
                try { controller.performAction(0); }
                finally { performingClick = false; }
            } else controller.refresh();
        }
        return true;
    }

    /**
     * During a drag-completed action, hands index, descriptor and the touch-down snapshot to
     * controller.commitIfCurrent instead of starting the normal transition.
     */
    @Override public boolean startTransition(int index, JSONObject descriptor) {
        if (performingClick) return controller.commitIfCurrent(index, descriptor, lastState);
        return super.startTransition(index, descriptor);
    }

    @Override public void cancelTransition() { resetDrag(); super.cancelTransition(); }
    /**
     * Drops an in-progress drag or tap when the session values changed since touch-down, the
     * session stopped being interactive or the window lost focus.
     */
    @Override public void refreshActions() {
        if ((dragging || tapPending) && (!lastState.equals(controller.session.values().toString())
                || !controller.session.isInteractive() || !controller.windowFocused)) resetDrag();
        super.refreshActions();
    }
    /**
     * Returns every gesture field to idle and releases the parent's intercept block; lastState is
     * left as is.
     */
    public void resetDrag() {
        dragging = moved = tapPending = false;
        pressedIndex = -1;
        dragPoints = null;
        progress3 = 0;
        // The parent can be null when the scene is not attached.
        if (scene.getParent() != null) scene.getParent().requestDisallowInterceptTouchEvent(false);
        scene.invalidate();
    }

    /**
     * Draws the base scene, then the overlay for this panel type and stage, all in 0..100 board
     * coordinates.
     */
    @Override public void drawScene(Canvas canvas, JSONObject descriptor) {
        super.drawScene(canvas, descriptor);
        if (frames[0] == null) return;
        int stage = getStage();
        boolean motion = isTransitioning() || dragging;
        // Drag progress wins over transition progress; with neither, raw is 0 and motion is false,
        // so static stages draw their resting layout.
        float raw = dragging ? progress3 : (isTransitioning() ? getProgress() : 0F);
        if (type.equals("gentle")) {
            if (stage == 0) {
                drawToyIcon(canvas, 2, 17, 25, 18, 29);
                drawBubbles(canvas, motion ? 1 - raw : 1);
                // Frame 0 slides from x 70 to x 30 as raw goes 0 to 1 while the bubbles fade out
                // with 1 - raw.
                drawFrame(canvas, 0, motion ? lerp(70, 30, raw) : 70, 53, 28, 25);
                drawLabel(canvas, "浮灰轻轻擦", 50, 90, 5);
            } else if (stage == 1) {
                drawBottle(canvas, 50, 54, 1, motion ? raw : 0);
                drawLabel(canvas, "合好就可以", 50, 95, 5);
            } else {
                drawFrame(canvas, 0, 25, 50, 34, 29);
                drawBottle(canvas, 75, 51, .7f, 1);
                drawLabel(canvas, "轻轻擦", 25, 88, 5);
                drawLabel(canvas, "轻轻合", 75, 88, 5);
            }
        } else if (type.equals("washstory")) {
            drawWashStory(canvas, stage, raw, motion);
            // Indexed by stage, so the washstory stage must be 0..5; stages 2 and 3 draw their own
            // labels in drawWashStory.
            if (stage != 2 && stage != 3) drawLabel(canvas, new String[]{"先做哪一步？", "手打湿了", "", "", "泡沫冲净了", "故事讲完了"}[stage], 50, 12, 4.5f);
            if (stage == 5) for (int i = 0; i < 5; i++) drawLabel(canvas,
                    new String[]{"打湿","抹皂","搓洗","冲净","擦干"}[i], 12 + i * 19, 93, 3.5f);
        } else if (type.equals("foldguide")) {
            drawTabs(canvas, stage);
            drawFoldGuide(canvas, stage, raw, motion);
            drawLabel(canvas, stage == 3 ? "打开后，折痕还在" : stage == 1 ? "顺着折边压一压" : "照着上面的图做", 50, 95, 4.5f);
        } else if (type.equals("picturemessage")) {
            if (stage == 0 && !motion) {
                drawFrame(canvas, 5, 28, 51, 37, 32);
                drawDrawableAt(canvas, houseIcon, 74, 48, 31, 49);
                drawLabel(canvas, "要去书角", 50, 13, 5);
            } else if (stage < 3) {
                drawCard3(canvas, 17, 25, 83, 80);
                // In stage 0 the book moves from (28,51) at 37x32 to (70,52) at 22x20 as raw
                // rises; later stages keep the end pose.
                float bookX = stage == 0 ? lerp(28, 70, raw) : 70;
                float bookY = stage == 0 ? lerp(51, 52, raw) : 52;
                float size = stage == 0 ? lerp(37, 22, raw) : 22;
                drawFrame(canvas, 5, bookX, bookY, size, stage == 0 ? lerp(32, 20, raw) : 20);
                // The arrow appears at stage 2 and above, or while moving out of stage 1, where
                // its tip grows from x 31 to x 57.
                boolean arrow = stage >= 2 || motion && stage == 1;
                if (arrow) {
                    float end = stage == 1 && motion ? lerp(31, 57, raw) : 57;
                    drawArrow(canvas, 30, 53, end, 53, 2);
                }
                if (stage == 2) {
                    float mouseX = motion ? lerp(8, 26, raw) : 8;
                    drawToyIcon(canvas, 2, mouseX, 57, 18, 28);
                    drawLabel(canvas, motion ? "留言送出" : "你去了书角？", 50, 13, 5);
                }
                if (stage == 1) drawLabel(canvas, "让箭头指向目的地", 50, 13, 4.5f);
            } else {
                drawFrame(canvas, 5, 65, 48, 40, 36);
                drawToyIcon(canvas, 2, 32, 58, 30, 45);
                drawArrow(canvas, 32, 28, 56, 28, 1.5f);
                drawLabel(canvas, "小熊找到书角了", 50, 93, 5);
            }
        }
    }

    /**
     * Stage index computed by SceneLayout.endNodeIndex from the config and the current session
     * values.
     */
    public int getStage() {
        return SceneLayout.endNodeIndex(controller.config, controller.session.values());
    }
    /**
     * Centres the drawable on (cx, cy) with bounds rounded to whole units; e.g. cx 28, w 37 gives
     * left round(9.5)=10 and right round(46.5)=47.
     */
    public void drawDrawableAt(Canvas canvas, Drawable drawable, float cx, float cy, float w, float h) {
        if (drawable == null) return;
        drawable.setBounds(Math.round(cx - w / 2), Math.round(cy - h / 2),
                Math.round(cx + w / 2), Math.round(cy + h / 2));
        drawable.draw(canvas);
    }
    public void drawFrame(Canvas canvas, int index, float cx, float cy, float w, float h) {
        drawDrawableAt(canvas, frames[index], cx, cy, w, h);
    }

    public float lerp(float from, float to, float p) { return from + (to - from) * p; }
    /**
     * Setting the colour also sets the paint's alpha to the colour's own alpha.
     */
    public void setPaintColor4(int color) { paint5.setColor(color); paint5.setStyle(Paint.Style.FILL); paint5.setPathEffect(null); }
    /**
     * Card drawn as an offset shadow (0.6 right, 1 down), a filled face, then a thin outline.
     */
    public void drawCard3(Canvas canvas, float l, float t, float r, float b) {
        setPaintColor4(0xFFC3B28C); canvas.drawRoundRect(l + .6f, t + 1f, r + .6f, b + 1f, 1f, 1f, paint5);
        setPaintColor4(0xFFFFFDF1); canvas.drawRoundRect(l, t, r, b, 1f, 1f, paint5);
        setStrokeStyle(0xFFD0BF95, .5f); canvas.drawRoundRect(l, t, r, b, 1f, 1f, paint5);
    }
    public void setStrokeStyle(int color, float width) {
        setPaintColor4(color); paint5.setStyle(Paint.Style.STROKE); paint5.setStrokeWidth(width);
        paint5.setStrokeCap(Paint.Cap.ROUND); paint5.setStrokeJoin(Paint.Join.ROUND);
    }
    public void drawDot(Canvas canvas, float x, float y, float r) { setStrokeStyle(0xFFE89A23, 1.1f); canvas.drawCircle(x, y, r, paint5); }
    public void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2, float width) {
        setStrokeStyle(0xFF398363, width); canvas.drawLine(x1, y1, x2, y2, paint5);
        // Each head stroke is 4 units long and turned 0.6 rad from the reversed shaft; for a
        // rightward arrow they end at about (x2-3.3, y2±2.3).
        float angle = (float) Math.atan2(y2 - y1, x2 - x1), size = 4;
        canvas.drawLine(x2, y2, x2 - (float) Math.cos(angle - .6) * size, y2 - (float) Math.sin(angle - .6) * size, paint5);
        canvas.drawLine(x2, y2, x2 - (float) Math.cos(angle + .6) * size, y2 - (float) Math.sin(angle + .6) * size, paint5);
    }
    public void drawLabel(Canvas canvas, String text, float x, float baseline, float size) {
        paint5.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); paint5.setTextAlign(Paint.Align.CENTER);
        // The backing pill is half the text width plus 1.2 on each side of x, from one unit above
        // the text size to 1.2 below the baseline.
        paint5.setTextSize(size); float w = paint5.measureText(text) / 2 + 1.2f;
        setPaintColor4(0xEEFEF8E5); canvas.drawRoundRect(x - w, baseline - size - 1, x + w, baseline + 1.2f, 1.5f, 1.5f, paint5);
        setPaintColor4(0xFF405639); canvas.drawText(text, x, baseline, paint5);
    }
    /**
     * Nine strokes from x 26 to 74, staggered in three heights of 5 units and shifted down by
     * fall*18; alpha tops out at 220.
     */
    public void drawRainLines(Canvas canvas, float alpha, float fall) {
        setStrokeStyle(0xFF6CC5DE, 1.3f); paint5.setAlpha(Math.round(alpha * 220));
        for (int i = 0; i < 9; i++) {
            float x = 26 + i * 6, y = 20 + i % 3 * 5 + fall * 18;
            canvas.drawLine(x, y, x - 1, y + 10, paint5);
        }
        paint5.setAlpha(255);
    }
    public void drawFoam(Canvas canvas, float alpha) {
        for (int column = 0; column < 2; column++) for (int i = 0; i < 7; i++) {
            // Two clusters offset 36 apart, each of seven bubbles in rows of three; radius
            // alternates 1.2 and 1.8, fill and outline alphas scale from 115 and 185.
            float x = 26 + column * 36 + i % 3 * 6, y = 52 + i / 3 * 5, radius = 1.2f + i % 2 * .6f;
            setPaintColor4(0xFFFFFFFF); paint5.setAlpha(Math.round(alpha * 115)); canvas.drawCircle(x, y, radius, paint5);
            setStrokeStyle(0xFFFFFFFF, .3f); paint5.setAlpha(Math.round(alpha * 185)); canvas.drawCircle(x, y, radius, paint5);
        }
        paint5.setAlpha(255);
    }
    /**
     * Left hand is always frame 3 at (32,54); the right is frame 3 mirrored about x 68 by
     * translate and negative x-scale, or frame 4 unmirrored when palms is true. Height is 1.22
     * times size.
     */
    public void drawHands(Canvas canvas, boolean palms, float size) {
        float height = size * 1.22f;
        drawFrame(canvas, 3, 32, 54, size, height);
        canvas.save();
        float x, y; int index;
        if (!palms) { canvas.translate(68, 54); canvas.scale(-1, 1); x = 0; y = 0; index = 3; }
        else { x = 68; y = 54; index = 4; }
        drawFrame(canvas, index, x, y, size, height); canvas.restore();
    }
    public void drawWashStory(Canvas canvas, int stage, float raw, boolean motion) {
        final boolean palms = stage == 2 || stage == 3;
        drawHands(canvas, palms, 32);
        // Rain shows at stages 1 and 4 and while leaving stages 0 or 3; leaving stage 0 it fades
        // in with raw, and it falls by raw in every case.
        if (stage == 1 || stage == 4 || motion && (stage == 0 || stage == 3)) drawRainLines(canvas,
                motion && stage == 0 ? raw : 1, raw);
        if (stage == 2 || motion && stage == 1) {
            float foam = stage != 2 ? raw : 1;
            drawFoam(canvas, foam);
            // The soap bar slides from x 86 to 51 in motion and rests at 84 otherwise.
            float bar = motion ? lerp(86, 51, raw) : 84;
            drawFrame(canvas, 1, bar, 20, 21, 15);
        } else if (palms) drawFoam(canvas, motion ? 1 - raw : 1);
        // While moving from stage 2 the four dot groups appear one at a time by quarter of raw,
        // e.g. raw 0.3 shows only the back-of-hand dot; when static all groups show.
        if (stage == 2 || stage == 3 && !motion) {
            // Place the cleansing dimensions directly on the palms and nails.
            if (!motion || raw < .25f) drawDot(canvas, 32, 61, 8);
            if (!motion || raw >= .25f && raw < .5f) drawDot(canvas, 68, 59, 8);
            if (!motion || raw >= .5f && raw < .75f) { drawDot(canvas, 27.3f, 48, 3); drawDot(canvas, 33, 49, 3); }
            if (!motion || raw >= .75f) { drawDot(canvas, 64, 39, 2.5f); drawDot(canvas, 69.7f, 36, 2.5f); drawDot(canvas, 75.5f, 38, 2.5f); }

            drawLabel(canvas, "手心", 27, 82, 4); drawLabel(canvas, "手背", 72, 82, 4);
            drawLabel(canvas, "指缝 · 指甲周围", 50, 93, 4);
        }
        if (stage == 3) drawLabel(canvas, "故事里：搓洗至少 20 秒", 50, 11, 4.5f);
        if (motion && stage == 4) drawFrame(canvas, 2, lerp(80, 25, raw), 55, 35, 31);
        if (stage == 5) drawFrame(canvas, 2, 50, 54, 51, 42);
    }
    /**
     * Draws the icon and liquid around the origin after translate and scale, so coordinates below
     * are relative to (cx, cy).
     */
    public void drawBottle(Canvas canvas, float cx, float cy, float scale, float fill) {
        canvas.save(); canvas.translate(cx, cy); canvas.scale(scale, scale);
        drawToyIcon(canvas, 0, 0, 0, 61, 53);
        // The liquid's lower edge stays at y -24 from x -22 to 20; the other edge moves from y -51
        // to -13 with fill while widening from -22..20 to -27..27.
        float topY = lerp(-51, -13, fill), left = lerp(-22, -27, fill), right = lerp(20, 27, fill);
        Path liquid = new Path(); liquid.moveTo(-22, -24); liquid.lineTo(20, -24); liquid.lineTo(right, topY); liquid.lineTo(left, topY); liquid.close();
        // Gradient spans the two edges; the added 0.1 keeps its end points apart when topY equals
        // -24, which happens at fill 27/38, about 0.71.
        setPaintColor4(0xFFC7A16E); paint5.setShader(new LinearGradient(0, Math.min(topY, -24), 0, Math.max(topY, -24) + .1f,
                0xFFDBBB89, 0xFFB68A57, Shader.TileMode.CLAMP));
        canvas.drawPath(liquid, paint5); paint5.setShader(null);
        setStrokeStyle(0xFFA87B47, .6f); canvas.drawPath(liquid, paint5);
        setPaintColor4(0xFFA87B47); canvas.drawCircle(-16, -24, .7f, paint5); canvas.drawCircle(14, -24, .7f, paint5);
        canvas.restore();
    }
    public void drawBubbles(Canvas canvas, float alpha) {
        setPaintColor4(0xFFBC9F71); paint5.setAlpha(Math.round(alpha * 255));
        for (int i = 0; i < 9; i++) canvas.drawCircle(29 + i * 4.5f, 50 + i % 3 * 3,
                i % 2 == 0 ? .8f : 1.1f, paint5);
        paint5.setAlpha(255);
    }
    public void drawTabs(Canvas canvas, int active) {
        // Three tabs centred at x 22, 50 and 78; only a tab whose index equals active is
        // highlighted, so stage 3 highlights none.
        for (int i = 0; i < 3; i++) { float x = 22 + i * 28; setPaintColor4(i == active ? 0xFFDCEBD3 : 0xFFF8F0DB);
            canvas.drawRoundRect(x - 10, 2, x + 10, 19, 2, 2, paint5); setStrokeStyle(0xFFA78C61, .6f);
            canvas.drawRect(x - 6, 5, x + (i == 0 || i == 2 ? 6 : 0), 15, paint5); if (i == 0) drawArrow(canvas, x + 7, 10, x, 10, .6f);
            if (i == 1) canvas.drawLine(x + 1, 5, x + 1, 15, paint5); if (i == 2) drawArrow(canvas, x - 5, 10, x + 6, 10, .6f); }
    }
    public void drawFoldGuide(Canvas canvas, int stage, float raw, boolean motion) {
        // The moving edge rests at x 80 in stages 0 and 3 and at 20 in stages 1 and 2; stage 0
        // motion sweeps it 80 to 20 and stage 2 motion sweeps it back 20 to 80.
        float source = stage == 0 || stage == 3 ? 80 : 20, target = 50;
        float white = motion && stage == 0 ? lerp(80, 20, raw) : source;
        float fold = motion && stage == 2 ? lerp(20, 80, raw) : white;
        // The card's right side never drops below the centre line at 50, so the left half always
        // shows.
        drawCard3(canvas, 20, 24, Math.max(50, fold), 82);
        if (motion || stage == 1 || stage == 2) {
            setPaintColor4(0xFFFFF8E3); canvas.drawRect(Math.min(50, fold), 24, Math.max(50, fold) + .1f, 82, paint5);
            setStrokeStyle(0xFFC6B387, .5f); canvas.drawLine(fold, 24, fold, 82, paint5);
        }
        // Centre crease is dashed before stage 1, thin in stage 1 and thicker and darker from
        // stage 2; the dash effect is removed right after use.
        if (stage >= 1) { setStrokeStyle(stage >= 2 ? 0xFFB39060 : 0xFFC5B595, stage >= 2 ? 1.1f : .5f); canvas.drawLine(target, 24, target, 82, paint5); }
        else { setStrokeStyle(0xFFBCA77B, .5f); paint5.setPathEffect(new DashPathEffect(new float[]{2,2}, 0));
            canvas.drawLine(target, 24, target, 82, paint5); paint5.setPathEffect(null); }
        // In stage 1, frame 3 slides down the crease from y 25 to 80 while moving, trailing a line
        // from y 25.
        if (stage == 1) { float y = motion ? lerp(25, 80, raw) : 25; drawFrame(canvas, 3, 58, y, 14, 19); if (motion) { setStrokeStyle(0xFF947048,1f); canvas.drawLine(50,25,50,y,paint5);} }
        if (!motion && stage == 0) drawArrow(canvas, 78, 53, 59, 53, 1.5f);
        if (!motion && stage == 2) drawArrow(canvas, 22, 53, 43, 53, 1.5f);
    }

    /**
     * Icon drawn in the same 0..100 coordinates as the scene; unmatched names draw nothing.
     */
    public final class ToyIconDrawable extends Drawable {
        public final String iconName;
        public ToyIconDrawable(String name) { iconName = name; }
        @Override public void draw(Canvas canvas) {
            // Fits a centred square of side min(width, height) and scales 100 units to it; e.g.
            // 200x120 bounds give size 120, a 40-pixel x offset and scale 1.2.
            Rect bounds = getBounds(); float size = Math.min(bounds.width(), bounds.height());
            canvas.save(); canvas.translate(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2);
            // Names ending in "hard" get a 6-unit arrow instead of 2.
            canvas.scale(size / 100F, size / 100F); if (iconName.startsWith("wipe-")) {
                drawFrame(canvas, 0, 50, 58, 62, 55); drawArrow(canvas, 20, 20, 80, 20, iconName.endsWith("hard") ? 6 : 2);
            } else if (iconName.startsWith("lid-")) {
                drawBottle(canvas, 50, 53, .9f, .8f); drawArrow(canvas, 50, 9, 50, 34, iconName.endsWith("hard") ? 6 : 2);
            } else if (iconName.equals("wet") || iconName.equals("rinse")) {
                drawHands(canvas, false, 30); drawRainLines(canvas, 1, 0);
            } else if (iconName.equals("soap")) {
                drawFrame(canvas, 1, 50, 50, 83, 66);
            } else if (iconName.equals("dry") || iconName.equals("dry-soapy")) {
                drawFrame(canvas, 3, 30, 48, 37, 56); drawFrame(canvas, 2, 61, 55, 59, 47);
                if (iconName.equals("dry-soapy")) drawFoam(canvas, 1);
            } else if (iconName.equals("rub-all")) {
                drawHands(canvas, true, 31); drawDot(canvas, 32, 60, 7); drawDot(canvas, 68, 59, 7);
                drawDot(canvas, 28, 48, 3); drawDot(canvas, 69.7f, 36, 2.5f);
            } else if (iconName.equals("rub-palm")) { drawFrame(canvas, 3, 50, 48, 48, 72); drawDot(canvas, 48, 60, 11); }
            else if (iconName.equals("finish")) {
                setPaintColor4(0xFF93AD7A); canvas.drawRoundRect(20, 20, 80, 80, 10, 10, paint5); drawLabel(canvas,"结束",50,61,20);
            } else if (iconName.equals("fold") || iconName.equals("open")) {
                drawCard3(canvas, 20, 17, 80, 82); setStrokeStyle(0xFFB9A178, 1); canvas.drawLine(50, 17, 50, 82, paint5);
                drawArrow(canvas, iconName.equals("fold") ? 77 : 25, 47, iconName.equals("fold") ? 25 : 77, 47, 2);
            } else if (iconName.equals("press")) {
                drawCard3(canvas, 19, 12, 50, 88); setStrokeStyle(0xFFB9A178, 1); canvas.drawLine(50, 12, 50, 88, paint5);
                drawFrame(canvas, 3, 65, 50, 28, 44); drawArrow(canvas, 53, 20, 53, 80, 2);
            } else if (iconName.equals("book")) drawFrame(canvas, 5, 50, 50, 88, 69);
            else if (iconName.equals("house")) drawDrawableAt(canvas, houseIcon, 50, 50, 72, 86);
            else if (iconName.equals("toward") || iconName.equals("away")) {
                drawCard3(canvas, 8, 19, 92, 81); drawFrame(canvas, 5, 77, 50, 25, 30);
                drawArrow(canvas, iconName.equals("toward") ? 19 : 55, 50, iconName.equals("toward") ? 55 : 19, 50, 3);
            } else if (iconName.equals("send")) {
                drawCard3(canvas, 12, 17, 75, 80); drawFrame(canvas, 5, 52, 46, 29, 26);
                drawArrow(canvas, 20, 49, 34, 49, 2); drawArrow(canvas, 66, 75, 93, 75, 2);
            }
            canvas.restore();
        }
        /**
         * Alpha and colour filter are ignored; drawing always uses the shared paint's own colours.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
