/*
 * Draws one of two structure scenes inside a 0..100 square: a bridge when the config's
 * structure347 value is "bridge", and a block frame otherwise. It also turns touches on the scene
 * and on its action buttons into controller actions. The scene state comes from
 * SceneLayout.endNodeIndex over the session values, and drawScene places the parts for each state
 * and interpolates them with the transition progress. A scene touch either taps a load region or
 * drags a support sprite to a drop zone, and both lead to action 0. Every press records the
 * session values as a string and is dropped if they change before release. actionEpoch, bumped by
 * refreshActions and cancelTransition, rejects button presses that began before the bump.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StructureSpatialView extends ScenePanelView {
    // Source rectangles (left, top, right, bottom) of the structure sprites, indexed by sprite number.
    public static final int[][] ICON_BOUNDS = {
            {87, 241, 365, 530}, {549, 144, 705, 541}, {829, 345, 1223, 436},
            {43, 858, 413, 983}, {485, 676, 778, 1139}, {844, 611, 1243, 1162}
    };
    /**
     * One paint is shared by all draw helpers; each helper sets the style and colour it needs, and
     * the stroke helpers restore FILL afterwards.
     */
    private final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // actionEpoch changes whenever the actions are refreshed, so stale button presses are ignored.
    private int pressedIndex = -1, actionEpoch;
    /**
     * downX and downY are in view pixels for the slop test, while dragX and dragY are in 0..100
     * scene units for drawing the dragged sprite.
     */
    private float downX, downY, dragX, dragY;
    private boolean touchValid, dragging;
    /**
     * This is a snapshot of the session values taken at ACTION_DOWN, compared on later events to
     * detect a state change mid-gesture.
     */
    private String lastState = "";

    public StructureSpatialView(Context context, SceneLayout controller, View sceneView) {
        super(context, controller, sceneView);
        setTag("structure347-panel");
        // Calling this here wires the button icons and listeners for the current node before the
        // first layout.
        refreshActions();
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Map the touch into the 0..100 square used for drawing the scene.
        float side = Math.min(scene.getWidth(), scene.getHeight());
        // Example: a 300x200 scene gives side 200 and a horizontal inset of 50, so a touch at
        // x=150 maps to (150-50)*100/200 = 50.
        float x = (event.getX() - (scene.getWidth() - side) / 2f) * 100f / side;
        float y = (event.getY() - (scene.getHeight() - side) / 2f) * 100f / side;
        // A non-interactive session, a lost window focus, a running transition, a cancel or a
        // second pointer ends any gesture, and the event is still consumed.
        if (!controller.session.isInteractive() || !controller.windowFocused || isTransitioning()
                || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1) {
            resetTouch();
            scene.invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            resetTouch();
            lastState = controller.session.values().toString();
            downX = event.getX();
            downY = event.getY();
            int state = getStateIndex();
            boolean bridge = getStructureName().equals("bridge");
            // The load target sits at the top centre (x 36..64) only in bridge states 0 and 2, or
            // in frame states 1 and 3. The support target matches where drawScene puts the
            // draggable sprite: top-right in bridge state 1, and the displaced right column in
            // frame state 2.
            boolean load = (bridge && (state == 0 || state == 2) && x > 36 && x < 64 && y > 4 && y < 35)
                    || (!bridge && (state == 1 || state == 3) && x > 36 && x < 64 && y > 3 && y < 34);
            boolean support = (bridge && state == 1 && x > 76 && x < 99 && y > 3 && y < 42)
                    || (!bridge && state == 2 && x > 72 && x < 99 && y > 45 && y < 91);
            if (load) pressedIndex = 0;
            else if (support) {
                pressedIndex = 0;
                dragging = true;
                // This stops the parent from intercepting, so a scrolling container does not steal
                // the drag.
                if (scene.getParent() != null) scene.getParent().requestDisallowInterceptTouchEvent(true);
                dragX = x;
                dragY = y;
            }
            // A miss returns false with nothing pressed, so the down event is not claimed.
            touchValid = pressedIndex >= 0;
            scene.setPressed(touchValid);
            return touchValid;
        }
        // If the session values changed since the press, the gesture is abandoned without
        // performing anything.
        if (!lastState.equals(controller.session.values().toString())) {
            resetTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                dragX = x;
                dragY = y;
                scene.invalidate();
            } else if (Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                touchValid = false;
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            boolean updatedInside = touchValid && x >= 0f && x <= 100f && y >= 0f && y <= 100f;
            // The drop zone spans y 47..87 and lies within 14 units of x=50 for the bridge (the
            // middle column) or x=65 for the frame (the right column's home). Example: a bridge
            // release at (58, 60) gives |58-50| = 8 < 14, so it is accepted.
            boolean moveAccepted = dragging && updatedInside && y > 47f && y < 87f
                    && Math.abs(x - (getStructureName().equals("bridge") ? 50f : 65f)) < 14f;
            boolean accepted = dragging ? moveAccepted : updatedInside;
            // pressedIndex is copied before resetTouch clears it to -1.
            int action306 = pressedIndex;
            resetTouch();
            scene.invalidate();
            if (accepted) {
                // performClick comes first so the click is reported as a view click, and then the
                // chosen action runs.
                scene.performClick();
                controller.performAction(action306);
            }
        }
        return true;
    }

    @Override
    public void cancelTransition() {
        // Bumping the epoch makes any button press started before the cancel fail its release
        // check.
        actionEpoch++;
        resetTouch();
        super.cancelTransition();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int gap = dp(8);
        int count = 0;
        for (TextView button : buttons) if (button.getVisibility() == VISIBLE) count++;
        // Visible buttons share the row with a gap on each side and between them. Example: 400 px
        // wide, 3 buttons and an 8 px gap give (400-32)/3 = 122. Math.max avoids dividing by zero
        // when none are visible.
        int buttonWidth = (availableWidth - gap * (count + 1)) / Math.max(1, count);
        int buttonHeight = 0;
        for (TextView button : buttons) {
            Drawable drawable = button.getCompoundDrawables()[1];
            if (drawable != null) {
                // Icons shrink to 32dp when width is below dp(380) and are 48dp otherwise.
                int visualSize = dp(width < dp(380) ? 32 : 48);
                drawable.setBounds(0, 0, visualSize, visualSize);
                button.setCompoundDrawables(null, drawable, null, null);
            }
            // The first pass measures with an unspecified height only to find the tallest visible
            // button.
            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (button.getVisibility() == VISIBLE) {
                buttonHeight = Math.max(buttonHeight, button.getMeasuredHeight());
            }
        }
        // A button row is never shorter than 48dp.
        buttonHeight = Math.max(dp(48), buttonHeight);
        // The second pass gives every button the same exact height, so the row lines up.
        for (TextView button : buttons) {
            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
        }
        // The stage is at most 200dp high and no taller than the row width minus the margins.
        int stageSize = Math.min(availableWidth - gap * 2, dp(200));
        if (width != Integer.MAX_VALUE) {
            int reservedButtonHeight = count == 0 ? 0 : gap + buttonHeight;
            // When width is bounded, the stage leaves room for the button row but never drops
            // below 96dp. Example: width 250dp with a 56dp row gives max(96, 194) = 194dp.
            stageSize = Math.min(stageSize, Math.max(dp(96), width - reservedButtonHeight));
        }
        // The scene fills the width inside the margins; handleTouch maps touches into the centred
        // square of its shorter side.
        scene.measure(MeasureSpec.makeMeasureSpec(availableWidth - gap * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(stageSize, MeasureSpec.EXACTLY));
        int measuredHeight = stageSize + (count == 0 ? 0 : gap + buttonHeight);
        setMeasuredDimension(availableWidth, measuredHeight);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int margin = dp(8);
        scene.layout(margin, 0, getWidth() - margin, scene.getMeasuredHeight());
        int actionLeft = margin;
        for (TextView button : buttons) {
            // Hidden buttons are laid out with zero size so they take no space or touches.
            if (button.getVisibility() != VISIBLE) { button.layout(0, 0, 0, 0); continue; }
            // Visible buttons run left to right below the scene, one margin apart.
            button.layout(actionLeft, scene.getBottom() + margin, actionLeft + button.getMeasuredWidth(),
                    scene.getBottom() + margin + button.getMeasuredHeight());
            actionLeft += button.getMeasuredWidth() + margin;
        }
    }

    @Override
    public Drawable createIconDrawable(String icon) {
        return new ActionIconDrawable(icon);
    }

    @Override
    public void drawScene(Canvas canvas, JSONObject scene) {
        if (paint2 == null) return;
        fillRect(canvas, 0xfffff6df, 0, 0, 100, 100);
        int state = getStateIndex();
        // Progress is used only while transitioning; otherwise each state is drawn at rest.
        float animationProgress = isTransitioning() ? getProgress() : 0f;
        boolean bridge = getStructureName().equals("bridge");
        drawStructureIcon(canvas, 5, 12, 19, 17, 25);
        drawLabel(canvas, "模型", 90, 96, 5f);
        if (bridge) {
            // At rest, the bridge deck sags by 16 only in state 1, and the load sits at y 53 in
            // state 1, at 41 from state 3 on, and at 18 otherwise.
            float deck = state == 1 ? 16 : 0;
            float load = state == 1 ? 53 : 18;
            if (state >= 3) load = 41;
            if (isTransitioning() && state == 0) {
                // Leaving state 0, the load falls from 18 to 41 during the first 45% of progress,
                // and then the deck sags while the load follows to 53. Example: at progress 0.7,
                // ramp is 0.25/0.55 ≈ 0.45, so deck ≈ 7.3 and load ≈ 46.5.
                float ramp = Math.max(0, (animationProgress - 0.45f) / 0.55f);
                deck = ramp * 16f;
                load = animationProgress < 0.45f ? 18 + 23 * animationProgress / 0.45f
                        : 41 + 12 * ramp;
            }
            if (isTransitioning() && state == 1) {
                // Leaving state 1 reverses the sag: the deck flattens and the load rises back from
                // 53 to 18.
                deck = 16 * (1 - animationProgress);
                load = 53 - 35 * animationProgress;
            }
            // Leaving state 2, the load lowers to 41 with no sag, because the middle column is
            // drawn from state 2 on.
            if (isTransitioning() && state == 2) load = 18 + 23 * animationProgress;
            drawStructureModel(canvas, state >= 2, deck, load);
            if (state == 1) {
                drawDashedFrame(canvas, 50, 69);
                // While transitioning, the support sprite travels from its pickup spot at (86, 22)
                // to the dashed drop frame at (50, 69).
                drawStructureIcon(canvas, 1, isTransitioning() ? 86 - 36f * animationProgress : 86,
                        isTransitioning() ? 22 + 47f * animationProgress : 22, 10, 34);
            }
            if (state == 4) drawLabel(canvas, "同一块积木", 50, 15, 6f);
        } else {
            String label = "4 / 4";
            float labelY = 97f;
            float size = 6f;
            if (state == 0) {
                drawVerticalColumn(canvas, 26, 31, 66);
                drawVerticalColumn(canvas, 44, 31, 66);
                drawHorizontalBeam(canvas, 60, 31, 94);
                drawHorizontalBeam(canvas, 60, 53, 94);
                label = "4 块";
                labelY = 85f;
                size = 10f;
            } else {
                // At rest, the right column stands at x 85 with the top beam tilted 7° only in
                // state 2, and at x 65 otherwise. The marker rests at 34.5 in states 2 and 4 and
                // at 17 in the others.
                float offset = state == 2 ? 85 : 65;
                float rotate = state == 2 ? 7 : 0;
                float mark = state == 2 || state == 4 ? 34.5f : 17f;
                if (isTransitioning() && state == 1) {
                    // Leaving state 1, the right column slides out and the beam tilts as the
                    // marker drops.
                    offset = 65 + 20 * animationProgress;
                    rotate = 7 * animationProgress;
                    mark = 17 + 17.5f * animationProgress;
                }
                if (isTransitioning() && state == 2) {
                    // Leaving state 2 undoes that: the column returns to 65, the beam levels and
                    // the marker rises.
                    offset = 85 - 20 * animationProgress;
                    rotate = 7 * (1 - animationProgress);
                    mark = 34.5f - 17.5f * animationProgress;
                }
                if (isTransitioning() && state == 3) mark = 17 + 17.5f * animationProgress;
                drawRotatedBlocks(canvas, offset, rotate, mark);
                // The dashed frame marks x 65, the same x the drop test in handleTouch uses for
                // the frame.
                if (state == 2) drawDashedFrame(canvas, 65, 69);
            }
            drawLabel(canvas, label, 50, labelY, size);
        }
        if (dragging && touchValid) {
            // The dragged sprite is drawn at 150 of 255 opacity on top of everything, following
            // the finger.
            int save = canvas.saveLayerAlpha(0, 0, 100, 100, 150);
            drawStructureIcon(canvas, 1, dragX, dragY, 10, 34);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public void refreshActions() {
        super.refreshActions();
        actionEpoch++;
        // An active touch is cleared only if the session changed since its press.
        if (touchValid && !lastState.equals(controller.session.values().toString())) resetTouch();
        // Each refresh captures its own state string; the click and touch listeners below ignore
        // input once the session has moved on from it.
        String launchState = controller.session.values().toString();
        JSONArray actions = controller.currentNode().optJSONArray("actions");
        for (int i = 0; i < buttons.length; i++) {
            TextView button = buttons[i];
            // Buttons beyond the node's action list are skipped and keep whatever they were last
            // given.
            if (actions == null || i >= actions.length()) continue;
            Drawable icon = createIconDrawable(actions.optJSONObject(i).optString("icon306"));
            icon.setBounds(0, 0, dp(48), dp(48));
            button.setCompoundDrawables(null, icon, null, null);
            button.setTextSize(14f);
            button.setMaxLines(2);
            // This effectively final copy of i is what the lambda captures.
            int actionIndex = i;
            button.setOnClickListener(ignored -> {
                if (!launchState.equals(controller.session.values().toString())
                        || !controller.windowFocused || isTransitioning()) return;
                controller.performAction(actionIndex);
            });
            // The buttons track their own presses and consume every event, so a click happens only
            // through the ACTION_UP check below.
            button.setOnTouchListener(new View.OnTouchListener() {
                private int downEpoch;
                private float startX, startY;
                private boolean tracking;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (!controller.session.isInteractive() || !controller.windowFocused || isTransitioning()
                            || !launchState.equals(controller.session.values().toString())
                            || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                            || event.getPointerCount() != 1) {
                        tracking = false;
                        view.setPressed(false);
                        return true;
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        tracking = true;
                        // The epoch at press time is compared on release; any refresh or cancel in
                        // between rejects the press.
                        downEpoch = actionEpoch;
                        startX = event.getX();
                        startY = event.getY();
                        view.setPressed(true);
                    } else if (action == MotionEvent.ACTION_MOVE
                            && Math.hypot(event.getX() - startX, event.getY() - startY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        tracking = false;
                        view.setPressed(false);
                    } else if (action == MotionEvent.ACTION_UP) {
                        // Release must stay inside the view's own bounds, with the press still
                        // tracked and the epoch unchanged.
                        boolean accepted = tracking && downEpoch == actionEpoch && event.getX() >= 0
                                && event.getY() >= 0 && event.getX() < view.getWidth() && event.getY() < view.getHeight();
                        tracking = false;
                        view.setPressed(false);
                        // performClick routes into the click listener above, which checks the
                        // state, focus and transition again before acting.
                        if (accepted) view.performClick();
                    }
                    return true;
                }
            });
        }
    }

    public int getStateIndex() {
        // The returned index selects which scene layout drawScene and handleTouch use.
        return SceneLayout.endNodeIndex(controller.config, controller.session.values());
    }

    public String getStructureName() {
        return controller.config.optString("structure347");
    }

    public void fillRect(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint2);
    }

    public void drawLabel(Canvas canvas, String text, float x, float y, float size) {
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(0xff375543);
        paint2.setTextSize(size);
        paint2.setTypeface(Typeface.DEFAULT_BOLD);
        paint2.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, paint2);
    }

    public void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY, int color, float width) {
        paint2.setColor(color);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(width);
        canvas.drawLine(startX, startY, stopX, stopY, paint2);
        paint2.setStyle(Paint.Style.FILL);
    }

    public void drawDashedFrame(Canvas canvas, float x, float y) {
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(0.9f);
        paint2.setColor(0xff59a187);
        paint2.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
        // The box is 14x34 units centred on (x, y), enough to frame the 10x34 support sprite.
        canvas.drawRoundRect(x - 7, y - 17, x + 7, y + 17, 2, 2, paint2);
        paint2.setPathEffect(null);
        paint2.setStyle(Paint.Style.FILL);
    }

    public void drawDeck(Canvas canvas, float height) {
        Path tray = new Path();
        tray.moveTo(12, 49);
        // The tray is a band 3 units thick between two cubic curves sagging by height. Its
        // midpoint drops 0.75 of height, so height 16 puts the top edge at y 61 in the centre.
        tray.cubicTo(30, 49 + height, 70, 49 + height, 88, 49);
        tray.lineTo(88, 52);
        tray.cubicTo(70, 52 + height, 30, 52 + height, 12, 52);
        tray.close();
        int save = canvas.save();
        // Clipping confines the deck texture to the curved band, so the sprite bends with the sag.
        canvas.clipPath(tray);
        fillRect(canvas, 0xffffefd0, 10, 47, 90, 68);
        drawStructureIcon(canvas, 3, 50, 55, 100, 30);
        canvas.restoreToCount(save);
        paint2.setColor(0xffaf9162);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(0.7f);
        canvas.drawPath(tray, paint2);
        paint2.setStyle(Paint.Style.FILL);
    }

    public void drawHorizontalBeam(Canvas canvas, float left, float y, float right) {
        // y is the beam's top edge; the beam is 8 units tall, so its centre is y + 4.
        drawStructureIcon(canvas, 2, (left + right) / 2, y + 4, right - left, 8);
    }

    public void drawVerticalColumn(Canvas canvas, float x, float top, float bottom) {
        // A column is 10 units wide and spans top to bottom.
        drawStructureIcon(canvas, 1, x, (top + bottom) / 2, 10, bottom - top);
    }

    public void drawStructureModel(Canvas canvas, boolean supported, float height, float loadY) {
        // Columns stand at x 12 and 88 from y 52 to 86, just above the ground line at 87.
        drawVerticalColumn(canvas, 12, 52, 86);
        drawVerticalColumn(canvas, 88, 52, 86);
        if (supported) drawVerticalColumn(canvas, 50, 52, 86);
        drawDeck(canvas, height);
        drawStructureIcon(canvas, 0, 50, loadY, 16, 16);
        drawLine(canvas, 6, 87, 94, 87, 0xffb49c79, 0.7f);
    }

    public void drawRotatedBlocks(Canvas canvas, float rightX, float degrees, float markerY) {
        drawHorizontalBeam(canvas, 18, 82, 95);
        drawVerticalColumn(canvas, 30, 55, 83);
        drawVerticalColumn(canvas, rightX, 55, 83);
        int save = canvas.save();
        // The beam pivots on (30, 51), near the left column's top, so the tilt lifts its right end
        // clear of the displaced column.
        canvas.rotate(degrees, 30, 51);
        drawHorizontalBeam(canvas, 20, 47, 75);
        canvas.restoreToCount(save);
        // The marker sinks slightly with the tilt, by 2.45 units at 7°.
        drawStructureIcon(canvas, 4, 50, markerY + degrees * 0.35f, 17, 25);
    }

    public void drawStructureIcon(Canvas canvas, int index, float x, float y, float width, float height) {
        // A new resource drawable is made on every call. index must be 0..5 to match ICON_BOUNDS.
        Drawable asset = new ResourceDrawable(getContext(), "v347:structure:" + index);
        int[] bounds = ICON_BOUNDS[index];
        float naturalWidth = bounds[2] - bounds[0], naturalHeight = bounds[3] - bounds[1];
        int save = canvas.save();
        canvas.translate(x - width / 2f, y - height / 2f);
        // The sprite's natural size is scaled to width x height around the centre (x, y). Example:
        // index 0 is 278x289, so at 16x16 it scales by about 0.058 horizontally and 0.055
        // vertically.
        canvas.scale(width / naturalWidth, height / naturalHeight);
        asset.setBounds(0, 0, (int) naturalWidth, (int) naturalHeight);
        asset.draw(canvas);
        canvas.restoreToCount(save);
    }

    public void resetTouch() {
        touchValid = false;
        dragging = false;
        pressedIndex = -1;
        scene.setPressed(false);
        // Parent interception is released again, undoing the request made when a drag starts.
        if (scene.getParent() != null) scene.getParent().requestDisallowInterceptTouchEvent(false);
    }

    public final class ActionIconDrawable extends Drawable {
        private final String action;
        public ActionIconDrawable(String action) { this.action = action; }
        @Override
        public void draw(Canvas canvas) {
            if (paint2 == null) return;
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // The bounds are mapped onto the same 0..100 units as the scene, so the scene helpers
            // draw the icons. An unknown action name draws nothing.
            canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
            if (action.equals("load")) drawStructureIcon(canvas, 0, 50, 50, 58, 58);
            else if (action.equals("support")) drawVerticalColumn(canvas, 50, 15, 90);
            else if (action.equals("changeAll")) {
                drawStructureIcon(canvas, 3, 50, 76, 88, 15);
                drawStructureIcon(canvas, 0, 30, 37, 31, 31);
                drawStructureIcon(canvas, 0, 70, 37, 31, 31);
            } else if (action.equals("model")) drawStructureModel(canvas, true, 0, 41);
            else if (action.equals("all")) {
                for (int i = 0; i < 3; i++) {
                    int item = canvas.save();
                    // Three whole models are squeezed to 30% width and 70% height and stepped 32
                    // units apart.
                    canvas.translate(i * 32, 18);
                    canvas.scale(0.30f, 0.70f);
                    drawStructureModel(canvas, true, 0, 41);
                    canvas.restoreToCount(item);
                }
            } else if (action.equals("four")) drawRotatedBlocks(canvas, 65, 0, 34.5f);
            else if (action.equals("tower")) {
                // Two columns stacked under two beams rise from y 84 in 21-unit steps.
                for (int i = 0; i < 4; i++) drawStructureIcon(canvas, i < 2 ? 1 : 2, 50, 84 - i * 21, 14, 20);
            } else if (action.equals("exhibit")) drawStructureIcon(canvas, 4, 50, 50, 48, 77);
            else if (action.equals("move")) {
                drawVerticalColumn(canvas, 77, 25, 90);
                drawDashedFrame(canvas, 32, 57);
                drawLine(canvas, 63, 56, 39, 56, 0xff32816c, 3);
                drawLine(canvas, 39, 56, 46, 49, 0xff32816c, 3);
                drawLine(canvas, 39, 56, 46, 63, 0xff32816c, 3);
            } else if (action.equals("fifth")) {
                for (int i = 0; i < 5; i++) drawStructureIcon(canvas, 1, 14 + i * 18, 57, 13, 45);
                drawLabel(canvas, "5", 50, 18, 14);
            }
            canvas.restoreToCount(save);
        }
        @Override
        public void setAlpha(int alpha) {}
        @Override
        public void setColorFilter(ColorFilter colorFilter) {}
        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
