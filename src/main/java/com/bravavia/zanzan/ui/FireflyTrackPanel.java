/*
 * A board game view where the player taps a firefly that drifts around a set of configured points.
 * The panel stacks a title, a square-ish board, and a row with a progress subtitle and pause
 * button. It holds no game state of its own: progress, timing, freeze state and catch decisions
 * all come from the callback. After the callback's state changes, refresh must be called to update
 * the text, button and board. While the firefly moves, the board redraws itself on a timer, and a
 * catch is decided only on a clean single-finger tap or an accessibility click.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Follow-tracking game: the player taps the glowing firefly as it moves across the board. */
public final class FireflyTrackPanel extends ViewGroup implements IndexCheck {
    /**
     * Supplies all game state. getCaughtCount doubles as the index of the current target point,
     * and tryCatch decides whether a catch at that index counts.
     */
    public interface FireflyGameCallback {
        boolean isActive();
        long getElapsedTime();
        int getCaughtCount();
        boolean isFrozen();
        boolean tryCatch(int index, boolean fromAccessibilityClick);
        void freeze();
    }

    public final JSONObject config;
    public final FireflyGameCallback callback;
    public final Drawable background;
    public final Bitmap fireflyBitmap;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageButton pauseButton;
    public final FireflyBoardView board;

    /**
     * One paint shared by every board draw, so each draw step sets its own style, colour, alpha
     * and shader before use.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path clipPath = new Path();
    /**
     * Height cap for the whole panel from accepts. Integer.MAX_VALUE means uncapped, which makes
     * onMeasure give a square board.
     */
    public int maxHeight = Integer.MAX_VALUE;

