/*
 * Draws several construction-task scenes on a 0–100 square and turns taps and drags on it into
 * controller actions. handleTouch maps each pointer event into that square and stores the session
 * values as a string key on ACTION_DOWN. It then either arms a press on a hit region (compose and
 * transport) or starts a drag along the current node's "drag307" waypoints; a changed key, lost
 * interactivity or focus, or an extra pointer drops the gesture through resetDrag. An accepted
 * drag runs performAction(0) with replaying set, so startTransition hands over to
 * controller.commitIfCurrent. drawScene lays out each type by state and transition progress, and
 * PartDrawable draws icons in the same 100-unit space with the shared paint and toys.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

/** Construction-task panel: draws the toy scenes and handles tap and drag input. */
public final class ConstructionPanel extends ScenePanelView {
    /**
     * Toy images indexed by the part number given to drawToy; filled in the constructor.
     */
    public final Drawable[] toyDrawables = new Drawable[6];
    /**
     * One paint shared by every draw helper and by PartDrawable. setPaintColor2 resets color,
     * style, alpha and path effect, and code that sets a dash clears it again right after drawing.
     */
    public final Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Action index armed by the current press; -1 means none, and resetDrag restores it.
     */
    public int selectedPart = -1;
    /**
     * Session values captured on ACTION_DOWN. Later events, refreshActions and the accepted-drag
     * commit compare against it to detect a state change mid-gesture.
     */
    public String stateKey2 = "";
    /**
     * Waypoints of the active drag as [x, y] pairs in 0–100 units; null when no drag is armed.
     */
    public JSONArray dragPath;
    public boolean dragging;
    public boolean pressActive;
    /**
     * True only while an accepted drag runs performAction(0); startTransition checks it.
     */
    public boolean replaying;
    /**
     * Set once the finger strays more than 16 units from the path; it stays set until resetDrag
     * and blocks acceptance.
     */
    public boolean pathDeviated;
    /**
     * Raw view coordinates of ACTION_DOWN, used for the touch-slop check in pixels rather than
     * 0–100 units.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Tray position projected onto the path, in 0–100 units; drawScene draws the tray here while
     * dragging.
     */
    public float dragX;
    public float dragY;
    /**
     * Next waypoint the finger must reach; a value equal to dragPath.length() means every waypoint
     * was passed.
     */
    public int pathIndex;

    public ConstructionPanel(Context context, SceneLayout controller, View parent) {
        super(context, controller, parent);
        setTag("construction307-panel");
        for (int index = 0; index < toyDrawables.length; index += 1) {
            toyDrawables[index] = new ResourceDrawable(context, "v307:toys:" + index);
        }
    }
@Override public Drawable createIconDrawable(String icon) { return new PartDrawable(icon); }


/**
 * During an accepted drag the resulting transition goes to commitIfCurrent with the key taken at
 * touch-down instead of the base transition.
 */
@Override public boolean startTransition(int targetVersion, JSONObject target) { return replaying ? controller.commitIfCurrent(targetVersion, target, stateKey2) : super.startTransition(targetVersion, target); }
/**
 * Drops any gesture first, so a cancelled transition never leaves a stale drag or press behind.
 */
@Override public void cancelTransition() { resetDrag(); super.cancelTransition(); }
@Override public void refreshActions() {
        // A press or drag that outlives a state change, lost interactivity or lost window focus is
        // dropped before actions refresh.
        if ((dragging || pressActive) && (!stateKey2.equals(controller.session.values().toString()) || !controller.session.isInteractive() || !controller.windowFocused)) {
            resetDrag();
        }
        super.refreshActions();
    }

    /**
     * Finds the transition target's row in config "nodes" by object identity, not by content; with
     * no target, or no identical object, it falls back to the current state index.
     */
    public int indexOfNode() {
        JSONObject target = getTargetNode();
        if (target == null) return currentStateIndex();
        JSONArray nodes = controller.config.optJSONArray("nodes");
        for (int row = 0; row < nodes.length(); row += 1) {
            if (nodes.optJSONObject(row) == target) return row;
        }
        return currentStateIndex();
    }

