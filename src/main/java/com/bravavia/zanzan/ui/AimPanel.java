/*
 * Shows an aiming control made of a scene view with a draggable aim handle, four arrow buttons
 * that nudge the aim, and a main action button, all driven by a SheetModule's JSON state. The
 * panel handles every touch itself in dispatchTouchEvent and never passes events to its children.
 * It hit-tests them by bounds, sets their pressed state, and on release calls performClick or a
 * game method. A string snapshot of the game state taken on touch down abandons any gesture once
 * the state changes. refreshState rereads that state to set labels and enabled flags, and the
 * panel, arrows and scene all draw with one shared Paint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

public final class AimPanel extends ViewGroup implements IndexCheck {
    /**
     * Index 0 to 3 moves the aim left, right, up and down, and the same index selects the drawing
     * rotation and the content description.
     */
    public final class ArrowButton extends View {
        public final int index;

        public ArrowButton(int value) {
            super(AimPanel.this.getContext());
            index = value;
            setTag("aim-arrow:" + value);
            setFocusable(true);
            setContentDescription(new String[]{"向左一点", "向右一点", "向上一点", "向下一点"}[value]);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            AimPanel.this.paint.setColor(isPressed() ? 0xFFD7E8BC : 0xFFEFE9D8);
            AimPanel.this.paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(0, 0, width, height, AimPanel.this.dp(16), AimPanel.this.dp(16), AimPanel.this.paint);
            int save = canvas.save();
            canvas.translate(width / 2f, height / 2f);
            // The chevron is drawn pointing left; rotating 180, 90 and 270 degrees clockwise on
            // the y-down canvas turns it right, up and down, matching indices 1, 2 and 3.
            canvas.rotate(new float[]{0, 180, 90, 270}[index]);
            AimPanel.this.paint.setColor(isEnabled() ? 0xFF527449 : 0xFFB1B7A2);
            AimPanel.this.paint.setStyle(Paint.Style.STROKE);
            AimPanel.this.paint.setStrokeWidth(AimPanel.this.dp(3));
            AimPanel.this.paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(-AimPanel.this.dp(9), 0, AimPanel.this.dp(9), 0, AimPanel.this.paint);
            canvas.drawLine(-AimPanel.this.dp(9), 0, -AimPanel.this.dp(2), -AimPanel.this.dp(7), AimPanel.this.paint);
            canvas.drawLine(-AimPanel.this.dp(9), 0, -AimPanel.this.dp(2), AimPanel.this.dp(7), AimPanel.this.paint);
            // Style goes back to FILL because the panel and the scene view also draw with this
            // Paint.
            AimPanel.this.paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Scene units 0..1000 map to 6%..94% of the width and 8%..92% of the height, which leaves a
     * margin on every side.
     */
    private static final float AIM_ORIGIN_X = 0.06f;
    private static final float AIM_ORIGIN_Y = 0.08f;
    private static final float AIM_MAX_ROLE_X = 0.88f;
    private static final float AIM_MAX_ROLE_Y = 0.84f;
    public final SheetModule game;
    public final AimSceneView scene;
    public final TextView actionButton;
    public final ArrowButton[] arrowButtons = new ArrowButton[4];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Game state serialized on touch down; later events compare against it and drop the gesture if
     * the state has changed.
     */
    public String startState;
    /**
     * Child pressed through the panel's own hit-testing, or null; children never receive touch
     * events directly.
     */
    public View pressedView;
    public float downX;
    public float downY;
    /**
     * Finger position while the handle is dragged; the scene draws the handle here instead of at
     * the stored aim.
     */
    public float sceneX;
    public float sceneY;
    /**
     * Set when the down lands within 32dp of the aim handle.
     */
    public boolean centerTouched;
    /**
     * Set once that touch moves past touch slop.
     */
    public boolean centerDragged;
    /**
     * Set by a tap on the handle; while it is set, a release away from the handle places the shot
     * at that point.
     */
    public boolean centerLocked;
    public boolean windowFocused = true;
    /**
     * Height cap set through accepts; MAX_VALUE means no cap.
     */
    public int maxHeight = Integer.MAX_VALUE;

    public AimPanel(Context context, SheetModule game) {
        super(context);
        this.game = game;
        setTag("aim230-panel");
        // ViewGroup skips onDraw by default, and this panel draws the action button's background
        // itself.
        setWillNotDraw(false);
        scene = new AimSceneView();
        addView(scene);
        actionButton = new TextView(context);
        actionButton.setTextSize(18);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(context.getColor(R.color.zz_game_ink));
        actionButton.setTag("aim-main230");
        actionButton.setFocusable(true);
        actionButton.setOnClickListener(v -> {
            // Unless state slot 0 is 1, the button picks a source; once it is 1, the button
            // confirms if the correction is valid and otherwise launches the shot.
            if (this.game.getState().optInt(0) != 1) this.game.pickSource();
            else if (SheetModule.isCorrectionValid(this.game.config, this.game.getState())) this.game.confirm();
            else this.game.launchShot();
        });
        addView(actionButton);
        for (int i = 0; i < 4; i++) {
            arrowButtons[i] = new ArrowButton(i);
            final int direction = i;
            arrowButtons[i].setOnClickListener(v -> {
                int x = this.game.getState().optInt(6), y = this.game.getState().optInt(7);
                // Each tap moves the aim 50 scene units on one axis, clamped to 0..1000; for
                // example, x 980 moved right gives 1030, which clamps to 1000.
                this.game.moveAim(Math.max(0, Math.min(1000, x + (direction == 0 ? -50 : direction == 1 ? 50 : 0))), Math.max(0, Math.min(1000, y + (direction == 2 ? -50 : direction == 3 ? 50 : 0))));
            });
            addView(arrowButtons[i]);
        }
        refreshState();
    }

    @Override
    public boolean accepts(int height) {
        // A height of zero or less removes the cap, and an unchanged value returns false without
        // forcing layout.
        int next = height <= 0 ? Integer.MAX_VALUE : height;
        if (next == maxHeight) return false;
        maxHeight = next;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        // A cancel, a second pointer, an unfocused window or a game that can't take input drops
        // the gesture but still consumes the event.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || !windowFocused || !game.canInteract()) {
            resetTouch();
            return true;
        }
        View priorPressed = pressedView;
        if (action == MotionEvent.ACTION_DOWN) {
            if (priorPressed != null) priorPressed.setPressed(false);
            pressedView = null;
            centerTouched = false;
            centerDragged = false;
            // If bounds overlapped, the later view in this list would win; disabled controls fail
            // hitTest and can't be pressed.
            for (View view : new View[]{actionButton, arrowButtons[0], arrowButtons[1], arrowButtons[2], arrowButtons[3]}) {
                if (hitTest(view, x, y)) pressedView = view;
            }
            // The scene can be pressed only while slot 0 is 1 and the game isn't finished, and it
            // then overrides a button hit; away from the handle it also needs centerLocked.
            if (hitTest(scene, x, y) && game.getState().optInt(0) == 1 && !SheetModule.isFinished(game.config, game.getState())) {
                centerTouched = Math.hypot(x - scene.getAimX(), y - scene.getAimY()) <= dp(32);
                if (centerTouched || centerLocked) {
                    pressedView = scene;
                    // Stops the parent from intercepting the drag.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            // When nothing is hit the down isn't consumed, so the rest of the gesture isn't
            // delivered to this view.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            startState = game.getState().toString();
            downX = x;
            downY = y;
            sceneX = scene.getAimX();
            sceneY = scene.getAimY();
            invalidate();
            return true;
        }
        // The game state changed under an ongoing gesture: drop it.
        if (priorPressed != null && !startState.equals(game.getState().toString())) {
            resetTouch();
            return true;
        }
        View pressed = pressedView;
        if (action == MotionEvent.ACTION_MOVE) {
            // Only a drag that began on the handle follows the finger. Any other press is
            // cancelled once movement passes touch slop, including a locked scene touched away
            // from the handle, and that also clears the lock.
            if (pressed == scene && centerTouched) {
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    centerDragged = true;
                sceneX = x;
                sceneY = y;
                scene.invalidate();
            } else if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                resetTouch();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A shot is placed after a drag from the handle, or after a release away from the
            // handle while locked.
            boolean launch = pressed == scene && (centerDragged || centerLocked && !centerTouched);
            boolean sameControl = hitTest(pressed, x, y) && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            boolean centerTap = sameControl && pressed == scene && centerTouched;
            // Converted before resetTouch. On a 1000px-wide scene, x=60 gives 0 and x=940 gives
            // 1000, while x=30 gives -34 and is rejected below.
            int rawX = scene.toSceneX(x), rawY = scene.toSceneY(y);
            // resetTouch clears centerLocked, so the lock ends here unless this release is another
            // tap on the handle.
            resetTouch();
            if (launch && hitTest(scene, x, y) && rawX >= 0 && rawX <= 1000 && rawY >= 0 && rawY <= 1000) {
                game.placeShot(rawX, rawY);
            } else if (centerTap) {
                // Set again after resetTouch cleared it, so repeated taps on the handle keep the
                // lock.
                centerLocked = true;
                scene.invalidate();
            } else {
                // A button clicks only if released inside itself within touch slop of the down
                // point.
                if (sameControl && pressed != scene) pressed.performClick();
            }
            return true;
        }
        return pressed != null;
    }

    /**
     * Ends any gesture: it unpresses the child, clears all three handle flags, lets the parent
     * intercept again and redraws both views.
     */
    public void resetTouch() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        centerTouched = false;
        centerDragged = false;
        centerLocked = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
        scene.invalidate();
    }

    public void invalidateScene() {
        scene.invalidate();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int pad = dp(10);
        // At least 52dp, or the text size times 1.6 plus 12dp if that is larger.
        int actionHeight = Math.max(dp(52), (int) Math.ceil(actionButton.getTextSize() * 1.6f) + dp(12));
        measureExactly(actionButton, width - pad * 2, actionHeight);
        for (ArrowButton button : arrowButtons) {
            // Each arrow is the smaller of 56dp and a quarter of the width left after five pads;
            // at density 1 and width 360, (360-50)/4=77, so the arrows are 56 wide.
            measureExactly(button, Math.min(dp(56), (width - pad * 5) / 4), dp(48));
        }
        // Scene height is 70% of the width clamped to 230..350dp, so width 360 gives 252.
        int sceneHeight = Math.max(dp(230), Math.min(dp(350), Math.round(width * 0.70f)));
        if (maxHeight != Integer.MAX_VALUE) {
            // With a cap, the scene shrinks to what remains after the arrows, the action button
            // and four pads, but never below 112dp, so the total can exceed the cap. For example,
            // cap 400 with an action height of 52 leaves 260, and 252 stays.
            int available = maxHeight - dp(48) - actionHeight - pad * 4;
            sceneHeight = Math.min(sceneHeight, Math.max(dp(112), available));
        }
        measureExactly(scene, width, sceneHeight);
        // Four pads: one above the arrows, one above the action button and two below it.
        setMeasuredDimension(width, sceneHeight + dp(48) + actionHeight + pad * 4);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChild(scene, 0, 0);
        int pad = dp(10);
        // The four arrows are centred as one row of four widths plus three gaps.
        int arrowWidth = arrowButtons[0].getMeasuredWidth() * 4 + pad * 3;
        int arrowLeft = (getWidth() - arrowWidth) / 2;
        for (int i = 0; i < 4; i++) {
            layoutChild(arrowButtons[i], arrowLeft + i * (arrowButtons[i].getMeasuredWidth() + pad), scene.getBottom() + pad);
        }
        // The action button was measured at the width minus two pads, so placing it at one pad
        // centres it.
        layoutChild(actionButton, pad, arrowButtons[0].getBottom() + pad);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Green behind an enabled action button, grey otherwise; children draw over this.
        paint.setColor(actionButton.isEnabled() ? 0xFFD7E8BC : 0xFFE8E8DB);
        canvas.drawRoundRect(actionButton.getLeft(), actionButton.getTop(), actionButton.getRight(), actionButton.getBottom(), dp(20), dp(20), paint);
    }

    @Override
    public void onDetachedFromWindow() {
        resetTouch();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        resetTouch();
        // Losing focus also cancels pending game work, and refreshState then disables every
        // control because windowFocused is false.
        if (!hasFocus) game.cancelPending();
        refreshState();
    }

    public void refreshState() {
        boolean inFlight = game.getState().optInt(0) == 1;
        boolean enabled = windowFocused && game.canInteract();
        boolean finished = SheetModule.isFinished(game.config, game.getState());
        // The finished check decides both the label and the enabled state: once finished, the
        // action button and all arrows are disabled, and arrows are enabled only while slot 0 is
        // 1.
        actionButton.setText(!inFlight ? "开始" : finished ? "已放好" : SheetModule.isCorrectionValid(game.config, game.getState()) ? "记好了" : "放这里");
        actionButton.setEnabled(enabled && !finished);
        for (ArrowButton button : arrowButtons) button.setEnabled(enabled && inFlight && !finished);
        scene.setContentDescription(game.config.optString("scenario"));
        requestLayout();
        invalidate();
        scene.invalidate();
    }

    public void measureExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void layoutChild(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    public boolean hitTest(View child, float x, float y) {
        // Bounds are half-open, and disabled views never count as hit.
        return child != null && child.isEnabled() && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
    }

    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final class AimSceneView extends View {
        public final Drawable handleDrawable = new ResourceDrawable(getContext(), "v229:toys:4");
        public final Drawable aimDrawable = new ResourceDrawable(getContext(), "v229:toys:8");

        public AimSceneView() {
            super(AimPanel.this.getContext());
            setTag("aim-scene230");
        }

        // Scene coordinates run from 0 to 1000 inside a margin of the view.
        public int toSceneX(float x) {
            // Inverse of toPixelX; points in the margin give values outside 0..1000.
            return Math.round(((x / getWidth()) - AIM_ORIGIN_X) / AIM_MAX_ROLE_X * 1000f);
        }

        public int toSceneY(float y) {
            return Math.round(((y / getHeight()) - AIM_ORIGIN_Y) / AIM_MAX_ROLE_Y * 1000f);
        }

        public float getAimX() {
            return toPixelX(game.getState().optInt(6));
        }

        public float getAimY() {
            return toPixelY(game.getState().optInt(7));
        }

        public float toPixelX(float value) {
            // For example, width 500 and value 500 give 500*(0.06+0.44)=250, the horizontal
            // middle.
            return getWidth() * (AIM_ORIGIN_X + value * AIM_MAX_ROLE_X / 1000f);
        }

        public float toPixelY(float value) {
            return getHeight() * (AIM_ORIGIN_Y + value * AIM_MAX_ROLE_Y / 1000f);
        }

        public float handleRadius() {
            return dp(25);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFF7DE);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(22), dp(22), paint);
            int radius = game.config.optInt("aimRadius");
            // The target region spans aimX±aimRadius in scene units, widened on each side by the
            // handle radius in pixels. With width 1000px, aimX 500, radius 100 and a 25px handle,
            // left is 387 and right is 613.
            float left = toPixelX(game.config.optInt("aimX") - radius) - handleRadius();
            float right = toPixelX(game.config.optInt("aimX") + radius) + handleRadius();
            float top = toPixelY(game.config.optInt("aimY") - radius) - handleRadius();
            float bottom = toPixelY(game.config.optInt("aimY") + radius) + handleRadius();
            int save = canvas.save();
            canvas.translate(left, top);
            // The drawable is laid out in a fixed 1000×1000 box, and the canvas scale stretches it
            // over that region.
            canvas.scale((right - left) / 1000f, (bottom - top) / 1000f);
            aimDrawable.setBounds(0, 0, 1000, 1000);
            aimDrawable.draw(canvas);
            canvas.restoreToCount(save);
            paint.setColor(0xFFFCF4C5);
            canvas.drawCircle(toPixelX(game.config.optInt("aimX")), toPixelY(game.config.optInt("aimY")), dp(4), paint);
            JSONArray recent = game.getState().optJSONArray(5);
            // Only the last three recorded shots are drawn, each at its slots 4 and 5 and coloured
            // by whether slot 6 is 1.
            for (int i = Math.max(0, recent.length() - 3); i < recent.length(); i++) {
                JSONArray shot = recent.optJSONArray(i);
                paint.setColor(shot.optInt(6) == 1 ? 0xFFA4B46B : 0xFFD99B65);
                canvas.drawCircle(toPixelX(shot.optInt(4)), toPixelY(shot.optInt(5)), dp(4), paint);
            }
            float x = getAimX(), y = getAimY();
            // While a shot is in flight, the handle moves from the stored aim toward aimTarget by
            // getProgress, so at 0.5 it sits halfway.
            if (game.isInFlight()) {
                x += (toPixelX(game.aimTargetX) - x) * game.getProgress();
                y += (toPixelY(game.aimTargetY) - y) * game.getProgress();
            } else if (centerDragged) {
                x = sceneX;
                y = sceneY;
            }
            // A ring 5dp outside the handle marks the locked state.
            if (centerLocked) {
                paint.setColor(0xFFD6B96C);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawCircle(x, y, handleRadius() + dp(5), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            handleDrawable.setBounds(Math.round(x - handleRadius()), Math.round(y - handleRadius()), Math.round(x + handleRadius()), Math.round(y + handleRadius()));
            handleDrawable.draw(canvas);
        }
    }
}