    public FireflyTrackPanel(Context context, JSONObject trackingConfig,
                      FireflyGameCallback fireflyCallback) {
        super(context);
        config = trackingConfig;
        callback = fireflyCallback;
        setTag("track218-panel");
        setWillNotDraw(false);
        ResourceDrawable.prepare(context, config);
        background = new ResourceDrawable(context, "v218:clearing:0");
        fireflyBitmap = TileDrawable.loadBitmap(context, R.drawable.zz_forest_firefly_v46);

        titleView = new TextView(context);
        titleView.setText("跟着小萤火虫");
        titleView.setTextSize(20);
        titleView.setTextColor(0xFF354A35);
        titleView.setGravity(Gravity.CENTER);
        titleView.setIncludeFontPadding(false);
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setTextSize(16);
        subtitleView.setTextColor(0xFF354A35);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setMaxLines(2);
        addView(subtitleView);

        pauseButton = new ImageButton(context);
        pauseButton.setTag("gd-freeze");
        pauseButton.setContentDescription("让萤火虫停住练习");
        pauseButton.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.PAUSE));
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pauseButton.setPadding(dp(3), dp(3), dp(3), dp(3));
        // The guard keeps a press from freezing an inactive game or freezing it twice.
        pauseButton.setOnClickListener(v -> {
            if (callback.isActive() && !callback.isFrozen()) callback.freeze();
        });
        addView(pauseButton);

        board = new FireflyBoardView();
        board.setTag("gd-board");
        board.setFocusable(true);
        board.setClickable(true);
        board.setContentDescription("跟随发亮的萤火虫；辅助点击找到当前目标");
        addView(board);
        // Runs last, because refresh touches the subtitle, pause button and board, so all of them
        // must exist first.
        refresh();
    }

    /**
     * Returns the firefly centre in percent of the board for the current target. Motion 1 sways x
     * by 8·sin, motion 2 sways y by 8·cos, motion 3 does both (a circle of radius 8), and motion 0
     * or frozen keeps the point still. Example: point (50,50), motion 3, elapsed = period/4 gives
     * phase π/2 and returns (58,50).
     */
    public static float[] getFireflyPoint(JSONObject config, int caughtCount, boolean frozen, long elapsedTime) {
        // Clamps the index to the last point, so once every point is caught the final point is
        // still returned.
        int safe = Math.min(caughtCount, config.optJSONArray("points").length() - 1);
        JSONArray point = config.optJSONArray("points").optJSONArray(safe);
        // One full sway cycle every "period" milliseconds. The 2L keeps the elapsed-time product
        // in long arithmetic before it becomes a double.
        double phase = 2L * elapsedTime * Math.PI / config.optInt("period");
        int motion = frozen ? 0 : config.optInt("motion");
        float x = (float) (point.optDouble(0) + (motion == 1 || motion == 3 ? 8 * Math.sin(phase) : 0));
        float y = (float) (point.optDouble(1) + (motion == 2 || motion == 3 ? 8 * Math.cos(phase) : 0));
        return new float[]{x, y};
    }

    /**
     * Clears any half-finished press on the board and the pause button, so a later release cannot
     * complete a stale tap.
     */
    public void resetBoard() {
        board.resetPress();
        pauseButton.setPressed(false);
    }

    @Override public void onDetachedFromWindow() {
        resetBoard();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) resetBoard();
    }

    /**
     * Takes a new height cap, where zero or negative means no cap. Returns false and skips the
     * relayout when the cap is unchanged. Otherwise it stores the cap, which onMeasure reads, and
     * returns true.
     */
    @Override public boolean accepts(int maxHeightPx) {
        int next = maxHeightPx > 0 ? maxHeightPx : Integer.MAX_VALUE;
        if (next == maxHeight) return false;
        maxHeight = next;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Pulls the current callback state into the widgets and redraws the board. When the game is
     * not active, any pending press is dropped first.
     */
    public void refresh() {
        if (!callback.isActive()) resetBoard();
        subtitleView.setText(callback.getCaughtCount() >= getTotalCount()
                ? "找齐了，点完成继续"
                : callback.getCaughtCount() + " / " + getTotalCount()
                + (callback.isFrozen() ? " · 已停住" : ""));
        // INVISIBLE rather than GONE, so a still firefly hides the button but the layout keeps its
        // 48dp slot.
        pauseButton.setVisibility(config.optInt("motion") == 0 ? INVISIBLE : VISIBLE);
        // The pause button works only while the game is running, not frozen and not finished.
        pauseButton.setEnabled(callback.isActive() && !callback.isFrozen()
                && callback.getCaughtCount() < getTotalCount());
        board.setEnabled(callback.isActive());
        board.invalidate();
    }

    public int getTotalCount() { return config.optJSONArray("points").length(); }

    /**
     * The play area. It tracks one press at a time: pressedIndex is the target index at
     * finger-down, or -1 when there is no press on the firefly.
     */
    public final class FireflyBoardView extends View {
        public int pressedIndex = -1;
        public boolean pressedFirefly;
        public float downX;
        public float downY;

        public FireflyBoardView() { super(FireflyTrackPanel.this.getContext()); }

        public void resetPress() {
            pressedIndex = -1;
            pressedFirefly = false;
            setPressed(false);
            invalidate();
        }

        /**
         * Hit and draw radius, as a "radius" percent of the board's shorter side with a 24dp
         * floor. Example: a 400px-wide board with radius 10 gives 40px, but at density 3 the floor
         * of 72px wins.
         */
        public float getFireflyRadius() {
            int small = Math.min(getWidth(), getHeight());
            return Math.max(dp(24), small * config.optInt("radius") / 100f);
        }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Saves the canvas so the rounded clip is undone at the end.
            int save = canvas.save();
            clipPath.rewind();
            clipPath.addRoundRect(new RectF(0, 0, w, h), dp(18), dp(18), Path.Direction.CW);
            canvas.clipPath(clipPath);
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
            JSONArray points = config.optJSONArray("points");
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFD9F2B1);
            // Each caught point is drawn as a faint 4dp dot at its fixed position, without the
            // sway offset.
            for (int i = 0; i < callback.getCaughtCount(); i++) {
                float x = (float) points.optJSONArray(i).optDouble(0) * w / 100f;
                float y = (float) points.optJSONArray(i).optDouble(1) * h / 100f;
                paint.setAlpha(130);
                canvas.drawCircle(x, y, dp(4), paint);
            }
            // Restores full opacity, because the dot loop left the paint at alpha 130.
            paint.setAlpha(255);
            if (callback.getCaughtCount() < getTotalCount()) {
                float[] firefly = getFireflyPoint(config, callback.getCaughtCount(),
                        callback.isFrozen(), callback.getElapsedTime());
                float x = firefly[0] * w / 100f;
                float y = firefly[1] * h / 100f;
                float r = getFireflyRadius();
                // A glow ring 1.35 times the hit radius that fades to transparent. The shader is
                // cleared right after, so the solid fill below does not pick it up.
                paint.setShader(new RadialGradient(x, y, r * 1.35f, 0xBFFFF285, 0x00FFF285, Shader.TileMode.CLAMP));
                canvas.drawCircle(x, y, r * 1.35f, paint);
                paint.setShader(null);
                // The body turns a lighter green while a press on the firefly is held.
                paint.setColor(pressedIndex >= 0 ? 0xFFDFFFC4 : 0xFFF3F5CF);
                canvas.drawCircle(x, y, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(0xFFE8BA42);
                canvas.drawCircle(x, y, r, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                // The bitmap fills a square of half-side 0.87r, so it sits inside the outlined
                // circle.
                float fitted = r * 0.87f;
                canvas.drawBitmap(fireflyBitmap, null, new RectF(x - fitted, y - fitted, x + fitted, y + fitted), paint);
                // The animation loop. Each frame schedules the next about 32ms later, but only
                // while the board is shown, focused and running with a moving firefly, so it stops
                // by itself when any of these ends.
                if (isAttachedToWindow() && isShown() && hasWindowFocus()
                        && callback.isActive() && !callback.isFrozen()
                        && config.optInt("motion") != 0) {
                    postInvalidateDelayed(32);
                }
            }
            canvas.restoreToCount(save);
        }

        /**
         * Consumes every event so the board gets the whole gesture. A catch needs a down on the
         * firefly and an up within 12dp of it.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // If the game is inactive or finished, the gesture is cancelled, or a second finger
            // touches, any press is dropped.
            if (!callback.isActive() || callback.getCaughtCount() >= getTotalCount()
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() != 1) {
                resetPress();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                resetPress();
                downX = event.getX();
                downY = event.getY();
                float[] point = getFireflyPoint(config, callback.getCaughtCount(),
                        callback.isFrozen(), callback.getElapsedTime());
                float x = point[0] * getWidth() / 100f;
                float y = point[1] * getHeight() / 100f;
                float radius = getFireflyRadius();
                float dx = downX - x;
                float dy = downY - y;
                // The hit test uses the firefly's animated position at the moment of the down,
                // compared as squared distances.
                pressedFirefly = dx * dx + dy * dy <= radius * radius;
                if (pressedFirefly) {
                    // Records which target was pressed, so an up after the target has already
                    // changed does not count.
                    pressedIndex = callback.getCaughtCount();
                    setPressed(true);
                    invalidate();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > dp(12)) resetPress();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                int index = pressedIndex;
                // The tap counts only if the press started on the firefly, the target index is
                // unchanged, and the up lands inside the board within 12dp of the down.
                boolean same = pressedFirefly && index == callback.getCaughtCount()
                        && event.getX() >= 0 && event.getY() >= 0
                        && event.getX() < getWidth() && event.getY() < getHeight()
                        && Math.hypot(event.getX() - downX, event.getY() - downY) <= dp(12);
                // Cleared before tryCatch, so the press state is already reset when the callback
                // changes the game.
                resetPress();
                if (same && callback.tryCatch(index, false)) {
                    // Calls View.performClick directly, skipping this class's override so the
                    // catch is not attempted a second time.
                    super.performClick();
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                return true;
            }
            return true;
        }

        @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            if (!hasWindowFocus) resetPress();
        }

        /**
         * Accessibility click path: catches the current target with no position check and reports
         * success only when tryCatch accepts.
         */
        @Override public boolean performClick() {
            if (!callback.isActive() || callback.getCaughtCount() >= getTotalCount()) return false;
            boolean caught = callback.tryCatch(callback.getCaughtCount(), true);
            if (caught) super.performClick();
            return caught;
        }
    }

    /**
     * Fixed-size children, where text heights grow with a font scale of at least 1. The board is
     * the one element that shrinks to fit maxHeight.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float textScale = Math.max(1, getResources().getConfiguration().fontScale);
        measureView(titleView, width - dp(16), dp(32 * textScale));
        // The subtitle is narrower than the title to leave room for the pause button at the right.
        measureView(subtitleView, width - dp(86), dp(40 * textScale));
        measureView(pauseButton, dp(48), dp(48));
        int boardWidth = Math.min(width - dp(16), dp(400));
        // The control row is as tall as the subtitle or the 48dp button, whichever is taller.
        int controls = Math.max(subtitleView.getMeasuredHeight(), dp(48));
        int boardAvailable = maxHeight - titleView.getMeasuredHeight()
                - controls - dp(16);
        // Example at density 1: with maxHeight 400, a 32 title and 48 controls, the space left is
        // 400−32−48−16 = 304. A 360 board width then gives a 304 height. The 128dp floor can push
        // the total past the cap.
        int boardHeight = maxHeight == Integer.MAX_VALUE
                ? boardWidth
                : Math.min(boardWidth, Math.max(dp(128), boardAvailable));
        measureView(board, boardWidth, boardHeight);
        setMeasuredDimension(width, titleView.getMeasuredHeight() + board.getMeasuredHeight()
                + controls + dp(16));
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutView(titleView, dp(8), 0);
        layoutView(board, (getWidth() - board.getMeasuredWidth()) / 2,
                titleView.getMeasuredHeight() + dp(4));
        int textTop = board.getBottom() + dp(4);
        layoutView(subtitleView, dp(8), textTop);
        // The button sits 64dp from the right edge. It is centred against the subtitle only when
        // the subtitle is taller than 48dp, and otherwise top-aligned with it.
        layoutView(pauseButton, getWidth() - dp(64),
                textTop + Math.max(0, (subtitleView.getMeasuredHeight() - dp(48)) / 2));
    }

    @Override public void onDraw(Canvas canvas) { canvas.drawColor(0xFFFFFAEC); }
    /**
     * Converts density-independent pixels to whole pixels, rounded.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    public void measureView(View view, int width, int height) {
        // Forces exact sizes of at least 1px, so a very narrow width never gives a zero or
        // negative spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }
    public void layoutView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }
}
