/*
 * Draws a two-cover hiding board in which a fruit image can travel along a path and end up under
 * one of two covers. All game state and animation progress come from the host through
 * HidePanelCallback. refreshState copies that state into the children's enabled, selected,
 * visibility, spoken text and stacking order, onLayout places them from computePose, and onDraw
 * paints the background, shadows and highlight frames. Layout and drawing read the callback
 * directly, but the enabled, selected and visibility flags change only when refreshState runs.
 * dispatchTouchEvent tracks a single press itself and turns a finished tap into performClick on a
 * cover, whose listener forwards to openCover.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HidePanel extends ViewGroup {
    /**
     * A non-negative progress drives the reveal animation: the fruit moves until 0.8 and the
     * covers descend between 0.8 and 1, while a negative progress means no animation.
     */
    public interface HidePanelCallback {
        float getProgress();

        int target();

        int getOpenedIndex();

        boolean isHidingActive();

        boolean canInteract();

        JSONObject state();

        void openCover(int index);

        void stop();

        String identity();
    }

    public final HidePanelCallback callback;
    /**
     * Index 0 is the left cover centred at a quarter of the width and index 1 the right one at
     * three quarters; layout, drawing and spoken labels all rely on this order.
     */
    public final ImageButton[] covers = new ImageButton[2];
    public final ImageView fruitView;
    public final ImageView decoyView;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The cover held down by this panel's own touch tracking, or null; it also gets a highlight
     * frame in onDraw.
     */
    public View pressedView;
    public float downX;
    public float downY;
    /**
     * Callback identity captured at touch-down, so a press started under one identity never clicks
     * under another.
     */
    public String touchIdentity;
    /**
     * Cleared when the window loses focus, which makes canInteract false and disables every cover.
     */
    public boolean windowFocused = true;

    public HidePanel(Context context, HidePanelCallback callback) {
        super(context);
        this.callback = callback;
        setTag("hide226-panel");
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        fruitView = createObjectImage(2);
        fruitView.setContentDescription("小橡果");
        addView(fruitView);
        decoyView = createObjectImage(3);
        decoyView.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(decoyView);
        for (int i = 0; i < 2; i++) {
            ImageButton cover = new ImageButton(context);
            cover.setImageDrawable(new ResourceDrawable(context,
                    "v226:objects:" + i));
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cover.setBackgroundColor(Color.TRANSPARENT);
            cover.setPadding(0, 0, 0, 0);
            int index = i;
            // The listener rechecks canInteract at click time, since state can change between
            // press and release.
            cover.setOnClickListener(view -> {
                if (canInteract())
                    this.callback.openCover(index);
            });
            cover.setTag("hide226-cover:" + i);
            covers[i] = cover;
            addView(cover);
        }
        refreshState();
    }

    public final ImageView createObjectImage(int id) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(new ResourceDrawable(getContext(),
                "v226:objects:" + id));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    /**
     * Covers are usable only with window focus, callback permission, and either the hiding phase
     * active or chooseHiding set in the state.
     */
    public final boolean canInteract() {
        return windowFocused && callback.canInteract() &&
                (callback.isHidingActive() ||
                        callback.state().optBoolean("chooseHiding"));
    }

    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        touchIdentity = null;
        invalidate();
    }

    public void refreshState() {
        boolean hiding = callback.isHidingActive();
        boolean open = callback.getProgress() >= 0f;
        int selected = callback.getOpenedIndex();
        for (int i = 0; i < covers.length; i++) {
            covers[i].setEnabled(canInteract());
            // During hiding the opened cover is marked selected; otherwise the target is marked,
            // but only while chooseHiding is set.
            boolean active = hiding ? selected == i :
                    callback.state().optBoolean("chooseHiding") &&
                            callback.target() == i;
            covers[i].setSelected(active);
            covers[i].setContentDescription((i == 0 ? "左边红布" :
                    "右边蓝布") + (hiding && selected == i ? "，已揭开" : "") +
                    (!hiding && callback.state().optBoolean("chooseHiding") &&
                            callback.target() == i ? "，已选中" : ""));
        }
        // While hiding with no animation, the fruit is hidden unless the opened cover is the
        // target, so opening the wrong cover shows nothing.
        fruitView.setVisibility(hiding && selected != callback.target() &&
                !open ? INVISIBLE : VISIBLE);
        // Below 0.8 the fruit is still moving and is drawn above the covers; after that, or with
        // no animation, the covers come to the front so they hide it, since child order is drawing
        // order.
        if (open && callback.getProgress() < 0.8f) {
            fruitView.bringToFront();
        } else {
            for (ImageButton cover : covers) cover.bringToFront();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Overriding dispatch instead of onTouchEvent means children never receive touches directly;
     * every cover click passes through this press tracking.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_POINTER_DOWN ||
                event.getPointerCount() != 1 || !canInteract()) {
            // Cancelled, multi-touch or unusable covers drop the current press.
            clearPress();
            return true;
        }
        // If no cover is hit, returning false on the down event gives up the gesture, so none of
        // its later events arrive here.
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            for (ImageButton cover : covers) {
                // Only enabled covers count, and with overlapping bounds the later cover in the
                // array wins.
                if (isTouchInside(cover, x, y)) pressedView = cover;
            }
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            downX = x;
            downY = y;
            touchIdentity = callback.identity();
            invalidate();
            return true;
        }
        // Applies to moves and lifts alike: a changed callback identity abandons the press without
        // a click.
        if (pressedView != null &&
                !callback.identity().equals(touchIdentity)) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // A press that moves beyond the touch slop is cancelled.
            if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(
                    getContext()).getScaledTouchSlop())
                clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A click needs the finger to lift inside the same cover and within touch slop of
            // where it went down; a 10 px drift with an 8 px slop fails.
            boolean click = isTouchInside(pressedView, x, y) &&
                    Math.hypot(x - downX, y - downY) <=
                            ViewConfiguration.get(getContext())
                                    .getScaledTouchSlop();
            View target = pressedView;
            // target is saved first because clearPress nulls pressedView, and the pressed look is
            // removed before the click listener runs.
            clearPress();
            if (click) target.performClick();
            return true;
        }
        return pressedView != null;
    }

    public boolean isTouchInside(View target, float x, float y) {
        return target != null && target.isEnabled() &&
                x >= target.getLeft() && x < target.getRight() &&
                y >= target.getTop() && y < target.getBottom();
    }

    /**
     * Takes the offered sizes as they are. Covers are 30 percent of the height tall and as wide as
     * a 615:380 ratio allows, capped at 36 percent of the width; 1000 by 600 gives covers of 291
     * by 180, a 126 px fruit and a 150 by 132 decoy.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (ImageButton cover : covers) {
            int coverWidth = Math.round(Math.min(width * 0.36f,
                    (height * 0.30f) * 615f / 380f));
            measureExactly(cover, coverWidth, Math.round(height * 0.30f));
        }
        int fruit = Math.round(Math.min(width * 0.17f, height * 0.21f));
        measureExactly(fruitView, fruit, fruit);
        measureExactly(decoyView, Math.round(width * 0.15f),
                Math.round(height * 0.22f));
    }

    /**
     * Losing focus drops any press, asks the callback to stop, and refreshes so the covers stay
     * disabled until focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        clearPress();
        if (!hasWindowFocus) callback.stop();
        refreshState();
    }

    @Override
    public void onDetachedFromWindow() {
        clearPress();
        super.onDetachedFromWindow();
    }

    /**
     * Cover centres sit at 15 percent of the height plus an opening fraction: 0.16 lifts a cover
     * to 31 percent and 0.52 lowers it to 67 percent.
     */
    @Override
    public void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        float width = getWidth();
        float height = getHeight();
        float progress = callback.getProgress();
        float[] pose = computePose();
        layoutCentered(fruitView, width * pose[0], height * pose[1]);
        layoutCentered(decoyView, width * 0.89f, height * 0.16f);
        for (int i = 0; i < covers.length; i++) {
            float cx = i == 0 ? width * 0.25f : width * 0.75f;
            float opening = callback.isHidingActive() &&
                    callback.getOpenedIndex() == i ? 0.16f : 0.52f;
            // During an animation both covers stay lifted up to 0.8 and then descend together;
            // progress 0.9 gives 0.16 + 0.36 × 0.5 = 0.34, a centre at 49 percent.
            if (progress >= 0f)
                opening = 0.16f + 0.36f * Math.max(0f,
                        (progress - 0.8f) / 0.2f);
            layoutCentered(covers[i], cx, height * (0.15f + opening));
        }
    }

    /**
     * Left and top are rounded first and the size is added afterwards, so the measured size is
     * kept exactly.
     */
    public final void layoutCentered(View child, float cx, float cy) {
        int left = Math.round(cx - child.getMeasuredWidth() / 2f);
        int top = Math.round(cy - child.getMeasuredHeight() / 2f);
        child.layout(left, top, left + child.getMeasuredWidth(),
                top + child.getMeasuredHeight());
    }

    public final void measureExactly(View child, int width, int height) {
        child.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, width),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height),
                        MeasureSpec.EXACTLY));
    }

    /**
     * Returns the fruit centre as fractions of width and height. While animating, the state must
     * hold a path array of cover indices, and the first 80 percent of progress is split into path
     * length plus one equal legs, the last ending at the target.
     */
    public float[] computePose() {
        float progress = callback.getProgress();
        float x;
        float y;
        if (progress >= 0f) {
            JSONArray path = callback.state().optJSONArray("path");
            // With a two-entry path, progress 0.4 gives 0.5 × 3 = 1.5: position 1, halfway from
            // the cover path[0] toward path[1].
            float scaled = Math.min(1f, progress / 0.8f) *
                    (path.length() + 1);
            // From progress 0.8 on, position equals the path length and along is 1, so the fruit
            // rests exactly under the target.
            int position = Math.min(path.length(), (int) scaled);
            float along = scaled - position;
            int from = position == 0 ? 1 :
                    path.optInt(position - 1);
            float startX = from == 0 ? 0.25f : 0.75f;
            int to = position == path.length() ? callback.target() :
                    path.optInt(position);
            y = 0.66f;
            // The first leg starts at the top centre and also descends from 0.18 to 0.66 of the
            // height; later legs only move sideways along the floor.
            if (position == 0) {
                startX = 0.5f;
                y = 0.18f + (0.66f - 0.18f) * along;
            }
            x = startX +
                    ((to == 0 ? 0.25f : 0.75f) - startX) * along;
        } else if (callback.isHidingActive()) {
            x = callback.target() == 0 ? 0.25f : 0.75f;
            y = 0.66f;
        } else {
            x = 0.5f;
            y = 0.18f;
        }
        return new float[]{x, y};
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(getContext().getColor(R.color.zz_game_paper));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 20, 20,
                paint);
        paint.setColor(0xFFE8EAD1);
        for (int i = 0; i < 2; i++) {
            float x = getWidth() * (i == 0 ? 0.25f : 0.75f);
            // Each shadow's half-width is 53 percent of the cover width, so a 291 px cover gets a
            // 308 px oval.
            float width = covers[i].getMeasuredWidth() * 0.53f;
            canvas.drawOval(x - width, getHeight() * 0.78f,
                    x + width, getHeight() * 0.85f, paint);
        }
        for (View cover : covers) {
            if (!cover.isSelected() && cover != pressedView &&
                    !cover.isAccessibilityFocused()) continue;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics()
                    .density * 2f);
            paint.setColor(0xFF739757);
            canvas.drawRoundRect(cover.getLeft() - 3, cover.getTop() - 3,
                    cover.getRight() + 3, cover.getBottom() + 3,
                    16, 16, paint);
            // The shared paint goes back to fill so the next frame's background and shadows are
            // filled.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
