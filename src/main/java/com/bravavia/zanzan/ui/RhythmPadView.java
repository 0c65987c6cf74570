/*
 * Lays out and draws a rhythm-matching panel with a bear button, a drum button, a row of beat
 * markers and a status line. The visualMusic355 config flag chooses between a stage layout and a
 * compact layout. All game state is read from the DrumCallback; the view renders it and reports
 * bear taps and drum hits back. Touches are handled entirely in dispatchTouchEvent, which tracks
 * one pressed button and cancels on state changes, extra pointers, drags or focus loss. The owner
 * calls refreshState after state changes so images, enabled flags and text follow.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RhythmPadView extends ViewGroup implements ViewCoachHint.GuidePanel {
    /**
     * Supplies the state the panel renders. values() holds one entry per recorded beat, and the
     * round counts as full when its length reaches gaps.length() + 1.
     */
    public interface DrumCallback {
        boolean isReady();

        boolean isSynced();

        boolean hasStarted();

        boolean isBearPlaying();

        boolean canRestart();

        JSONArray values();

        void onBearTap();

        /**
         * Receives a time on the SystemClock.uptimeMillis base: either the ACTION_DOWN event time
         * from a touch or the current uptime from the click listener.
         */
        void onDrumHit(long monotonicTime);
    }

    public final JSONObject config;
    public final DrumCallback callback;
    public final boolean visualMode;
    public final ImageButton bearButton;
    public final ImageButton drumButton;
    public final TextView statusText;
    public final Drawable stageDrawable;
    public final Drawable[] castDrawables = new Drawable[4];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Height of the stage area above the status text. It is set in onMeasure and read by onLayout
     * and onDraw, so it is only valid after a measure pass.
     */
    public int panelHeight;
    public boolean detached;
    public boolean windowFocused = true;
    /**
     * Per-gesture touch state: the stateKey, event time and position at ACTION_DOWN, plus whether
     * the gesture is already finished. All of it is reset by cancelTouch.
     */
    public String touchSnapshot;
    public long touchTime;
    public float touchDownX;
    public float touchDownY;
    public boolean touchReleased;
    public View pressedView;
    /**
     * Uptime of the last drum press. dispatchDraw draws a fading ring for 220 ms after it, and
     * zero means no flash.
     */
    public long flashStartTime;

    /**
     * config must contain a gaps array, because onDraw, canTapDrum and refreshState read its
     * length without a null check. The refreshState call at the end queries the callback
     * immediately.
     */
    public RhythmPadView(Context context, JSONObject data, DrumCallback drumCallback) {
        super(context);
        config = data;
        callback = drumCallback;
        visualMode = data.optBoolean("visualMusic355");
        setWillNotDraw(false);
        setTag("music203-panel");
        stageDrawable = visualMode ? null : new ResourceDrawable(context, "v203:stage:0");
        for (int item = 0; item < castDrawables.length; ++item) {
            castDrawables[item] = new ResourceDrawable(context, "v203:cast:" + item);
        }
        bearButton = createIconButton(context, "music203-bear", "听小熊敲鼓");
        // Click listeners re-check the same guards as the touch path, because clicks can also
        // arrive through performClick.
        bearButton.setOnClickListener(view -> {
            if (canInteract()) {
                drumCallback.onBearTap();
            }
        });
        addView(bearButton);
        drumButton = createIconButton(context, "music203-drum", "轻点鼓面回应");
        // The drum always shows cast image 2; only the bear's image changes in refreshState.
        drumButton.setImageDrawable(castDrawables[2]);
        drumButton.setOnClickListener(view -> {
            if (canTapDrum()) {
                drumCallback.onDrumHit(SystemClock.uptimeMillis());
            }
        });
        addView(drumButton);
        statusText = new TextView(context);
        statusText.setTag("music203-status");
        statusText.setTextSize(18);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(context.getColor(R.color.zz_guided_ink));
        statusText.setMaxLines(2);
        statusText.setIncludeFontPadding(false);
        if (visualMode) {
            statusText.setTextSize(12f);
            statusText.setBackgroundColor(Color.TRANSPARENT);
            statusText.setPadding(0, 0, 0, 0);
        }
        statusText.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addView(statusText);
        refreshState();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    public void onDetachedFromWindow() {
        // Marks the view detached before cancelling, so canInteract is already false for anything
        // that runs during teardown.
        detached = true;
        cancelTouch();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        // Losing focus mid-press drops the gesture, so a later ACTION_UP cannot fire a hit.
        if (!hasFocus) {
            cancelTouch();
        }
        refreshState();
    }

    private int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (visualMode) {
            // The compact layout uses fixed dp sizes. The drum is at most 210dp wide and shrinks
            // to keep a 20dp margin on narrow widths.
            int drumSize = Math.min(width - dpToPx(20), dpToPx(210));
            panelHeight = dpToPx(278);
            measureExactly(statusText, width - dpToPx(12), dpToPx(38));
            measureExactly(bearButton, dpToPx(104), dpToPx(112));
            measureExactly(drumButton, drumSize, dpToPx(160));
            setMeasuredDimension(width,
                    panelHeight + statusText.getMeasuredHeight());
            return;
        }
        // Stage height is 93% of the width, clamped to 340 to 510dp. At density 1, a 400px width
        // gives 372px, while a 300px width is raised to 340px.
        int naturalHeight = Math.max(dpToPx(340),
                Math.min(dpToPx(510), Math.round(width * 0.93f)));
        panelHeight = naturalHeight;
        // The status area grows with the system font scale but never shrinks below 66dp.
        float scale = Math.max(1f, getResources().getConfiguration().fontScale);
        measureExactly(statusText, width - dpToPx(20), dpToPx(66 * scale));
        setMeasuredDimension(width, naturalHeight + statusText.getMeasuredHeight());
        measureExactly(bearButton,
                Math.round(width * 0.34f), Math.round(naturalHeight * 0.42f));
        measureExactly(drumButton,
                Math.round(Math.min(width * 0.68f, naturalHeight * 0.65f)),
                Math.round(naturalHeight * 0.56f));
    }

    @Override
    public void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        // Status text starts at panelHeight in both layouts, directly under the stage area.
        if (visualMode) {
            layoutAt(bearButton, dpToPx(8), dpToPx(4));
            layoutAt(drumButton, (getWidth() - drumButton.getMeasuredWidth()) / 2,
                    dpToPx(112));
            layoutAt(statusText, dpToPx(6), panelHeight);
            return;
        }
        layoutAt(bearButton,
                Math.round(getWidth() * 0.05f), Math.round(panelHeight * 0.03f));
        layoutAt(statusText, dpToPx(10), panelHeight);
        layoutAt(drumButton,
                (getWidth() - drumButton.getMeasuredWidth()) / 2,
                Math.round(panelHeight * 0.42f));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (visualMode) {
            paint.setColor(0xeefff9e5);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(),
                    dpToPx(18), dpToPx(18), paint);
        } else {
            stageDrawable.setBounds(0, 0, getWidth(), panelHeight);
            canvas.save();
            // The stage is clipped to the panel area so it cannot paint over the status strip
            // below.
            canvas.clipRect(0, 0, getWidth(), panelHeight);
            stageDrawable.draw(canvas);
            canvas.restore();
        }
        paint.setColor(0xfffffae9);
        canvas.drawRect(0, panelHeight, getWidth(), getHeight(), paint);

        JSONArray gaps = config.optJSONArray("gaps");
        // slotCount is the number of beats, one more than the number of gaps between them.
        int slotCount = gaps.length() + 1;
        int found = callback.values().length();
        float baseY = panelHeight * 0.25f;
        float spacing;
        float startX;
        if (visualMode) {
            // Beats sit on a timeline; the gaps between them are shown as empty slots.
            int totalSlots = 1;
            // Each gap counts the timeline slots from one beat to the next. For example, gaps [1,
            // 2] give 4 slots, with beats at slots 0, 1 and 3 and an empty marker at slot 2.
            for (int index = 0; index < gaps.length(); ++index) {
                totalSlots += gaps.optInt(index);
            }
            float visualRadius = dpToPx(9);
            float visualStart = Math.max(bearButton.getRight() + dpToPx(6),
                    getWidth() * 0.43f);
            spacing = (getWidth() - dpToPx(14) - visualStart) / totalSlots;
            startX = visualStart;
            float visualCenterY = dpToPx(45);
            int foundIndex = 0, timeline = 0;
            for (int slot = 0; slot < totalSlots; ++slot) {
                float centerX = startX + (slot + 0.5f) * spacing;
                // timeline holds the slot of the next beat, and each drawn beat advances it by the
                // next gap. A beat is filled once at least that many values have been recorded.
                if (slot == timeline) {
                    boolean filled = foundIndex < found;
                    paint.setColor(filled ? 0xffeabf46 : 0xfffbf5d8);
                    canvas.drawCircle(centerX, visualCenterY,
                            visualRadius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(1));
                    paint.setColor(0xff8b784a);
                    canvas.drawCircle(centerX, visualCenterY,
                            visualRadius, paint);
                    // The style goes back to FILL after each outline because the shared paint is
                    // reused by later shapes.
                    paint.setStyle(Paint.Style.FILL);
                    if (foundIndex < gaps.length()) {
                        timeline += gaps.optInt(foundIndex);
                    }
                    ++foundIndex;
                } else {
                    paint.setColor(0xff799286);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(dpToPx(11) * getResources().getConfiguration().fontScale);
                    canvas.drawText("空", centerX,
                            visualCenterY + dpToPx(5), paint);
                }
            }
            paint.setColor(0xff456758);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dpToPx(11) * getResources().getConfiguration().fontScale);
            canvas.drawText("你的拍点",
                    (startX + getWidth() - dpToPx(14)) / 2f, dpToPx(83), paint);
        } else {
            // Dots shrink so all beats fit in 44% of the width, capped at 22dp. For a 400px width
            // and 4 beats, 176 / 6.4 = 27.5, so at density 1 the 22dp cap wins.
            float dotSize = Math.min(dpToPx(22), getWidth() * 0.44f
                            / (Math.max(1, slotCount) * 1.6f));
            spacing = 1.6f * dotSize;
            // The dot row is centred on 69% of the view width.
            startX = getWidth() * 0.69f - (slotCount - 1) * spacing / 2f;
            for (int slot = 0; slot < slotCount; ++slot) {
                boolean filled = slot < found;
                paint.setColor(filled ? getContext().getColor(
                        R.color.zz_guided_gold) : 0xbbfff8da);
                canvas.drawCircle(startX + slot * spacing,
                        baseY, dotSize / 2f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1));
                paint.setColor(0x886d5b36);
                canvas.drawCircle(startX + slot * spacing,
                        baseY, dotSize / 2f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        // A glow under the bear is shown until the round has started and while the bear is not
        // playing.
        if (!callback.hasStarted() && !callback.isBearPlaying()) {
            paint.setColor(0x88fff5b6);
            canvas.drawOval(bearButton.getLeft() + dpToPx(5),
                    bearButton.getBottom() - dpToPx(10),
                    bearButton.getRight() - dpToPx(5),
                    bearButton.getBottom() + dpToPx(5), paint);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The ring alpha fades linearly from 220 to 0 over 220 ms; at 110 ms elapsed it is 110.
        // Redrawing on each animation frame keeps the fade going, and it stops once elapsed
        // reaches 220 or animations are disabled.
        long elapsed = SystemClock.uptimeMillis() - flashStartTime;
        if (flashStartTime <= 0 || elapsed < 0 || elapsed >= 220
                || !PanelHelper.areAnimationsEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(3));
        paint.setColor(getContext().getColor(R.color.zz_guided_gold));
        paint.setAlpha((int) (220 * (1f - elapsed / 220f)));
        canvas.drawOval(drumButton.getLeft()
                        + drumButton.getWidth() * 0.14f,
                drumButton.getTop() + drumButton.getHeight() * 0.10f,
                drumButton.getRight()
                        - drumButton.getWidth() * 0.14f,
                drumButton.getTop() + drumButton.getHeight() * 0.42f, paint);
        // Restores full alpha and fill style because the paint is shared with onDraw.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        if (isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }

    public void startFlash() {
        flashStartTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture first drops any leftover press. When interaction is blocked, the event
            // is still consumed so nothing reaches the child buttons.
            cancelTouch();
            touchReleased = false;
            if (!canInteract()) {
                return true;
            }
            touchSnapshot = stateKey();
            touchTime = event.getEventTime();
            touchDownX = event.getX();
            touchDownY = event.getY();
            // The bear wins where the buttons overlap. The drum is pressed only when a hit would
            // be accepted right now.
            if (pointInside(bearButton, touchDownX, touchDownY) && bearButton.isEnabled()) {
                pressedView = bearButton;
            } else if (pointInside(drumButton, touchDownX, touchDownY) && canTapDrum()) {
                pressedView = drumButton;
            }
            if (pressedView != null) {
                pressedView.setPressed(true);
                if (getParent() != null) {
                    // Stops scrolling parents from stealing the gesture while a button is pressed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (pressedView == drumButton) {
                    startFlash();
                }
            }
            return true;
        }
        // Events after a cancel, or with no pressed button, are swallowed until the next
        // ACTION_DOWN.
        if (pressedView == null || touchReleased) {
            return true;
        }
        // A state change since the press started invalidates the gesture.
        if (!canInteract() || (touchSnapshot != null && !touchSnapshot.equals(stateKey()))) {
            cancelTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1
                || action == MotionEvent.ACTION_CANCEL || !canInteract()) {
            cancelTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            double movedDistance = Math.hypot(
                    event.getX() - touchDownX,
                    event.getY() - touchDownY);
            // Moving further than the touch slop turns the tap into a drag and cancels it.
            if (movedDistance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                cancelTouch();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            View releasedView = pressedView;
            boolean bearReleased = releasedView == bearButton
                    && pointInside(releasedView, event.getX(), event.getY())
                    && releasedView.isEnabled();
            boolean drumReleased = releasedView == drumButton
                    && pointInside(releasedView, event.getX(), event.getY())
                    && canTapDrum();
            // The hit is timed from the ACTION_DOWN event, not from the release.
            long releaseTime = touchTime;
            // The press is cleared before the callback runs, so a refreshState triggered by the
            // hit sees no pending gesture.
            cancelTouch();
            if (drumReleased) {
                callback.onDrumHit(releaseTime);
            } else if (bearReleased) {
                releasedView.performClick();
            }
        }
        // Always consumes the event and never calls super, so child views never get touches
        // directly; the bear's click runs only through performClick.
        return true;
    }

    public final boolean canInteract() {
        // Base guard for every input path: the callback is ready, the window has focus and the
        // view is attached.
        return callback.isReady() && windowFocused && !detached;
    }

    @Override
    public boolean isConfirmStep() {
        return callback.isSynced();
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override
    public TextView getLabel() {
        return statusText;
    }

    public final boolean canTapDrum() {
        // A hit is accepted only once the round has started, while the bear is not playing, when
        // no restart is offered, and while fewer than gaps.length() + 1 beats are recorded.
        return canInteract() && callback.hasStarted() && !callback.isBearPlaying()
                && !callback.canRestart() && callback.values().length() < config.optJSONArray("gaps").length() + 1;
    }

    // Snapshot of the callback state, used to detect changes during a touch.
    public final String stateKey() {
        // values() contributes its JSON text, so any added or changed beat alters the key.
        return callback.values() + ":" + callback.hasStarted() + ":" + callback.isBearPlaying()
                + ":" + callback.canRestart();
    }

    private boolean pointInside(View target, float x, float y) {
        // Compares against child bounds in this view's coordinates, which is what the event's getX
        // and getY report here. Right and bottom edges are excluded.
        return x >= target.getLeft() && x < target.getRight()
                && y >= target.getTop() && y < target.getBottom();
    }

    public void cancelTouch() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        touchSnapshot = null;
        // Setting touchReleased makes dispatchTouchEvent ignore the rest of the gesture until a
        // new ACTION_DOWN.
        touchReleased = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    public final ImageButton createIconButton(Context context, String tag, String description) {
        // Buttons are focusable and have no background or padding, so the image fills the exactly
        // measured size.
        ImageButton button = new ImageButton(context);
        button.setTag(tag);
        button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setFocusable(true);
        return button;
    }

    private void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void layoutAt(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(),
                top + view.getMeasuredHeight());
    }

    @Override
    public String getMessage() {
        return statusText.getText().toString();
    }

    public void refreshState() {
        // A pending press is dropped when interaction stops, while the bear plays, or when the
        // state no longer matches the snapshot from ACTION_DOWN.
        if (!canInteract() || callback.isBearPlaying()) {
            cancelTouch();
        } else if (touchSnapshot != null && !touchSnapshot.equals(stateKey())) {
            cancelTouch();
        }
        // Bear image: cast 0 while playing, cast 3 once synced, cast 1 otherwise.
        bearButton.setImageDrawable(
                castDrawables[callback.isBearPlaying() ? 0 : callback.isSynced() ? 3 : 1]);
        bearButton.setEnabled(canInteract());
        drumButton.setEnabled(canTapDrum());
        // The first matching condition wins, so playing outranks not started, which outranks
        // synced, then restart, then a full round.
        String message = callback.isBearPlaying() ? "小熊先敲，听一听。"
                : !callback.hasStarted() ? "点小熊，听它敲鼓。"
                : callback.isSynced() ? "接上小熊的节奏啦！"
                : callback.canRestart() ? "点重来，再敲一遍。"
                : callback.values().length() == config.optJSONArray("gaps").length() + 1
                ? "敲好了，想再试可以重来。" : "轮到你，轻点鼓面。";
        statusText.setText(message);
        // The compact layout replaces the text with shorter wording and puts progress, such as 2
        // of 3 beats, into the drum's description.
        if (visualMode) {
            statusText.setText(callback.isBearPlaying() ? "听小熊敲鼓"
                    : !callback.hasStarted() ? "点小熊，听示范"
                    : callback.isSynced() ? "节奏接上啦"
                    : callback.canRestart() ? "点重来，再敲一次"
                    : callback.values().length() == config.optJSONArray("gaps").length() + 1
                    ? "再听听，也可以重来" : "轮到你，轻点鼓面");
            drumButton.setContentDescription("轻点鼓面回应，已敲" + callback.values().length()
                    + "拍，共" + (config.optJSONArray("gaps").length() + 1) + "拍");
        }
        requestLayout();
        // Invalidation redraws the beat markers and bear glow, which read the same callback state.
        invalidate();
    }
}
