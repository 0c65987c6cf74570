/*
 * Hosts a drawn puzzle scene and up to four action buttons, with a SceneLayout controller holding
 * the configuration, the session values and the window focus flag. refreshActions reads the
 * current node to label, show and enable the buttons, and stores a snapshot of the session values
 * in stateKey; a press acts only while that snapshot still matches the session. startTransition
 * animates progress from 0 to 1 so drawScene can move between the current node and targetNode,
 * then hands the move to controller.commitIfCurrent. transitionId tags each animation, so
 * callbacks from a cancelled one are ignored. onMeasure sizes the buttons from the tallest label
 * in any node, then fits the scene into the limit passed in through accepts.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScenePanelView extends ViewGroup implements IndexCheck {
    public final SceneLayout controller;
    /**
     * Only four button slots exist, so an action at index 4 or above in a node is never shown.
     */
    public final View scene; public final TextView[] buttons = new TextView[4];
    /**
     * type chooses the branch drawScene takes; toys holds six resource drawables that the draw
     * helpers address by index 0 to 5.
     */
    public final String type; public final Drawable workbench; public final Drawable[] toys = new Drawable[6];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * rows is 1 or 2 and is fixed in the constructor; width is the limit from accepts, where
     * Integer.MAX_VALUE means no limit.
     */
    public int rows = 1; public int width = Integer.MAX_VALUE; public boolean sideBySide; public String stateKey = "";
    /**
     * animator is non-null exactly while a transition runs, and progress moves from 0 to 1 during
     * it; transitionId grows on every start and every cancel.
     */
    public int transitionId; public ValueAnimator animator; public JSONObject targetNode; public float progress; public String fromStateKey = "";
    /**
     * Shared by all four buttons: any ACTION_DOWN sets it, and cancelTransition or any button's
     * ACTION_UP clears it, so a transition cancelled during a press voids that press.
     */
    public boolean pressArmed;
    public ScenePanelView(Context context, SceneLayout c, View sceneView) {
        // Children are not clipped to this group's bounds, so drawing that spills past a button or
        // the scene stays visible.
        super(context); controller = c; type = c.config.optString("spatial306"); workbench = new ResourceDrawable(context, "v306:workbench"); setTag("spatial306-panel"); setClipChildren(false);
        for (int i = 0; i < toys.length; i++) toys[i] = new ResourceDrawable(context, "v306:toys:" + i);
        // The supplied sceneView is used as it is for the fold type or when visualMotor310 is set;
        // otherwise an inner view draws through drawScene.
        scene = type.equals("fold") || c.config.optBoolean("visualMotor310") ? sceneView : new View(context) {
            // The scene is drawn in a centred 100 x 100 unit square.
            @Override public void onDraw(Canvas canvas) {
                // For a 300 x 200 view, s is 200, the square shifts 50 px to the right and each
                // unit becomes 2 px.
                canvas.save(); float s = Math.min(getWidth(), getHeight());
                canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f); canvas.scale(s / 100f, s / 100f); drawScene(canvas, controller.currentNode()); canvas.restore();
            }
            @Override public boolean onTouchEvent(MotionEvent event) { return handleTouch(event) || super.onTouchEvent(event); }
            // Reports the click as handled even when no click listener is attached.
            @Override public boolean performClick() { super.performClick(); return true; }
        };
        // The config must contain a nodes array, because its length is read without a null check.
        scene.setTag("spatial306-scene"); addView(scene); JSONArray nodes = c.config.optJSONArray("nodes"); int maximum = 0;
        for (int i = 0; i < nodes.length(); i++) { JSONArray actions = nodes.optJSONObject(i).optJSONArray("actions"); if (actions != null) maximum = Math.max(maximum, actions.length()); }
        // Two rows are used when any node has more than two actions: a largest count of 3 or 4
        // gives 2 rows, and 0 to 2 gives 1.
        rows = maximum > 2 ? 2 : 1;
        for (int i = 0; i < buttons.length; i++) {
            TextView b = new TextView(context); buttons[i] = b; b.setTag("sc178-action:" + i); b.setGravity(Gravity.CENTER); b.setTextColor(0xff54371e); b.setTextSize(15);
            b.setMaxLines(2); b.setPadding(dp(6), dp(5), dp(6), dp(5)); b.setFocusable(true); b.setClickable(true);
            GradientDrawable shape = new GradientDrawable(); shape.setColor(0xfffff9e9); shape.setCornerRadius(dp(18)); shape.setStroke(dp(1), 0xffd8c8a4);
            b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44377d65), shape, null));
            final int index = i; b.setOnClickListener(v -> {
                // Clicks that do not come through the touch listener also reach this code, so it
                // repeats the state, focus and transition checks before acting.
                if (stateKey.equals(controller.session.values().toString()) && controller.windowFocused && !isTransitioning()) controller.performAction(index);
            });
            b.setOnTouchListener(new OnTouchListener() {
                public boolean armed; public float x, y;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    // A press counts only while the session is interactive, the window has focus,
                    // no transition runs and stateKey still equals the session values, so a button
                    // never acts on a state it was not refreshed for.
                    int action = e.getActionMasked(); boolean allowed = controller.session.isInteractive() && controller.windowFocused && !isTransitioning() && stateKey.equals(controller.session.values().toString());
                    // Every event is consumed, so the TextView's own press and click handling
                    // never runs; a cancel, a second pointer or a state that is not allowed drops
                    // the press.
                    if (!allowed || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || e.getPointerCount() != 1) { armed = false; v.setPressed(false); return true; }
                    // DOWN records the start point. A move past the touch slop disarms. UP clicks
                    // only if both flags survive and the finger is still inside the button; an UP
                    // at x = -1 gives no click.
                    if (action == MotionEvent.ACTION_DOWN) { armed = true; pressArmed = true; x = e.getX(); y = e.getY(); v.setPressed(true); }
                    else if (action == MotionEvent.ACTION_MOVE && Math.hypot(e.getX() - x, e.getY() - y) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { armed = false; v.setPressed(false); }
                    else if (action == MotionEvent.ACTION_UP) { boolean click = armed && pressArmed && e.getX() >= 0 && e.getY() >= 0 && e.getX() < v.getWidth() && e.getY() < v.getHeight(); armed = false; pressArmed = false; v.setPressed(false); if (click) v.performClick(); }
                    return true;
                }
            });
            addView(b);
        }
        // Fills in the labels and visibility for the starting node before the first layout.
        refreshActions();
    }

    // Stores the available height limit; returns true and relayouts when it changed.
    @Override public boolean accepts(int w) { if (w <= 0) w = Integer.MAX_VALUE; if (w == width) return false; width = w; LayoutRequester.forceLayoutUpTree(this); return true; }
    /**
     * Works in the 100-unit space. The layout index comes from the session values through
     * endNodeIndex, so node only supplies turned306, prediction306 and mark306.
     */
    public void drawScene(Canvas canvas, JSONObject node) {
        // The workbench is clipped to a square with corner radius 7, and the clip is removed again
        // before the other pieces are drawn.
        Path clip = new Path(); clip.addRoundRect(0, 0, 100, 100, 7, 7, Path.Direction.CW); canvas.save(); canvas.clipPath(clip);
        workbench.setBounds(0, 0, 100, 100); workbench.draw(canvas); canvas.restore(); int pathIndexValue = SceneLayout.endNodeIndex(controller.config, controller.session.values());
        // Index 0 shows two empty dashed slots; index 4 or higher puts toy 1 on the right at x 82,
        // and any other non-zero index puts it on the left at x 18.
        if (type.equals("position")) { drawToyIcon(canvas, 0, 50, 53, 36, 40); int index = pathIndexValue;
            if (index == 0) { drawDashedRect(canvas, 6, 45, 28, 71); drawDashedRect(canvas, 72, 45, 94, 71); } else drawToyIcon(canvas, 1, index >= 4 ? 82 : 18, 59, 24, 30);
            drawToyIcon(canvas, 2, 85, 22, 20, 30); return; }
        // At rest the roof is open only at index 1. During a transition openness rises from 0 to 1
        // when leaving index 0 and falls from 1 to 0 otherwise.
        if (type.equals("roof")) { float openness = pathIndexValue == 1 ? 1 : 0; if (isTransitioning()) openness = pathIndexValue == 0 ? progress : 1 - progress; drawRoof(canvas, openness); drawToyIcon(canvas, 2, 87, 83, 16, 25); return; }
        if (type.equals("arrow") || type.equals("corner")) {
            // During a transition the figure turns from 0 to 90 degrees with progress, whatever
            // turned306 holds; at rest it shows 0 or 90.
            float scheduledTurn = node.optBoolean("turned306") ? 90 : 0; float turn = isTransitioning() ? progress * 90 : scheduledTurn;
            if (type.equals("arrow")) drawRotatedToyIcon(canvas, 50, 52, 56, turn); else drawCorner(canvas, turn, 52, 50, 52);
            // A prediction306 of 0 or more draws a small preview in the top-left, turned by that
            // many quarter turns; the default of -1 leaves it out.
            int correct = node.optInt("prediction306", -1); if (correct >= 0) { setPaintColor(0xffeef4e8); canvas.drawRoundRect(4, 2, 27, 25, 3, 3, paint); if (type.equals("arrow")) drawRotatedToyIcon(canvas, 15, 13, 17, correct * 90); else drawCorner(canvas, correct * 90, 17, 15, 13); } drawToyIcon(canvas, 2, 87, 85, 15, 23); return; }
        if (type.equals("faces") || type.equals("photo")) {
            int mark = node.optInt("mark306");
            if (isTransitioning()) {
                // Flip from the current mark to the target mark by squeezing one card and widening the other.
                float oldWidth = 53 * (float) Math.cos(progress * (float) Math.PI / 2), newWidth = 53 * (float) Math.sin(progress * (float) Math.PI / 2), left = 50 - (oldWidth + newWidth) / 2;
                // The widths follow the cosine and sine of progress times 90 degrees. At 0.5 each
                // is about 37.5, so the pair spans about 75 units starting near x 12.5. The scale
                // is kept at .001 or above rather than zero.
                canvas.save(); canvas.translate(left + oldWidth / 2, 56); canvas.scale(Math.max(.001f, oldWidth / 53), 1); drawMark(canvas, mark, 0, 0, 53); canvas.restore();
                // The incoming card is centred at left + oldWidth + newWidth / 2, so its left edge
                // meets the outgoing card's right edge.
                canvas.save(); canvas.translate(50 + (oldWidth + newWidth) / 2 - newWidth / 2, 56); canvas.scale(Math.max(.001f, newWidth / 53), 1); drawMark(canvas, targetNode.optInt("mark306"), 0, 0, 53); canvas.restore();
            } else drawMark(canvas, mark, 50, 56, 53);
            // The photo type adds a reference frame in the top right that holds shape 1.
            if (type.equals("photo")) { setPaintColor(0xffe4e9df); canvas.drawRoundRect(67, 3, 94, 30, 3, 3, paint); setPaintColor(0xffffffff); canvas.drawRoundRect(70, 6, 91, 27, 2, 2, paint); drawShape(canvas, 1, 80.5f, 16.5f, 12); }
            drawToyIcon(canvas, 2, 14, 18, 18, 28); return;
        }
        if (type.equals("gate")) {
            // The dashed outlines mark two upright slots and a top slot; the cards drawn next show
            // where each piece sits now.
            drawDashedRect(canvas, 19, 34, 32, 79); drawDashedRect(canvas, 68, 34, 81, 79); drawDashedRect(canvas, 19, 24, 81, 36); float leftX = 71, leftY = 60, rightX = 82, rightY = 88;
            // Any index above 0 stands both side cards in the upright slots; index 0 leaves them
            // lower, at y 60 to 88.
            if (pathIndexValue > 0) { leftX = 69; leftY = 35; rightX = 80; rightY = 79; drawCard(canvas, 20, 35, 31, 79); } else drawCard(canvas, 18, 60, 29, 88);
            drawCard(canvas, leftX, leftY, rightX, rightY); float laneX = 19, laneY = 24, laneRight = 81, laneBottom = 35;
            // Only index 2 puts the top card in its dashed slot; any other index parks it above
            // the frame, at y 8 to 16.
            if (pathIndexValue == 2) { laneRight = 81; laneBottom = 35; } else { laneX = 35; laneY = 8; laneRight = 65; laneBottom = 16; } drawCard(canvas, laneX, laneY, laneRight, laneBottom); drawToyIcon(canvas, 2, 50, 68, 20, 31);
        }
    }
    /**
     * The shape is drawn at 35% of the card size, centred on the card.
     */
    public void drawMark(Canvas canvas, int mark, float x, float y, float size) { drawCard(canvas, x - size / 2, y - size / 2, x + size / 2, y + size / 2); drawShape(canvas, mark, x, y, size * .35f); }
    /**
     * Rotates around the card centre, so the small badge in the upper-left quarter turns with the
     * card.
     */
    public void drawCorner(Canvas canvas, float angle, float size, float x, float y) { canvas.save(); canvas.rotate(angle, x, y); drawCard(canvas, x - size / 2, y - size / 2, x + size / 2, y + size / 2); drawToyIcon(canvas, 5, x - size * .3f, y - size * .3f, size * .22f, size * .22f); canvas.restore(); }
    public void drawRoof(Canvas canvas, float open) {
        // part pushes each half outward by up to 6 units, so open = 1 leaves a 12-unit gap at the
        // ridge.
        float part = open * 6;
        Path left = new Path(); left.moveTo(50 - part, 24); left.lineTo(19 - part, 65); left.lineTo(50 - part, 65); left.close();
        Path right = new Path(); right.moveTo(50 + part, 24); right.lineTo(81 + part, 65); right.lineTo(50 + part, 65); right.close();
        drawClippedCard(canvas, left, 50 - part, 45, 64, 42); drawClippedCard(canvas, right, 50 + part, 45, 64, 42);
    }
    /**
     * The texture is a square 1.25 times the larger side, so a 64 x 42 box gets an 80-unit square
     * that overfills the clip. The outline is stroked after restore so it is not clipped, and the
     * style goes back to FILL for later callers.
     */
    public void drawClippedCard(Canvas canvas, Path path, float x, float y, float width, float height) { canvas.save(); canvas.clipPath(path); drawToyIcon(canvas, 3, x, y, Math.max(width, height) * 1.25f, Math.max(width, height) * 1.25f); canvas.restore(); paint.setColor(0xffa77133); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.6f); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); }
    public Path createRectPath(float l, float t, float r, float b) { Path p = new Path(); p.addRect(l, t, r, b, Path.Direction.CW); return p; }
    public void drawCard(Canvas canvas, float l, float t, float r, float b) { drawClippedCard(canvas, createRectPath(l, t, r, b), (l + r) / 2, (t + b) / 2, r - l, b - t); }
    /**
     * The dash effect is removed after drawing, because paint is shared by every helper.
     */
    public void drawDashedRect(Canvas canvas, float l, float t, float r, float b) { paint.setColor(0xff9fb8a1); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); paint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0)); canvas.drawRoundRect(l, t, r, b, 3, 3, paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL); }
    /**
     * Bounds are rounded to whole units: centre 50, 53 with size 36 x 40 gives 32, 33, 68, 73.
     */
    public void drawToyIcon(Canvas canvas, int index, float x, float y, float width, float height) { Drawable d = toys[index]; d.setBounds(Math.round(x - width / 2), Math.round(y - height / 2), Math.round(x + width / 2), Math.round(y + height / 2)); d.draw(canvas); }
    /**
     * Returning false makes the inner scene view fall back to the default View touch handling.
     */
    public boolean handleTouch(MotionEvent event) { return false; }
    public boolean isTransitioning() { return animator != null; }
    public float getProgress() { return progress; }
    public JSONObject getTargetNode() { return targetNode; }
    public void cancelTransition() {
        // transitionId is raised before cancel(), so the old animator's update listener and the
        // end callback that cancel() delivers both return early, and a cancelled move is never
        // committed.
        transitionId++; ValueAnimator old = animator; animator = null; targetNode = null; progress = 0; pressArmed = false;
        if (old != null) old.cancel(); for (TextView button : buttons) if (button != null) button.setPressed(false); scene.invalidate();
    }
    public boolean startTransition(final int motorIndex, final JSONObject move) {
        if (isTransitioning() || !controller.session.isInteractive() || !controller.windowFocused) return false;
        // targetNode is set before the check, so a missing target leaves it null and returns false
        // without starting anything.
        targetNode = controller.config.optJSONArray("nodes").optJSONObject(move.optInt("to")); if (targetNode == null) return false;
        // fromKey fixes the state the move belongs to; the listeners compare it with the live
        // session values.
        final String fromKey = controller.session.values().toString(); fromStateKey = fromKey; final int id = ++transitionId; progress = 0;
        // With animations off the move still runs as a 1 ms animation, so the commit path stays
        // the same.
        animator = ValueAnimator.ofFloat(0, 1); animator.setDuration(PanelHelper.areAnimationsEnabled() ? 900 : 1);
        animator.addUpdateListener(animation -> {
            if (id != transitionId) return;
            // If interaction stops, focus is lost or the session leaves fromKey during the
            // animation, the move is dropped and the buttons are refreshed.
            if (!controller.session.isInteractive() || !controller.windowFocused || !fromKey.equals(controller.session.values().toString())) { cancelTransition(); refreshActions(); return; }
            progress = (Float) animation.getAnimatedValue(); scene.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) {
            // State is cleared before commitIfCurrent, so the refreshActions that follows sees no
            // transition and enables the buttons again for whatever state results.
            if (id != transitionId) return; animator = null; targetNode = null; progress = 0; controller.commitIfCurrent(motorIndex, move, fromKey); refreshActions();
        } }); refreshActions(); animator.start(); return true;
    }
    /**
     * The arrow toy is drawn 0.8 times as wide as it is tall, centred on the rotation point.
     */
    public void drawRotatedToyIcon(Canvas canvas, float x, float y, float sourceSize, float angle) { canvas.save(); canvas.rotate(angle, x, y); drawToyIcon(canvas, 4, x, y, sourceSize * .8f, sourceSize); canvas.restore(); }
    /**
     * Forces FILL and full alpha, so shapes drawn after a stroke helper come out solid.
     */
    public void setPaintColor(int color) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); }
    public void drawShape(Canvas canvas, int shape, float x, float y, float size) {
        // Shape 0 is a circle, 1 a triangle, and any other value a rounded square, each with its
        // own colour.
        setPaintColor(shape == 0 ? 0xffcc584f : shape == 1 ? 0xff3987b0 : 0xff418b62);
        if (shape == 0) canvas.drawCircle(x, y, size / 2, paint);
        else if (shape == 1) { Path p = new Path(); p.moveTo(x, y - size / 2); p.lineTo(x + size / 2, y + size / 2); p.lineTo(x - size / 2, y + size / 2); p.close(); canvas.drawPath(p, paint); }
        else canvas.drawRoundRect(x - size / 2, y - size / 2, x + size / 2, y + size / 2, 1, 1, paint);
    }
    public void refreshActions() {
        // A running transition is dropped if the session has left its starting state, or
        // interaction or focus has been lost.
        if (isTransitioning() && (!fromStateKey.equals(controller.session.values().toString()) || !controller.session.isInteractive() || !controller.windowFocused)) cancelTransition();
        // The speech text falls back to the controller's prompt when the node has none.
        stateKey = controller.session.values().toString(); JSONObject node = controller.currentNode(); JSONArray actions = node.optJSONArray("actions"); scene.setContentDescription(controller.fillNames(node.optString("speech", controller.getPrompt())));
        for (int i = 0; i < buttons.length; i++) {
            // A missing action or one with hidden180 set is made INVISIBLE rather than GONE, so
            // every slot keeps its place in the grid.
            boolean visible = actions != null && !(actions.optJSONObject(i) == null || actions.optJSONObject(i).optBoolean("hidden180")); buttons[i].setVisibility(visible ? VISIBLE : INVISIBLE);
            // The icon size set here holds only until the next onMeasure resets it to imageSize;
            // the disabled look comes from the 0.45 alpha.
            if (visible) { JSONObject action = actions.optJSONObject(i); buttons[i].setText(action.optString("label306", action.optString("label"))); buttons[i].setContentDescription(controller.fillNames(action.optString("label"))); Drawable icon = createIconDrawable(action.optString("icon306")); int size = dp(rows > 1 ? 66 : 82); icon.setBounds(0, 0, size, size); buttons[i].setCompoundDrawables(null, icon, null, null); buttons[i].setEnabled(controller.session.isInteractive() && controller.windowFocused && !isTransitioning()); buttons[i].setAlpha(buttons[i].isEnabled() ? 1 : .45f); }
        }
        scene.invalidate(); requestLayout();
    }
    public Drawable createIconDrawable(String icon) { return new IconDrawable(icon); }
    /**
     * Losing focus cancels through the controller before the buttons are refreshed for the new
     * focus state.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); controller.windowFocused = focused; if (!focused) controller.cancelAndRefresh(); refreshActions(); }
    @Override public void onDetachedFromWindow() { controller.cancelAndRefresh(); super.onDetachedFromWindow(); }
    @Override public void onMeasure(int widthSpec, int heightSpec) {
        // narrow is judged from the limit given to accepts, not from the measured width.
        int available = MeasureSpec.getSize(widthSpec), pad = dp(8), contentWidth = available - pad * 2; float scale = getResources().getConfiguration().fontScale; boolean narrow = width < dp(430);
        // With density 1 and 400 px available: content is 384, so stacked buttons are (384 - 8) /
        // 2 = 188 wide; side by side the scene takes 112 and buttons get (384 - 112 - 8 - 8) / 2 =
        // 128.
        sideBySide = narrow && rows > 1; int sideWidth = sideBySide ? Math.min(dp(112), contentWidth / 3) : contentWidth, buttonWidth = (((sideBySide ? contentWidth - sideWidth - pad : contentWidth) - pad) / 2);
        // The text floor grows with the font scale; icons shrink to 32 dp when narrow.
        int minimumText = dp(36 * scale), imageSize = dp(narrow ? 32 : rows > 1 ? 66 : 82), textHeight = minimumText;
        JSONArray nodes = controller.config.optJSONArray("nodes");
        // Every visible label in every node is laid out, so the button height stays the same as
        // the player moves between nodes.
        for (int i = 0; i < nodes.length(); i++) { JSONArray actions = nodes.optJSONObject(i).optJSONArray("actions"); for (int j = 0; actions != null && j < actions.length(); j++) {
            JSONObject action = actions.optJSONObject(j); if (action.optBoolean("hidden180")) continue;
            // The layout width subtracts the 6 dp padding on each side and is kept at 1 or more.
            String text = action.optString("label306", action.optString("label")); StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), buttons[0].getPaint(), Math.max(1, buttonWidth - dp(12))).setIncludePad(buttons[0].getIncludeFontPadding()).setLineSpacing(buttons[0].getLineSpacingExtra(), buttons[0].getLineSpacingMultiplier()).build(); textHeight = Math.max(textHeight, layout.getHeight()); } }
        // Buttons are at least 48 dp tall.
        int buttonHeight = Math.max(dp(48), textHeight + imageSize + buttons[0].getPaddingTop() + buttons[0].getPaddingBottom() + buttons[0].getCompoundDrawablePadding() + dp(8));
        // Icons are re-bounded here so the measured image size and the drawn one agree.
        for (TextView button : buttons) { Drawable icon = button.getCompoundDrawables()[1]; if (icon != null) { icon.setBounds(0, 0, imageSize, imageSize); button.setCompoundDrawables(null, icon, null, null); }
            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY)); }
        // Base scene heights in dp: 350 above 600 dp of width, otherwise 200 or 220 for two rows
        // and 250 or 280 for one, the smaller value when the font scale exceeds 1.2.
        int desired = available > dp(600) ? 350 : rows > 1 ? (scale > 1.2f ? 200 : 220) : (scale > 1.2f ? 250 : 280); desired = Math.min(contentWidth, dp(desired));
        // When stacked, the buttons' height is taken from the limit, but the scene never drops
        // below 96 dp.
        if (width != Integer.MAX_VALUE) { int reserved = sideBySide ? 0 : pad + rows * (buttonHeight + pad); desired = Math.min(desired, Math.max(dp(96), width - reserved)); }
        // Side by side, the scene is no taller than the button column, but at least 112 dp.
        if (sideBySide) desired = Math.min(desired, Math.max(dp(112), rows * (buttonHeight + pad) - pad));
        scene.measure(MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desired, MeasureSpec.EXACTLY));
        // Stacked, one row, scene 280 and buttons 150 gives 280 + 8 + 158 = 446; side by side the
        // taller of scene and buttons wins.
        setMeasuredDimension(available, sideBySide ? Math.max(desired, rows * (buttonHeight + pad) - pad) : desired + pad + rows * (buttonHeight + pad));
    }
    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The scene sits at the top with the side padding, at its measured size.
        int pad = dp(8); scene.layout(pad, 0, pad + scene.getMeasuredWidth(), scene.getMeasuredHeight()); int visible = 0;
        for (TextView button : buttons) if (button.getVisibility() == VISIBLE) visible++; int top = sideBySide ? 0 : scene.getBottom() + pad, width = buttons[0].getMeasuredWidth(), height = buttons[0].getMeasuredHeight();
        int left = sideBySide ? scene.getRight() + pad : pad, usable = getWidth() - left - pad;
        // With a single visible button every slot is centred: usable 384 and width 188 put it at
        // 98. Otherwise even slots go left and odd slots right, two per row.
        for (int i = 0; i < buttons.length; i++) { int column = visible == 1 ? (usable - width) / 2 : i % 2 * (width + pad); int row = i / 2; int x = left + column, y = top + row * (height + pad); buttons[i].layout(x, y, x + width, y + height); }
    }
    /**
     * Rounds to whole pixels: at density 2.75, dp(8) is 22.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    // Draws an action icon described by its name in a 100 x 100 unit square.
    public final class IconDrawable extends Drawable {
        /**
         * Chooses the picture: arrow:, corner: and face: prefixes carry a number, other names pick
         * fixed drawings, and unknown names draw two lines.
         */
        public final String name;
        public IconDrawable(String name) { this.name = name; }
        /**
         * The suffix after arrow:, corner: or face: must parse as an integer, or Integer.parseInt
         * throws a NumberFormatException. "different" adds a slash across the two lines.
         */
        @Override public void draw(Canvas canvas) { Rect bounds = getBounds(); float size = Math.min(bounds.width(), bounds.height()); canvas.save(); canvas.translate(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2); canvas.scale(size / 100, size / 100); if (name.startsWith("arrow:")) drawRotatedToyIcon(canvas, 50, 50, 76, Integer.parseInt(name.substring(6)) * 90); else if (name.startsWith("corner:")) drawCorner(canvas, Integer.parseInt(name.substring(7)) * 90, 60, 50, 50); else if (name.startsWith("face:")) drawShape(canvas, Integer.parseInt(name.substring(5)), 50, 50, 55); else if (name.equals("left") || name.equals("right")) { drawToyIcon(canvas, 0, 50, 55, 40, 50); drawToyIcon(canvas, 1, name.equals("left") ? 18 : 82, 60, 26, 40); } else if (name.equals("roof")) drawRoof(canvas, 0); else if (name.equals("gate") || name.equals("together")) { boolean gate = name.equals("gate"); drawCard(canvas, gate ? 17 : 38, 25, gate ? 31 : 49, 85); drawCard(canvas, gate ? 69 : 51, 25, gate ? 83 : 62, 85); } else if (name.equals("edge") || name.equals("apart")) { drawCard(canvas, 10, 28, 44, 73); drawCard(canvas, name.equals("edge") ? 44 : 58, 28, name.equals("edge") ? 78 : 92, 73); if (name.equals("edge")) { setPaintColor(0xff397759); canvas.drawRect(42, 28, 46, 73, paint); } } else if (name.equals("turn")) { paint.setColor(0xff397759); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(8); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawArc(20, 20, 80, 80, 155, 250, false, paint); paint.setStyle(Paint.Style.FILL); Path arrow = new Path(); arrow.moveTo(73, 54); arrow.lineTo(94, 57); arrow.lineTo(85, 35); arrow.close(); canvas.drawPath(arrow, paint); } else { setPaintColor(0xff397759); paint.setStrokeWidth(8); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(25, 38, 75, 38, paint); canvas.drawLine(25, 64, 75, 64, paint); if (name.equals("different")) canvas.drawLine(65, 18, 35, 82, paint); } canvas.restore(); }
        /**
         * Alpha and colour filters are ignored, so dimming comes only from the button's own alpha.
         */
        @Override public void setAlpha(int alpha) { } @Override public void setColorFilter(ColorFilter colorFilter) { } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
