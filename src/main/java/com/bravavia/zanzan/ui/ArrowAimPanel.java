/*
 * Runs the touch interface for an aiming game: a status line, a drawn scene with a target box,
 * recent shot markers and a handle, four arrow buttons, a main action button and a guide toggle.
 * Every label, enabled flag and drawn position is derived from game.getState(), a JSONArray read
 * by index, and from game.config, so refreshUi must run after each state change. Touches never
 * reach the children; dispatchTouchEvent picks one active view on down and decides between a
 * click, a selection or a placed shot on up. SheetModule.isPlaceMode switches between moving the
 * aim point freely and stepping the settings held at state indices 2 and 1.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

public final class ArrowAimPanel extends ViewGroup implements IndexCheck {
    public final SheetModule game;
    public final TextView statusText;
    public final SceneView scene;
    public final TextView mainButton;
    public final TextView guideButton;
    /**
     * Index 0 and 1 step left/right (or range shorter/longer), index 2 and 3 step up/down (or
     * direction), matching both the click handler and the rotation table in ArrowButton.onDraw.
     */
    public final ArrowButton[] arrows = new ArrowButton[4];
    public final TextView rangeText;
    public final TextView directionText;
    /**
     * Shared by the panel and both inner views; each onDraw sets the style and colour it needs and
     * leaves the style at FILL when done.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The one view that owns the current gesture; null means no gesture is in progress.
     */
    public View activeView;
    /**
     * State string captured at ACTION_DOWN, compared on later events so a gesture is dropped if
     * the state changes underneath it.
     */
    public String lastState;
    /**
     * Set by tapping the handle; while set, a later down anywhere in the scene is claimed, and a
     * tap there places the shot. resetTouch clears it.
     */
    public boolean sceneSelected;
    public boolean touchedScene;
    public boolean dragging;
    public float downX;
    public float downY;
    /**
     * Handle position in scene-local pixels while dragging, seeded from the current target on each
     * down.
     */
    public float dragX;
    public float dragY;
    /**
     * Set in onMeasure from maxWidth and only controls whether the status line is shown; it is
     * separate from isCompact().
     */
    public boolean compact;
    /**
     * Height of the range/direction row, zero in place mode; it also pushes the arrow row down.
     */
    public int gap;
    /**
     * Limit passed through accepts; Integer.MAX_VALUE means none. onMeasure uses it both for the
     * compact flag and as the total budget the scene height is cut to fit.
     */
    public int maxWidth = Integer.MAX_VALUE;

    public ArrowAimPanel(Context context, SheetModule parent) {
        super(context);
        game = parent;
        setTag("aim304-panel");
        setWillNotDraw(false);
        statusText = createTextView(16);
        statusText.setTag("aim-status304");
        addView(statusText);
        scene = new SceneView();
        addView(scene);
        mainButton = createTextView(18);
        mainButton.setTag("aim-main304");
        mainButton.setFocusable(true);
        // Not ready (state[0] != 1) picks a source; once ready, an unsaved change or an invalid
        // correction launches a shot, and only a valid, unchanged result is confirmed.
        mainButton.setOnClickListener(view -> {
            if (game.getState().optInt(0) != 1) {
                game.pickSource();
            } else if (game.dirty || !SheetModule.isCorrectionValid(game.config, game.getState())) {
                game.launchShot();
            } else {
                game.confirm();
            }
        });
        addView(mainButton);
        guideButton = createTextView(14);
        guideButton.setTag("aim-guide304");
        guideButton.setFocusable(true);
        guideButton.setText("辅助线");
        guideButton.setOnClickListener(view ->
                game.adjustSetting(3, 1 - game.getState().optInt(3)));
        addView(guideButton);
        for (int i = 0; i < 4; i++) {
            arrows[i] = new ArrowButton(i);
            int index = i;
            arrows[i].setOnClickListener(view -> {
                if (isCompact()) {
                    int x = game.getState().optInt(6);
                    int y = game.getState().optInt(7);
                    // Place mode moves the aim point 50 level units and clamps it to 0..1000, e.g.
                    // x = 980 with the right arrow gives 1030, stored as 1000.
                    int nextX = Math.max(0, Math.min(1000, x + (index == 0 ? -50 : index == 1 ? 50 : 0)));
                    int nextY = Math.max(0, Math.min(1000, y + (index == 2 ? -50 : index == 3 ? 50 : 0)));
                    game.moveAim(nextX, nextY);
                } else if (index < 2) {
                    // Outside place mode the step is ±1 with no clamp here; refreshUi disables the
                    // arrow at the ends instead (index 2 within 1..5, index 1 within 0..4).
                    game.adjustSetting(2,
                            game.getState().optInt(2) + (index == 0 ? -1 : 1));
                } else {
                    game.adjustSetting(1,
                            game.getState().optInt(1) + (index == 2 ? -1 : 1));
                }
            });
            addView(arrows[i]);
        }
        rangeText = createTextView(12);
        rangeText.setTag("aim-range304");
        addView(rangeText);
        directionText = createTextView(12);
        directionText.setTag("aim-direction304");
        directionText.setText("方向");
        addView(directionText);
        // Runs last because it touches every child and the scene.
        refreshUi();
    }

    @Override
    public boolean accepts(int width) {
        // A width of zero or less means no limit. An unchanged value returns false so no relayout
        // is forced up the tree.
        width = width > 0 ? width : Integer.MAX_VALUE;
        if (maxWidth == width) {
            return false;
        }
        maxWidth = width;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Handles all input itself and never calls super, so children only react through performClick
     * and setPressed here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // The scene is laid out at x = 0, so only y needs shifting into scene-local pixels.
        float sy = y - scene.getTop();
        // Cancel, a second finger, or a game that cannot take input drops the gesture but still
        // consumes the event.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !game.canInteract()) {
            resetTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            if (activeView != null) {
                activeView.setPressed(false);
            }
            activeView = null;
            dragging = false;
            touchedScene = false;
            // Buttons are tested before the scene, so the guide button, which sits over the
            // scene's top-right corner, wins there.
            for (View view : new View[]{mainButton, guideButton, arrows[0], arrows[1], arrows[2], arrows[3]}) {
                if (hitTest(view, x, y)) {
                    activeView = view;
                }
            }
            // The scene is claimed only in place mode, when ready and not finished, and only if no
            // button was hit.
            if (activeView == null && isCompact() && hitTest(scene, x, y) && game.getState().optInt(0) == 1 && !SheetModule.isFinished(game.config, game.getState())) {
                // Counts as grabbing the handle within 32 dp of the target centre.
                touchedScene = Math.hypot(x - scene.getTargetX(), sy - scene.getTargetY()) <= dp(32);
                if (touchedScene || sceneSelected) {
                    activeView = scene;
                    if (getParent() != null) {
                        // Keeps a scrolling parent from stealing the drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
            if (activeView == null) {
                // Returning false on down means the rest of this gesture is not delivered here.
                return false;
            }
            activeView.setPressed(true);
            lastState = game.getState().toString();
            downX = x;
            downY = y;
            dragX = scene.getTargetX();
            dragY = scene.getTargetY();
            invalidate();
            return true;
        }
        // Any state change between down and this event, e.g. a shot finishing, cancels the
        // gesture.
        if (activeView != null && !lastState.equals(game.getState().toString())) {
            resetTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (activeView == scene && touchedScene) {
                // Dragging only starts past the touch slop, so a small wobble on the handle still
                // counts as a tap that selects it.
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                }
                dragX = x;
                dragY = sy;
                scene.invalidate();
            } else if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                resetTouch();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View touched = activeView;
            // Computed before resetTouch, which clears dragging, touchedScene and sceneSelected.
            boolean drag = touched == scene && (dragging || sceneSelected && !touchedScene);
            boolean tap = hitTest(touched, x, y)
                    && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            boolean tapSelect = tap && touched == scene && touchedScene;
            int targetX = scene.toLevelX(x);
            int targetY = scene.toLevelY(sy);
            resetTouch();
            // The release must fall inside the scene and map into 0..1000; e.g. a 1000 px wide
            // scene released at x = 100 gives (0.1 − 0.12) / 0.76 × 1000 ≈ −26, so nothing is
            // placed.
            if (drag && hitTest(scene, x, y) && targetX >= 0 && targetX <= 1000
                    && targetY >= 0 && targetY <= 1000) {
                game.placeShot(targetX, targetY);
            } else if (tapSelect) {
                // Set after resetTouch cleared it, so the selection survives into the next
                // gesture.
                sceneSelected = true;
                scene.invalidate();
            } else if (tap && touched != scene) {
                // Fires the listeners set in the constructor.
                touched.performClick();
            }
            return true;
        }
        // Other actions, such as a pointer going up, are consumed only while a gesture is active.
        return activeView != null;
    }

    /**
     * Ends any gesture and the handle selection, lets the parent intercept again and redraws both
     * layers.
     */
    public void resetTouch() {
        if (activeView != null) {
            activeView.setPressed(false);
        }
        activeView = null;
        touchedScene = false;
        dragging = false;
        sceneSelected = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
        scene.invalidate();
    }

    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void invalidateScene() {
        scene.invalidate();
    }

    /**
     * Place mode from the config; unrelated to the width-based compact field.
     */
    public boolean isCompact() {
        return SheetModule.isPlaceMode(game.config);
    }

    /**
     * Rebuilds every text, enabled flag and visibility from the current state and config, then
     * requests layout and redraws.
     */
    public void refreshUi() {
        JSONArray state = game.getState();
        boolean ready = state.optInt(0) == 1;
        boolean finished = SheetModule.isFinished(game.config, state);
        boolean enabled = game.canInteract() && !finished;
        boolean locked = game.isRevisionLocked();
        mainButton.setText(!ready ? "开始" : finished ? "已完成"
                : SheetModule.isCorrectionValid(game.config, state) ? (game.dirty ? "再试一次" : "完成")
                : isCompact() ? "放这里" : "滚一滚");
        mainButton.setEnabled(enabled);
        statusText.setText(!ready ? (isCompact() ? "把花朵图卡放进框" : "把球滚进绿色框")
                : finished ? "对准了！"
                : game.isInFlight() ? "看看停在哪里"
                : SheetModule.isCorrectionValid(game.config, state) ? "对准了，记下来"
                : isCompact() ? "拖一拖，箭头还能微调"
                : locked ? "先滚一次，看看落点" : "看落点，再调一调");
        for (int i = 0; i < 4; i++) {
            boolean movable;
            if (isCompact()) {
                int x = state.optInt(6);
                int y = state.optInt(7);
                // Place mode enables an arrow only if the aim point can still move that way within
                // 0..1000.
                movable = i == 0 ? x > 0 : i == 1 ? x < 1000 : i == 2 ? y > 0 : y < 1000;
            } else if (i == 0) {
                movable = state.optInt(2) > 1;
            } else if (i == 1) {
                movable = state.optInt(2) < 5;
            } else if (i == 2) {
                movable = state.optInt(1) > 0;
            } else {
                movable = state.optInt(1) < 4;
            }
            // A revision lock disables the arrows only outside place mode; the guide button is
            // locked in both modes.
            arrows[i].setEnabled(enabled && ready && !(!isCompact() && locked) && movable);
            arrows[i].invalidate();
        }
        guideButton.setVisibility(isCompact() ? GONE : VISIBLE);
        guideButton.setSelected(state.optInt(3) == 1);
        guideButton.setEnabled(enabled && ready && !locked);
        GradientDrawable button = new GradientDrawable();
        button.setColor(guideButton.isSelected() ? 0xffd4eac1 : 0xfffff8dd);
        button.setCornerRadius(dp(14));
        guideButton.setBackground(button);
        rangeText.setText("行程 " + state.optInt(2));
        rangeText.setVisibility(isCompact() ? GONE : VISIBLE);
        directionText.setVisibility(isCompact() ? GONE : VISIBLE);
        scene.setContentDescription(game.config.optString("scenario"));
        requestLayout();
        invalidate();
        scene.invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChild(statusText, 0, 0);
        layoutChild(scene, 0, statusText.getBottom() + dp(4));
        // Centres the arrow row, e.g. four 56 dp arrows with three 8 dp gaps make a 248 dp row.
        int rowWidth = arrows[0].getMeasuredWidth() * 4 + dp(8) * 3;
        int startX = (getWidth() - rowWidth) / 2;
        for (int i = 0; i < 4; i++) {
            layoutChild(arrows[i], startX + i * (arrows[i].getMeasuredWidth() + dp(8)), scene.getBottom() + gap + dp(8));
        }
        // The range and direction texts share the band of height gap right under the scene, each
        // half the width.
        layoutChild(rangeText, 0, scene.getBottom() + dp(4));
        layoutChild(directionText, getWidth() / 2, scene.getBottom() + dp(4));
        layoutChild(mainButton, dp(8), arrows[0].getBottom() + dp(8));
        // The guide button overlays the scene's top-right corner, 4 dp below its top.
        layoutChild(guideButton, getWidth() - guideButton.getMeasuredWidth() - dp(6), scene.getTop() + dp(4));
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int padding = dp(8);
        // Depends on the limit from accepts, not on the measure spec.
        compact = maxWidth < dp(440);
        statusText.setVisibility(compact ? GONE : VISIBLE);
        int statusHeight = compact ? 0 : Math.max(dp(30), (int) Math.ceil(statusText.getTextSize() * 1.6f));
        measureExactly(statusText, width, statusHeight);
        // Arrow width is the smaller of 56 dp and a quarter of the width left after five paddings;
        // e.g. 300 px at density 1 gives (300 − 40) / 4 = 65, so 56.
        int arrowSize = Math.min(dp(56), (width - padding * 5) / 4);
        for (ArrowButton arrow : arrows) {
            measureExactly(arrow, arrowSize, dp(48));
        }
        int mainHeight = Math.max(dp(48), (int) Math.ceil(mainButton.getTextSize() * 1.6f) + dp(8));
        measureExactly(mainButton, width - padding * 2, mainHeight);
        measureExactly(guideButton, dp(85), dp(48));
        gap = isCompact() ? 0 : Math.max(dp(24), (int) Math.ceil(rangeText.getPaint().getFontSpacing()) + dp(6));
        measureExactly(rangeText, width / 2, gap);
        measureExactly(directionText, width / 2, gap);
        // Everything except the scene: status, the 48 dp arrow row, the text band, the main button
        // and four paddings.
        int controlsHeight = statusHeight + dp(48) + gap + mainHeight + padding * 4;
        // Scene height is 66% of the width clamped to 200..320 dp, e.g. 400 dp wide gives 264 dp.
        int sceneHeight = Math.max(dp(200), Math.min(dp(320), Math.round(width * 0.66f)));
        if (maxWidth != Integer.MAX_VALUE) {
            // With a limit set, the scene shrinks so the whole panel fits it, but never below 112
            // dp.
            sceneHeight = Math.min(sceneHeight, Math.max(dp(112), maxWidth - controlsHeight));
        }
        measureExactly(scene, width, sceneHeight);
        setMeasuredDimension(width, controlsHeight + sceneHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mainButton.isEnabled()
                ? (mainButton.isPressed() ? 0xffbedba0 : 0xffd7e8bc)
                : 0xffe8e8db);
        canvas.drawRoundRect(mainButton.getLeft(), mainButton.getTop(), mainButton.getRight(), mainButton.getBottom(),
                dp(20), dp(20), paint);
        if (!isCompact()) {
            paint.setColor(guideButton.isSelected() ? 0xffd4eac1 : 0xfffff8dd);
            canvas.drawRoundRect(guideButton.getLeft(), guideButton.getTop(), guideButton.getRight(), guideButton.getBottom(),
                    dp(14), dp(14), paint);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Free aiming follows window focus; losing focus also cancels pending game work before the
        // refresh.
        game.freeAimAllowed = hasFocus;
        resetTouch();
        if (!hasFocus) {
            game.cancelPending();
        }
        refreshUi();
    }

    @Override
    public void onDetachedFromWindow() {
        resetTouch();
        game.cancelPending();
        super.onDetachedFromWindow();
    }

    public void measureExactly(View view, int width, int height) {
        view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void layoutChild(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    /**
     * Uses the parent's coordinate space; hidden or disabled views never hit, and right and bottom
     * edges are exclusive.
     */
    public boolean hitTest(View view, float x, float y) {
        return view != null && view.getVisibility() == VISIBLE && view.isEnabled()
                && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    public TextView createTextView(int size) {
        TextView view = new TextView(getContext());
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xff355945);
        return view;
    }

    /**
     * Draws one arrow; its content description is chosen once, at construction, from the mode in
     * effect then.
     */
    public final class ArrowButton extends View {
        public final int index;

        public ArrowButton(int arrowIndex) {
            super(ArrowAimPanel.this.getContext());
            index = arrowIndex;
            setTag("aim-arrow304:" + arrowIndex);
            setFocusable(true);
            setContentDescription((isCompact()
                    ? new String[]{"向左一点", "向右一点", "向上一点", "向下一点"}
                    : new String[]{"行程近一档", "行程远一档", "方向向上一档", "方向向下一档"})[arrowIndex]);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xffd7e8bc : 0xffefe9d8);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
            int save = canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            // The base arrow points left; 0, 180, 90 and 270 degrees on a y-down canvas turn it
            // left, right, up and down.
            canvas.rotate(new float[]{0, 180, 90, 270}[index]);
            paint.setColor(isEnabled() ? 0xff527449 : 0xffb1b7a2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(-dp(9), 0, dp(9), 0, paint);
            canvas.drawLine(-dp(9), 0, -dp(2), -dp(7), paint);
            canvas.drawLine(-dp(9), 0, -dp(2), dp(7), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Draws the playing field; both drawables are chosen from the mode at construction.
     */
    public final class SceneView extends View {
        public final Drawable baseToy;
        public final Drawable overlayToy;

        public SceneView() {
            super(ArrowAimPanel.this.getContext());
            baseToy = new ResourceDrawable(getContext(),
                    "v304:toys:" + (isCompact() ? 1 : 0));
            overlayToy = new ResourceDrawable(getContext(),
                    "v304:toys:" + (isCompact() ? 3 : 2));
            setTag("aim-scene304");
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xfffff7de);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(22), dp(22), paint);
            int radius = game.config.optInt("aimRadius");
            float aimX = toPixelX(game.config.optInt("aimX"));
            float aimY = toPixelY(game.config.optInt("aimY"));
            // Radius is converted separately per axis, so the box follows the view's aspect; e.g.
            // 1000 px wide and radius 100 gives a 76 px half width.
            float halfWidth = toPixelX(radius) - toPixelX(0);
            float halfHeight = toPixelY(radius) - toPixelY(0);
            paint.setColor(0xffd8edbe);
            canvas.drawRoundRect(aimX - halfWidth, aimY - halfHeight, aimX + halfWidth, aimY + halfHeight,
                    dp(5), dp(5), paint);
            // The overlay frames the box with room for the handle plus a 10 dp margin.
            halfWidth += getHandleRadius();
            halfHeight += getHandleRadius();
            drawScaled(canvas, overlayToy, aimX - halfWidth - dp(10), aimY - halfHeight - dp(10),
                    aimX + halfWidth + dp(10), aimY + halfHeight + dp(10));
            paint.setColor(0xff557945);
            canvas.drawCircle(aimX, aimY, dp(3), paint);
            JSONArray shots = game.getState().optJSONArray(5);
            // Only the last three shots are marked
            for (int i = Math.max(0, shots.length() - 3); i < shots.length(); i++) {
                JSONArray shot = shots.optJSONArray(i);
                // Green when the shot's index 6 is 1, brown otherwise.
                paint.setColor(shot.optInt(6) == 1 ? 0xff618b4b : 0xffb8804c);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawCircle(toPixelX(shot.optInt(4)),
                        toPixelY(shot.optInt(5)), dp(6), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // The guide runs from level point (180, 500) to the grid point of the current range
            // and direction.
            if (!isCompact() && game.getState().optInt(3) == 1) {
                paint.setColor(0xff8ca69a);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(6)}, 0));
                canvas.drawLine(toPixelX(180), toPixelY(500),
                        toPixelX(SheetModule.gridToX(game.getState().optInt(2))),
                        toPixelY(SheetModule.gridToY(game.getState().optInt(1))), paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
            float handleX = getTargetX();
            float handleY = getTargetY();
            // Handle priority: in flight it moves from the target toward aimTarget by
            // getProgress(); while dragging it follows the finger; outside place mode it sits on
            // the last shot; otherwise on the target.
            if (game.isInFlight()) {
                handleX += (toPixelX(game.aimTargetX) - handleX) * game.getProgress();
                handleY += (toPixelY(game.aimTargetY) - handleY) * game.getProgress();
            } else if (dragging) {
                handleX = dragX;
                handleY = dragY;
            } else if (!isCompact() && shots.length() > 0) {
                JSONArray shot = shots.optJSONArray(shots.length() - 1);
                handleX = toPixelX(shot.optInt(4));
                handleY = toPixelY(shot.optInt(5));
            }
            if (sceneSelected) {
                paint.setColor(0xffd6b96c);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawCircle(handleX, handleY, getHandleRadius() + dp(5), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            drawScaled(canvas, baseToy, handleX - getHandleRadius(), handleY - getHandleRadius(),
                    handleX + getHandleRadius(), handleY + getHandleRadius());
        }

        // Level coordinates 0..1000 map into the inner 76% x 66% of the view
        public float toPixelX(float levelX) {
            return getWidth() * (0.12f + levelX * 0.76f / 1000.0f);
        }

        public float toPixelY(float levelY) {
            return getHeight() * (0.20f + levelY * 0.66f / 1000.0f);
        }

        /**
         * Inverse of toPixelX, e.g. a 500 px wide view at pixel 250 gives (0.5 − 0.12) / 0.76 ×
         * 1000 = 500; points in the margins give values outside 0..1000.
         */
        public int toLevelX(float pixelX) {
            return Math.round((pixelX / getWidth() - 0.12f) / 0.76f * 1000.0f);
        }

        /**
         * Inverse of toPixelY using the 20% top offset and 66% span.
         */
        public int toLevelY(float pixelY) {
            return Math.round((pixelY / getHeight() - 0.20f) / 0.66f * 1000.0f);
        }

        public float getTargetX() {
            return toPixelX(game.getState().optInt(6));
        }

        public float getTargetY() {
            return toPixelY(game.getState().optInt(7));
        }

        /**
         * Also used for the overlay margin and the selection ring.
         */
        public float getHandleRadius() {
            return dp(30);
        }

        /**
         * Draws the drawable into a fixed 1000 × 1000 box scaled onto the given rectangle, e.g. a
         * 200 px wide rectangle scales by 0.2.
         */
        public void drawScaled(Canvas canvas, Drawable drawable, float left, float top, float right, float bottom) {
            int save = canvas.save();
            canvas.translate(left, top);
            canvas.scale((right - left) / 1000.0f, (bottom - top) / 1000.0f);
            drawable.setBounds(0, 0, 1000, 1000);
            drawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