    public void setPaintColor2(int color) { paint3.setColor(color); paint3.setStyle(Paint.Style.FILL); paint3.setAlpha(255); paint3.setPathEffect(null); }
    /**
     * Builds on setPaintColor2, so the stroke also starts opaque and without a dash.
     */
    public void setStrokePaint(int color, float width) { setPaintColor2(color); paint3.setStyle(Paint.Style.STROKE); paint3.setStrokeWidth(width); paint3.setStrokeCap(Paint.Cap.ROUND); paint3.setStrokeJoin(Paint.Join.ROUND); }
    /**
     * Draws a 1.7-wide shaft and two 4-unit head strokes angled 0.65 rad each side of the reversed
     * direction. Example: from (8,51) to (24,51) the angle is 0, so the head ends sit near (20.8,
     * 48.6) and (20.8, 53.4).
     */
    public void drawArrow(Canvas canvas, float startX, float startY, float endX, float endY, int color) {
        setStrokePaint(color, 1.7f);
        canvas.drawLine(startX, startY, endX, endY, paint3);
        float head = 4f;
        float angle = (float) Math.atan2(endY - startY, endX - startX);
        float[] offsets = new float[] { -0.65f, 0.65f };
        for (int side = 0; side < offsets.length; side += 1) {
            canvas.drawLine(endX, endY, endX - head * (float) Math.cos(angle + offsets[side]), endY - head * (float) Math.sin(angle + offsets[side]), paint3);
        }
    }

    public float lerp(float from, float to, float amount) { return from + (to - from) * amount; }

    /**
     * Maps amount in 0..1 onto the polyline by equal share per segment and interpolates inside the
     * segment; the path needs at least two points. Example: three points and amount 0.75 give
     * scaled 1.5, the midpoint of the second segment.
     */
    public float[] pointOnPath(JSONArray path, float amount) {
        // Clamping just below length - 1 keeps index + 1 in range, so amount 1 yields local ≈ 1 on
        // the last segment rather than reading past the end; negative amounts clamp to 0.
        float scaled = Math.min(path.length() - 1 - 0.00001f, Math.max(0f, amount) * (path.length() - 1));
        int index = (int) scaled;
        float local = scaled - index;
        JSONArray from = path.optJSONArray(index);
        JSONArray to = path.optJSONArray(index + 1);
        return new float[] {
            lerp((float) from.optDouble(0), (float) to.optDouble(0), local),
            lerp((float) from.optDouble(1), (float) to.optDouble(1), local)
        };
    }

    public int currentStateIndex() { return SceneLayout.endNodeIndex(controller.config, controller.session.values()); }

    /**
     * Clears every gesture flag and the drag path, releases the parent's intercept block and
     * redraws; stateKey2 and replaying are left as they are.
     */
    public void resetDrag() {
        dragging = false; pathDeviated = false; pressActive = false; selectedPart = -1; dragPath = null;
        if (scene.getParent() != null) scene.getParent().requestDisallowInterceptTouchEvent(false);
        scene.invalidate();
    }

    /**
     * Returns true to consume the event. Coordinates are mapped into a centered square of the
     * smaller side scaled to 0–100; on a 300x200 view the square is 200 wide and offset 50, so x =
     * 150 maps to 50.
     */
    @Override public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        float size = Math.min(scene.getWidth(), scene.getHeight());
        float locationX = (event.getX() - (scene.getWidth() - size) / 2f) * 100f / size;
        float locationY = (event.getY() - (scene.getHeight() - size) / 2f) * 100f / size;
        // Any unusable moment (not interactive, unfocused, mid-transition, cancel or a second
        // pointer) ends the gesture and still consumes the event.
        if (!controller.session.isInteractive() || !controller.windowFocused || isTransitioning() || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
            resetDrag(); scene.getParent().requestDisallowInterceptTouchEvent(false); return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Each new touch starts from a clean gesture and records the state key that later
            // events must still match.
            resetDrag(); stateKey2 = controller.session.values().toString(); touchDownX = event.getX(); touchDownY = event.getY(); int state = currentStateIndex();
            if (type.equals("transport") && controller.currentNode().has("drag307")) {
                dragPath = controller.currentNode().optJSONArray("drag307");
                // The draggable tray starts at the path's first point.
                JSONArray start = dragPath.optJSONArray(0); dragX = (float) start.optDouble(0); dragY = (float) start.optDouble(1);
                // The grab box is 17 units wide each side and 9 tall each side around the tray; a
                // hit starts the drag with waypoint 1 as the first target and stops the parent
                // from intercepting.
                if (Math.abs(locationX - dragX) <= 17 && Math.abs(locationY - dragY) <= 9) {
                    dragging = true; pathIndex = 1; scene.getParent().requestDisallowInterceptTouchEvent(true); scene.invalidate(); return true;
                }
                // In state 0 a tap within 10 units of (83,55) arms action 1 instead.
                if (state == 0 && Math.hypot(locationX - 83, locationY - 55) < 10) { selectedPart = 1; pressActive = true; return true; }
                // Neither hit: drop the path so later events are ignored for this gesture.
                dragPath = null;
            }
            if (type.equals("compose")) {
                // State 0 offers two columns centered at 35 and 65 (left picks 0, right picks 1);
                // states 1 and 3 offer action 0 only on the column at 35 or 65 respectively.
                if (state == 0 && locationY > 35 && locationY < 80 && (Math.abs(locationX - 35) < 13 || Math.abs(locationX - 65) < 13)) selectedPart = locationX < 50 ? 0 : 1;
                else if ((state == 1 || state == 3) && Math.abs(locationX - (state == 1 ? 35 : 65)) < 15 && locationY > 30 && locationY < 80) selectedPart = 0;
                // The down event is consumed only when a region was hit.
                pressActive = selectedPart >= 0; return pressActive;
            }
            return false;
        }
        // The session changed since touch-down, so the gesture is abandoned.
        if (!stateKey2.equals(controller.session.values().toString())) { resetDrag(); return true; }
        if (pressActive) {
            // Moving past the system touch slop disarms the tap, but later events are still
            // consumed until the finger lifts.
            if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) pressActive = false;
            if (action == MotionEvent.ACTION_UP) {
                boolean inside = pressActive && locationX >= 0 && locationX <= 100 && locationY >= 0 && locationY <= 100;
                // The choice is read before resetDrag, which clears selectedPart; the action fires
                // only if the press stayed armed and the finger lifted inside the square.
                int choice = selectedPart; resetDrag(); if (inside) { scene.performClick(); controller.performAction(choice); }
            }
            return true;
        }
        if (!dragging) return false;
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            JSONArray wanted = dragPath.optJSONArray(Math.min(pathIndex, dragPath.length() - 1));
            // Waypoints must be reached in order, each within 6 units.
            if (pathIndex < dragPath.length() && Math.hypot(locationX - wanted.optDouble(0), locationY - wanted.optDouble(1)) < 6) pathIndex += 1;
            // Project the finger onto the current path segment.
            int start = Math.max(0, Math.min(dragPath.length() - 2, pathIndex - 1));
            JSONArray startPoint = dragPath.optJSONArray(start), endPoint = dragPath.optJSONArray(start + 1);
            float ax = (float) startPoint.optDouble(0), ay = (float) startPoint.optDouble(1), bx = (float) endPoint.optDouble(0) - ax, by = (float) endPoint.optDouble(1) - ay;
            // Projection parameter clamped to 0..1 so the tray never leaves the segment; the 0.001
            // floor avoids dividing by zero when two waypoints coincide.
            float along = Math.max(0f, Math.min(1f, ((locationX - ax) * bx + (locationY - ay) * by) / Math.max(0.001f, bx * bx + by * by)));
            dragX = ax + bx * along; dragY = ay + by * along; if (Math.hypot(locationX - dragX, locationY - dragY) > 16) pathDeviated = true; scene.invalidate();
        }
        if (action == MotionEvent.ACTION_UP) {
            // Accepted only if the finger never strayed, every waypoint was reached and the lift
            // is within 8 units of the final point.
            JSONArray last = dragPath.optJSONArray(dragPath.length() - 1); boolean accepted = !pathDeviated && pathIndex >= dragPath.length() && Math.hypot(locationX - last.optDouble(0), locationY - last.optDouble(1)) <= 8;
            String originalKey = stateKey2; resetDrag(); scene.getParent().requestDisallowInterceptTouchEvent(false);
            // The state key must still match at release. The finally clause clears replaying even
            // if the action throws; a rejected drag asks the controller to refresh.
            if (accepted && originalKey.equals(controller.session.values().toString())) { scene.performClick(); replaying = true; try { controller.performAction(0); } finally { replaying = false; } }
            else controller.refresh();
        }
        return true;
    }

    /**
     * Fits the toy image into a box centered on the given point, rounding to whole pixels; a
     * missing image is skipped.
     */
    public void drawToy(Canvas canvas, int part, float centerX, float centerY, float width, float height) {
        Drawable image = toyDrawables[part]; if (image == null) return;
        image.setBounds(Math.round(centerX - width / 2), Math.round(centerY - height / 2), Math.round(centerX + width / 2), Math.round(centerY + height / 2)); image.draw(canvas);
    }

    @Override public void drawScene(Canvas canvas, JSONObject target) {
        super.drawScene(canvas, target);
        if (toyDrawables[0] == null) return;
        int state = currentStateIndex(), targetState = indexOfNode();
        // Progress is 0 when idle, so every lerp below collapses to its start value outside a
        // transition.
        float amount = isTransitioning() ? getProgress() : 0f;
        if (type.equals("windwall")) {
            boolean windOn = state >= 3;
            float wallX = state == 0 ? 32 : 42;
            // Leaving state 0, the wall slides from 22 to 42.
            if (isTransitioning() && state == 0) wallX = lerp(22, 42, amount);
            if (state > 0 || isTransitioning()) {
                drawCard(canvas, wallX - 5, 24, wallX + 5, 43); drawCard(canvas, wallX - 5, 59, wallX + 5, 85);
                // The middle card fills the wall gap; leaving state 2 it grows from 0 to 10 units
                // wide with progress.
                if (windOn || (isTransitioning() && state == 2)) drawCard(canvas, wallX - 5, 43, wallX - 5 + (windOn ? 1 : amount) * 10, 59);
            } else { drawDashedRect(canvas, 28, 25, 38, 84); drawDashedRect(canvas, 82, 25, 92, 84); }
            // The toy shakes ±7° about (69,78) with three full oscillations per transition.
            canvas.save(); if (state == 2 || (isTransitioning() && state == 1)) canvas.rotate((float) Math.sin(amount * Math.PI * 6) * 7, 69, 78); drawToy(canvas, 3, 69, 60, 27, 49); canvas.restore();
            boolean arrowOn = state == 2 || state == 4 || (isTransitioning() && (state == 1 || state == 3));
            float wallFace = windOn ? wallX - 7 : 83;
            if (!arrowOn) drawArrow(canvas, 8, 51, 24, 51, 0xff3d8bab); else for (int row = 0; row < 3; row += 1) {
                // Each of the three arrows sweeps twice per transition, rows staggered by 0.18; at
                // amount 0.6 the middle row's tip is at (1.2 + 0.18) % 1 = 0.38 of the way. The
                // tip never drops below x = 10.
                float y = 47 + row * 4, tip = isTransitioning() ? lerp(10, wallFace, ((amount * 2) + row * 0.18f) % 1f) : wallFace; drawArrow(canvas, 9, y, Math.max(10, tip), y, 0xff3d8bab);
            }
        } else if (type.equals("compose")) {
            drawToy(canvas, 2, 82, 54, 25, 45); drawToy(canvas, 0, 15, 48, 23, 54); int shown = isTransitioning() ? targetState : state;
            // Size 0 for state 0, 34 for states 1 and 3, 65 otherwise; during a transition it
            // interpolates toward the target's size. Example: 0 to target 1 at amount 0.5 gives
            // width 17.
            float host = shown >= 3 ? 65 : 35, baseSize = state == 0 ? 0 : (state == 1 || state == 3 ? 34 : 65), width = isTransitioning() ? lerp(baseSize, targetState == 1 || targetState == 3 ? 34 : 65, amount) : baseSize;
            if (state == 0 && !isTransitioning()) { drawDashedRect(canvas, 25, 39, 45, 76); drawDashedRect(canvas, 55, 39, 75, 76); drawToy(canvas, 1, 50, 18, 11, 23); }
            // The center sits width/2 above y 76, so the toy's bottom stays at 76 as it grows.
            if (width > 0) drawToy(canvas, 1, host, 76 - width / 2, width * 0.58f, width);
        } else if (type.equals("occlusion")) {
            float showerX = state == 0 ? 29 : 46, forkX = state == 0 ? 76 : 61;
            if (isTransitioning() && state == 0) { showerX = lerp(29, 46, amount); forkX = lerp(76, 61, amount); }
            // Leaving state 1, toy 0 bumps right by up to 15 units, peaking halfway.
            if (isTransitioning() && state == 1) forkX += (float) Math.sin(amount * Math.PI) * 15;
            // Draw order decides overlap: from state 2, or past halfway out of state 1, toy 0 is
            // drawn last and covers toy 1.
            if (state >= 2 || (isTransitioning() && state == 1 && amount > 0.5)) { drawToy(canvas, 1, showerX, 56, 34, 58); drawToy(canvas, 0, forkX, 60, 49, 71); }
            else { drawToy(canvas, 0, forkX, 60, 49, 71); drawToy(canvas, 1, showerX, 56, 34, 58); }
        } else if (type.equals("support")) {
            float pillarX = state >= 2 ? 68 : 80, angle = state < 2 ? 14 : 0;
            // Leaving state 1, the pillar slides in while the beam levels from 14° to 0.
            if (isTransitioning() && state == 1) { pillarX = lerp(80, 68, amount); angle = lerp(14, 0, amount); }
            drawCard(canvas, 14, 51, 26, 85); drawCard(canvas, pillarX - 6, 51, pillarX + 6, 85);
            // The beam turns about (20,49), near the top of the left post.
            canvas.save(); canvas.rotate(angle, 20, 49); drawCard(canvas, 15, 43, 71, 51); canvas.restore();
            float blockX = state == 3 ? 43 : (isTransitioning() && state == 2 ? lerp(88, 43, amount) : 88), blockY = state == 3 ? 35 : (isTransitioning() && state == 2 ? lerp(22, 35, amount) : 22);
            drawCard(canvas, blockX - 7, blockY - 7, blockX + 7, blockY + 7);
            // The dash is cleared after drawing because paint3 is shared.
            if (state == 0 || state == 1) { setStrokePaint(0xffc8744b, .8f); paint3.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0)); canvas.drawCircle(74, 54, 10, paint3); paint3.setPathEffect(null); }
        } else if (type.equals("span")) {
            setPaintColor2(0xff73b8d4); canvas.drawRoundRect(32, 50, 68, 85, 3, 3, paint3);
            setStrokePaint(0xffd8eff0, .6f); for (int row = 0; row < 3; row += 1) canvas.drawLine(39, 61 + row * 7, 61, 61 + row * 7, paint3);
            // Posts move inward from 14/86 to 20/80 and rise from 64 to 56 when leaving state 0.
            float leftX = state == 0 ? 14 : 20, rightX = state == 0 ? 86 : 80, postY = state == 0 ? 64 : 56;
            if (isTransitioning() && state == 0) { leftX = lerp(14, 20, amount); rightX = lerp(86, 80, amount); postY = lerp(64, 56, amount); }
            drawCard(canvas, leftX - 6, postY, leftX + 6, postY + 25); drawCard(canvas, rightX - 6, postY, rightX + 6, postY + 25);
            // The beam stays at 22 except in state 2, and lowers to 50 while leaving state 1.
            float beamY = state == 2 ? 50 : 22; if (isTransitioning() && state == 1) beamY = lerp(22, 50, amount); drawCard(canvas, 14, beamY - 6, 86, beamY + 6);
        } else if (type.equals("transport")) {
            // Tray rest positions are indexed by state, so the state must be 0–4.
            float[][] positions = { {66, 68}, {83, 68}, {66, 68}, {42, 27}, {18, 68} }; float trayX = positions[state][0], trayY = positions[state][1]; JSONArray path = target.optJSONArray("drag307");
            // During a transition the tray follows the target's drag path; otherwise, while
            // dragging, it follows the finger's projected point.
            if (isTransitioning() && path != null) { float[] point = pointOnPath(path, amount); trayX = point[0]; trayY = point[1]; } else if (dragging) { trayX = dragX; trayY = dragY; }
            setPaintColor2(0xff8cc4d5); canvas.drawRoundRect(36, 51.5f, 48, 78.5f, 2, 2, paint3); setStrokePaint(0xff497888, .6f); canvas.drawRoundRect(36, 51.5f, 48, 78.5f, 2, 2, paint3);
            drawDashedRect(canvas, 3, 53, 33, 78); drawArrow(canvas, 18, 85, 18, 78, 0xff3d7a60); if (path != null) { setStrokePaint(0xff619775, .8f); paint3.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0)); Path line = new Path(); for (int row = 0; row < path.length(); row += 1) { JSONArray point = path.optJSONArray(row); if (row == 0) line.moveTo((float) point.optDouble(0), (float) point.optDouble(1)); else line.lineTo((float) point.optDouble(0), (float) point.optDouble(1)); } canvas.drawPath(line, paint3); paint3.setPathEffect(null); }
            // In state 0 the ball (toy 4) sits apart at (83,58); in other states it rides 10 units
            // above the tray.
            drawToy(canvas, 5, trayX, trayY, 30, 12); drawToy(canvas, 4, state == 0 ? 83 : trayX, state == 0 ? 58 : trayY - 10, 16, 16);
        }
    }

    /**
     * Draws an action icon chosen by key into the largest centered square of its bounds, using the
     * panel's toys, cards and shared paint; unknown keys draw nothing.
     */
    public final class PartDrawable extends Drawable {
        public final String key;
        public PartDrawable(String key) { this.key = key; }
        @Override public void draw(Canvas outer) {
            // Maps a 100-unit square onto the bounds: for 48x32 bounds the square is 32 wide,
            // translated to center minus 16 and scaled by 0.32.
            Rect bounds = getBounds(); float scale = Math.min(bounds.width(), bounds.height()); outer.save(); outer.translate(bounds.exactCenterX() - scale / 2, bounds.exactCenterY() - scale / 2); scale /= 100f; outer.scale(scale, scale);
            if (key.equals("wall-left") || key.equals("wall-right")) { drawToy(outer, 3, 50, 53, 35, 68); float x = key.equals("wall-left") ? 17 : 83; drawCard(outer, x - 6, 25, x + 6, 82); }
            else if (key.equals("wind")) for (int row = 0; row < 3; row += 1) { float y = 30 + row * 20; drawArrow(outer, 14, y, 85, y, 0xff3d8bab); }
            else if (key.equals("patch")) { drawCard(outer, 30, 12, 60, 40); drawCard(outer, 30, 60, 60, 90); drawCard(outer, 65, 42, 94, 58); drawArrow(outer, 80, 50, 49, 50, 0xff3d7a60); }
            else if (key.equals("decorate")) drawToy(outer, 3, 50, 50, 40, 80);
            else if (key.startsWith("rabbit-")) { if (key.equals("rabbit-front")) drawToy(outer, 0, 68, 50, 45, 75); drawToy(outer, 1, key.equals("rabbit-left") ? 30 : key.equals("rabbit-right") ? 70 : 50, 50, 50, 83); }
            else if (key.equals("tree-front")) { drawToy(outer, 1, 36, 57, 42, 75); drawToy(outer, 0, 64, 47, 58, 83); }
            else if (key.startsWith("support-")) { drawCard(outer, 12, 44, 26, 90); drawCard(outer, 73, 44, 87, 90); drawCard(outer, 12, 33, 87, 43); float rail = key.endsWith("right") ? 80 : 19; drawArrow(outer, rail, 9, rail, 32, 0xff3d7a60); }
            else if (key.equals("load")) drawCard(outer, 24, 20, 76, 75); else if (key.equals("separate")) { drawCard(outer, 12, 35, 32, 83); drawCard(outer, 68, 35, 88, 83); } else if (key.equals("stack")) { drawCard(outer, 18, 48, 44, 88); drawCard(outer, 18, 8, 44, 48); } else if (key.equals("span")) { drawCard(outer, 12, 43, 28, 85); drawCard(outer, 72, 43, 88, 85); drawCard(outer, 12, 29, 88, 43); }
            else if (key.equals("tray")) { drawToy(outer, 5, 50, 69, 85, 36); drawToy(outer, 4, 50, 44, 40, 40); }
            else if (key.equals("ball")) drawToy(outer, 4, 50, 50, 70, 70); else if (key.equals("around")) { drawArrow(outer, 78, 79, 78, 25, 0xff3d7a60); drawArrow(outer, 78, 25, 20, 25, 0xff3d7a60); } else if (key.equals("straight") || key.equals("left")) drawArrow(outer, 83, 50, 17, 50, 0xff3d7a60);
            else if (key.equals("finish")) { drawDashedRect(outer, 13, 15, 87, 85); drawToy(outer, 5, 50, 68, 70, 25); drawToy(outer, 4, 50, 47, 33, 33); }
            outer.restore(); }
        /**
         * Alpha and color filters are ignored; the icon always draws with the panel paint's own
         * settings.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
