/*
 * Builds a practice dialog around one custom-drawn stage whose rules are picked by a mode string:
 * rotate, tap, route, self, or a drag-like default that also covers collage, drag, music and any
 * other value. The outer class inflates the layout, styles the finish and again buttons, and owns
 * the closed flag, which the inner surface checks before it handles clicks, touches or
 * completions. The surface counts successful gestures in progress and compares it with a per-mode
 * goal in isDone. Each success plays a sound, and the last one rewrites the outer instruction and
 * finish button texts. Again calls restart to clear everything, while dismissing or closing only
 * stops sound and cancels the gesture in flight, keeping progress.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/** Dialog with a small practice stage where a child tries one game gesture. */
public final class PracticePage {
    /**
     * Plays the music-mode success note; again, dismiss and close all stop it so a note never
     * outlives the gesture that started it.
     */
    private final SoundSynthesizer player;
    private final PracticeSurface surface;
    private final CustomDialog dialog;
    private final View rootView;
    private final TextView instructionText;
    private final TextView finishButton;
    private final Runnable onFinish;
    /**
     * Never set back to false in this class, so once true the surface ignores clicks, touches and
     * completions for the rest of the page's life.
     */
    private boolean closed;

    public PracticePage(Context context, String mode, Runnable finish) {
        onFinish = finish;
        rootView = LayoutInflater.from(context).inflate(R.layout.zz_game_practice, null);
        rootView.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        instructionText = rootView.findViewById(R.id.practice_instruction);
        finishButton = rootView.findViewById(R.id.practice_finish);
        player = new SoundSynthesizer(context);
        surface = new PracticeSurface(context, mode);
        ((FrameLayout) rootView.findViewById(R.id.practice_stage)).addView(
                surface, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dialog = new CustomDialog(context);
        dialog.useCustomView(rootView);
        DragController.styleButton(finishButton);
        TextView again = rootView.findViewById(R.id.practice_again);
        DragController.styleButton(again);

        ActionButtonStyler.applyPrimaryStyle(finishButton);
        ActionButtonStyler.applyDrawable(finishButton, ForestActionIcon.ForestAction.TRY, true,
                context.getResources().getDimensionPixelSize(R.dimen.zz_action_primary_icon),
                context.getResources().getDimensionPixelSize(R.dimen.zz_action_gap));
        finishButton.setTextColor(context.getColor(R.color.zz_creation_cream));
        finishButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.zz_child_choice_text));

        ActionButtonStyler.applyIconButton(again, ForestActionIcon.ForestAction.RESET);
        again.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.zz_fa_text));
        again.setOnClickListener(v -> {
            player.stop();
            surface.restart();
        });
        // The closed guard makes the finish callback run at most once, even if the button is
        // tapped again before the dismissal lands.
        finishButton.setOnClickListener(v -> {
            if (closed) return;
            closed = true;
            finish.run();
            dialog.dismiss();
        });
        // Runs on every dismissal of the dialog, including the ones from finish and close, so
        // sound and gesture cleanup happen in one place; progress is left as it is.
        dialog.setOnDismissListener(d -> {
            closed = true;
            player.stop();
            surface.reset();
        });
        // Runs last because restart writes instructionText and finishButton, which must already be
        // found and styled.
        surface.restart();
    }

    public void show() {
        // The dialog is shown before measuring so its window attributes are in place; the height
        // is then fitted to the content.
        dialog.show();
        // The cap is the smaller of the resource height and 82% of the screen height; on a 2000 px
        // tall display that is 1640 px, so a 1200 px resource value wins.
        int max = Math.min(dialog.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.zz_practice_max_height),
                (int) (dialog.getContext().getResources()
                        .getDisplayMetrics().heightPixels * .82f));
        int width = dialog.getWindow().getAttributes().width;
        // Width is fixed to the window's width, height may be anything up to the cap, so the
        // window shrinks to its content but never grows past max.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
        dialog.getWindow().setLayout(width, rootView.getMeasuredHeight());
    }

    /**
     * Unlike the finish button, this path never runs the finish callback; it only dismisses and
     * cleans up.
     */
    public void close() {
        dialog.dismiss();
        player.stop();
        surface.reset();
        closed = true;
    }

    /**
     * Stage view that draws the current mode, reads its gestures and turns each success into a
     * call to complete.
     */
    final class PracticeSurface extends View {
        private final String mode;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Both targets are recomputed from the current view size by layoutTargets before every
         * draw and touch, so they follow resizes.
         */
        private final RectF leftTarget = new RectF();
        private final RectF rightTarget = new RectF();
        /**
         * Three slots for self mode; filling each one counts as one success, and all three are
         * needed to finish.
         */
        private final boolean[] slotFilled = new boolean[3];
        private final SpriteRenderer routeGuide;
        private final GamePropDrawable iconDrawable;
        private final StickerRenderer collageView;
        /**
         * Count of successes so far; in route mode it is also the index of the stop the sprite
         * stands on.
         */
        private int progress;
        /**
         * Degrees applied to the shape in rotate mode; it snaps to 90 or -90 on success and back
         * to 0 on a short turn.
         */
        private float rotation;
        /**
         * Angle of the last handled rotate touch, updated on every move so rotation grows by small
         * steps.
         */
        private float startAngle;
        /**
         * True only for a gesture that began inside the view, or on the ring in rotate mode; moves
         * and releases are ignored otherwise.
         */
        private boolean touchInside;
        /**
         * In drag-like modes, set when the prop was chosen by a tap, so a later tap or release on
         * the right target finishes.
         */
        private boolean picked;
        private boolean dragging;
        /**
         * Set by reset to end the current gesture; later moves and releases are ignored until a
         * new down clears it.
         */
        private boolean gestureDone;
        /**
         * Down point, used in tap mode to cancel the tap once the finger moves beyond the touch
         * slop.
         */
        private float downX;
        private float downY;
        /**
         * Last pointer position, used to draw the dragged prop and to check whether it hovers over
         * the right card.
         */
        private float touchX;
        private float touchY;

        private PracticeSurface(Context context, String mode) {
            super(context);
            this.mode = mode;
            routeGuide = new SpriteRenderer(context);
            // Music uses the music prop, story the book, and every other mode the blocks.
            iconDrawable = new GamePropDrawable(context, mode.equals("music") ? "music"
                    : mode.equals("story") ? "book" : "blocks");
            // Only collage mode gets a sticker renderer; when it is present, the sticker is drawn
            // instead of the prop.
            collageView = mode.equals("collage") ? new StickerRenderer(context) : null;
            setTag("practice-surface");
            setClickable(true);
            setFocusable(true);
            setBackground(new GridBackground.CenterCropDrawable(context,
                    R.drawable.zz_creation_forest_v30));
            // Modes without their own description, such as collage, drag and music, fall back to
            // the drag description.
            setContentDescription(context.getString(mode.equals("rotate")
                    ? R.string.zz_rotation_practice_access : mode.equals("tap")
                    ? R.string.zz_coach_tap_access : mode.equals("route")
                    ? R.string.zz_practice_access_route : mode.equals("self")
                    ? R.string.zz_practice_access_paint : R.string.zz_practice_access_drag));
            // onTouchEvent is overridden without calling super, so ordinary touches do not reach
            // this listener; it serves performClick, such as accessibility or key activation, and
            // gives each mode a one-step way through.
            setOnClickListener(v -> {
                if (isDone() || closed) return;
                if (mode.equals("rotate")) {
                    // A click counts as a full quarter turn, so the shape is shown at its finished
                    // angle.
                    rotation = 90f;
                    complete();
                    return;
                }
                if (mode.equals("tap") || mode.equals("route")) {
                    complete();
                    return;
                }
                if (mode.equals("self")) {
                    // Each click fills the first empty slot, so three clicks finish self mode.
                    for (int slot = 0; slot < 3; slot++) if (!slotFilled[slot]) {
                        slotFilled[slot] = true;
                        complete();
                        return;
                    }
                    // All slots already filled: the click does nothing.
                    return;
                }
                // Drag-like modes need two clicks, the first to pick the prop and the second to
                // drop it on the right target.
                if (picked) complete();
                else {
                    picked = true;
                    instructionText.setText(R.string.zz_practice_picked);
                    invalidate();
                }
            });
        }

        /**
         * Full reset for a fresh attempt: unlike reset, it also zeroes progress and empties the
         * slots.
         */
        private void restart() {
            progress = 0;
            rotation = 0f;
            touchInside = false;
            gestureDone = false;
            dragging = false;
            picked = false;
            java.util.Arrays.fill(slotFilled, false);
            // Music and unknown modes use the general drag hint; the finish button reads as skip
            // until the goal is reached.
            instructionText.setText(mode.equals("rotate") ? R.string.zz_rotation_practice
                    : mode.equals("tap") ? R.string.zz_coach_tap
                    : mode.equals("route") ? R.string.zz_practice_route
                    : mode.equals("self") ? R.string.zz_practice_paint
                    : mode.equals("collage") ? R.string.zz_dx_practice_collage
                    : mode.equals("drag") ? R.string.zz_dx_practice_drag : R.string.zz_coach_drag);
            finishButton.setText(R.string.zz_practice_skip);
            invalidate();
        }

        /**
         * Cancels only the gesture in flight and keeps progress and filled slots; an unfinished
         * turn springs back to 0 while a finished one keeps its snapped angle.
         */
        private void reset() {
            if (mode.equals("rotate") && !isDone()) rotation = 0f;
            touchInside = false;
            picked = false;
            dragging = false;
            gestureDone = true;
            // Lets the parent intercept touches again after a drag had blocked it.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Detaching cancels any drag so the prop is not left halfway when the view returns.
            reset();
            super.onDetachedFromWindow();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Losing focus, for example to another window, cancels the gesture the same way.
            if (!hasFocus) reset();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Rotate mode draws its own stage and skips targets, props and the shared hint.
            if (mode.equals("rotate")) {
                drawRotation(canvas);
                return;
            }
            // Targets are laid out first because the cards, the prop and the halo all read them.
            layoutTargets();
            float height = getHeight();
            if (mode.equals("self")) {
                // The slot band spans 10% to 90% of the width in three equal parts with 3 px gaps;
                // at width 900 each part is 240 wide and the first slot runs from 93 to 327,
                // matching slotAt.
                float slotWidth = getWidth() * .8f / 3f;
                for (int i = 0; i < 3; i++) {
                    RectF slot = new RectF(getWidth() * .1f + i * slotWidth + 3,
                            height * .35f,
                            getWidth() * .1f + (i + 1) * slotWidth - 3,
                            height * .75f);
                    drawChoiceCard(canvas, slot, slotFilled[i]);
                    if (slotFilled[i]) {
                        paint.setColor(color(R.color.zz_play_purple));
                        // A filled slot gets a purple inner box inset by 13% of the slot width on
                        // each side.
                        float box = slotWidth * .13f;
                        slot.inset(box, box);
                        canvas.drawRoundRect(slot, 8f, 8f, paint);
                    }
                }
            } else if (mode.equals("route")) {
                // Route track: a thick line at 55% height from 20% to 80% of the width, with stops
                // at 20%, 50% and 80%.
                paint.setColor(color(R.color.zz_joy_tile));
                paint.setStrokeWidth(height * .13f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(getWidth() * .2f, height * .55f, getWidth() * .8f,
                        height * .55f, paint);
                paint.setStrokeWidth(3f);
                for (int i = 0; i < 3; i++) {
                    // Only the next stop to reach, progress plus one, is drawn green.
                    paint.setColor(color(i == progress + 1
                            ? R.color.zz_fg_green : R.color.zz_joy_edge));
                    canvas.drawCircle(getWidth() * (.2f + .3f * i), height * .55f,
                            height * .1f, paint);
                }
                // The sprite stands on the stop given by progress, moving 30% of the width per
                // success.
                routeGuide.drawSprite(canvas, 0, getWidth() * (.2f + progress * .3f),
                        height * .48f, height * .5f);
            } else {
                // Left card lights up once picked, or in tap mode once done; the right card lights
                // up when done or while a dragged prop is over it.
                drawChoiceCard(canvas, leftTarget, picked || mode.equals("tap") && isDone());
                if (!mode.equals("tap")) drawChoiceCard(canvas, rightTarget,
                        isDone() || dragging && rightTarget.contains(touchX, touchY));
                // The prop sits on the left card, follows the finger while dragging and rests on
                // the right card once done; in tap mode it never leaves the left card.
                float prop = mode.equals("tap") ? leftTarget.centerX() : isDone()
                        ? rightTarget.centerX() : dragging ? touchX : leftTarget.centerX();
                float propY = mode.equals("tap") ? leftTarget.centerY() : isDone()
                        ? rightTarget.centerY() : dragging ? touchY : leftTarget.centerY();
                // Prop bounds are 70% of the card size, centred on the prop point.
                iconDrawable.setBounds((int) (prop - leftTarget.width() * .35f),
                        (int) (propY - leftTarget.height() * .35f),
                        (int) (prop + leftTarget.width() * .35f),
                        (int) (propY + leftTarget.height() * .35f));
                if (collageView != null) collageView.drawSticker(canvas,
                        3, prop, propY, leftTarget.width() * .85f, 0);
                else iconDrawable.draw(canvas);
            }
            // The hint layer shows only until the goal is reached; phase runs from 0 to 1 every
            // 1800 ms, or stays at 0.5 when animations are off.
            if (!isDone()) {
                float phase = PanelHelper.areAnimationsEnabled()
                        ? (SystemClock.uptimeMillis() % 1800L) / 1800f : .5f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
                paint.setColor(color(R.color.zz_joy_glow));
                // The halo fades from alpha 230 to 140 as phase rises, while its radius grows from
                // 13% to 18% of the height.
                paint.setAlpha((int) (230 - 90 * phase));
                // Halo marks the spot to act on: the left card for tap, the next stop for route,
                // the middle for self and the right card otherwise.
                float haloX = mode.equals("tap") ? leftTarget.centerX()
                        : mode.equals("route") ? getWidth() * (.2f + .3f * (progress + 1))
                        : mode.equals("self") ? getWidth() * .5f : rightTarget.centerX();
                canvas.drawCircle(haloX, height * .55f,
                        height * (.13f + .05f * phase), paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
                // The arrow is drawn only for route and drag-like modes, where the child moves
                // something across.
                if (!mode.equals("self") && !mode.equals("tap")) {
                    paint.setColor(color(R.color.zz_fg_green));
                    paint.setStrokeWidth(height * .022f);
                    float armY = height * .23f;
                    float armX = getWidth() * .58f;
                    canvas.drawLine(getWidth() * .43f, armY, armX, armY, paint);
                    canvas.drawLine(armX, armY, getWidth() * .54f, height * .19f, paint);
                    canvas.drawLine(armX, armY, getWidth() * .54f, height * .27f, paint);
                }
                // The hand hint is hidden while the child is dragging so it does not cover the
                // finger.
                if (!dragging) {
                    // handPhase reaches 1 at phase 1/1.4, about 0.71, so in drag-like modes the
                    // hand pauses on the right card for the rest of each cycle.
                    float handPhase = mode.equals("tap") ? 0f : Math.min(1f, phase * 1.4f);
                    float handX = mode.equals("tap") ? leftTarget.centerX() : mode.equals("self")
                            ? getWidth() * (.18f + .64f * phase) : mode.equals("route")
                            ? getWidth() * (.2f + .6f * phase)
                            : leftTarget.centerX() + (rightTarget.centerX() - leftTarget.centerX()) * handPhase;
                    ViewCoachHint.drawHand(canvas, handX, height * .55f, getResources()
                            .getDisplayMetrics().density, paint,
                            color(R.color.zz_guided_ink), color(R.color.zz_creation_cream));
                }
                // Keeps redrawing about every 40 ms only while attached, focused and animated, so
                // a hidden or static stage stops the loop.
                if (isAttachedToWindow() && hasWindowFocus()
                        && PanelHelper.areAnimationsEnabled()) {
                    postInvalidateDelayed(40L);
                }
            }
        }

        /**
         * Draws a round tile with radius the smaller of 30% width and 40% height, centred at 52%
         * height; its ring turns green once done.
         */
        private void drawRotation(Canvas canvas) {
            float cx = getWidth() * .5f;
            float cy = getHeight() * .52f;
            float r = Math.min(getWidth() * .3f, getHeight() * .4f);
            float d = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(R.color.zz_joy_tile));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f * d);
            paint.setColor(color(isDone() ? R.color.zz_fg_green : R.color.zz_joy_edge));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            // The canvas is turned by rotation around the tile centre, so only the shape inside
            // turns.
            canvas.rotate(rotation, cx, cy);
            float cell = r * .38f;
            paint.setColor(color(R.color.zz_play_purple));
            // Three cells at offsets (-1,-1), (-1,0) and (0,0) form an L whose turn is easy to
            // see; each cell is 38% of the radius minus a 2 dp gap.
            for (int[] point : new int[][]{{-1, -1}, {-1, 0}, {0, 0}}) {
                canvas.drawRoundRect(cx + point[0] * cell, cy + point[1] * cell,
                        cx + (point[0] + 1) * cell - 2f * d, cy + (point[1] + 1) * cell - 2f * d,
                        4f * d, 4f * d, paint);
            }
            canvas.restore();
            if (!isDone() && !dragging) {
                // The hand moves from -45 to +45 degrees along an arc at 75% of the radius,
                // reaching the end at 1300 ms and holding there for the last 500 ms of each 1800
                // ms cycle.
                float phase = PanelHelper.areAnimationsEnabled()
                        ? Math.min(1f, (SystemClock.uptimeMillis() % 1800L) / 1300f) : .45f;
                double angle = Math.toRadians(-45f + 90f * phase);
                float hx = cx + (float) Math.cos(angle) * r * .75f;
                float hy = cy + (float) Math.sin(angle) * r * .75f;
                paint.setColor(color(R.color.zz_fg_green));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f * d);
                canvas.drawArc(cx - r * .75f, cy - r * .75f, cx + r * .75f, cy + r * .75f,
                        -45f, 90f, false, paint);
                paint.setStyle(Paint.Style.FILL);
                ViewCoachHint.drawHand(canvas, hx, hy, d, paint,
                        color(R.color.zz_guided_ink), color(R.color.zz_creation_cream));
                if (isAttachedToWindow() && hasWindowFocus()
                        && PanelHelper.areAnimationsEnabled()) {
                    postInvalidateDelayed(40L);
                }
            }
        }

        /**
         * Returns the slot under a point, or -1 outside the band; Math.min keeps a point exactly
         * on the 90% edge, which would yield index 3, in slot 2.
         */
        private int slotAt(float x, float y) {
            float height = getHeight();
            if (y < height * .35f || y > height * .75f || x < getWidth() * .1f
                    || x > getWidth() * .9f) return -1;
            return Math.min(2, (int) ((x - getWidth() * .1f)
                    / (getWidth() * .8f / 3f)));
        }

        /**
         * A point counts for a stop when it is within 22% of the height from the track line and
         * within 13% of the width from the stop; stops lie 30% apart, so the zones never overlap.
         */
        private int routeStepAt(float x, float y) {
            float height = getHeight();
            if (Math.abs(y - height * .55f) > height * .22f) return -1;
            for (int i = 0; i < 3; i++) {
                if (Math.abs(x - getWidth() * (.2f + .3f * i)) < getWidth() * .13f) return i;
            }
            return -1;
        }

        /**
         * A slot that is already filled is skipped, so sliding a finger back and forth over the
         * band fills each slot once.
         */
        private void tapSlot(float x, float y) {
            int slot = slotAt(x, y);
            if (slot >= 0 && !slotFilled[slot]) {
                slotFilled[slot] = true;
                complete();
            }
        }

        /**
         * Selected cards get a highlight fill and a thicker green outline; the paint is left in
         * fill style for the next drawer.
         */
        private void drawChoiceCard(Canvas canvas, RectF rect, boolean selected) {
            paint.setColor(color(selected ? R.color.zz_joy_selected : R.color.zz_joy_tile));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, 12f, 12f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((selected ? 3f : 1f)
                    * getResources().getDisplayMetrics().density);
            paint.setColor(color(selected ? R.color.zz_fg_green : R.color.zz_joy_edge));
            canvas.drawRoundRect(rect, 12f, 12f, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * size is half a card side: at 1000 by 400 it is min(130, 88) = 88, so the left card is
         * centred at x 230 and spans 142 to 318.
         */
        private void layoutTargets() {
            float size = Math.min(getWidth() * .13f, getHeight() * .22f);
            float leftX = getWidth() * (mode.equals("tap") ? .5f : .23f);
            leftTarget.set(leftX - size, getHeight() * .55f - size,
                    leftX + size, getHeight() * .55f + size);
            rightTarget.set(getWidth() * .76f - size, getHeight() * .55f - size,
                    getWidth() * .76f + size, getHeight() * .55f + size);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false after closing lets events pass to other views instead of being
            // consumed.
            if (closed) return false;
            if (mode.equals("rotate")) return onRotateTouch(event);
            // Once done, touches are consumed but only release or cancel do any work, clearing the
            // drag and the parent block.
            if (isDone()) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            layoutTargets();
            int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();
            if (action == MotionEvent.ACTION_DOWN) {
                gestureDone = false;
                touchInside = x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
                downX = x;
                downY = y;
                touchX = x;
                touchY = y;
                if (mode.equals("self")) {
                    // In self mode, pressing on a slot fills it at once and starts a drag that can
                    // fill the others.
                    dragging = slotAt(x, y) >= 0;
                    if (dragging) tapSlot(x, y);
                } else if (mode.equals("route")) {
                    // In route mode, a drag starts only on the stop the sprite stands on, stop 0
                    // at first.
                    dragging = routeStepAt(x, y) == progress;
                } else {
                    // In the other modes, a drag starts only on the left target.
                    dragging = leftTarget.contains(x, y);
                }
                if (dragging) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // A second finger or a cancel ends the gesture; reset sets gestureDone so the rest of
            // it is ignored.
            if (action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_CANCEL) {
                reset();
                return true;
            }
            if (event.getPointerCount() > 1) {
                reset();
                return true;
            }
            // In tap mode, moving farther than the system touch slop turns the tap into a
            // cancelled gesture.
            if (!gestureDone && touchInside) {
                if (mode.equals("tap") && Math.hypot(x - downX, y - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    reset();
                    return true;
                }
                // Actions other than move and release, such as a pointer going up, change nothing.
                if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
                    return true;
                }
                touchX = x;
                touchY = y;
                if (mode.equals("self")) {
                    if (dragging) tapSlot(x, y);
                } else if (mode.equals("route")) {
                    // Reaching the next stop while dragging, or releasing on it, advances one
                    // step; a single slide from stop 0 through stop 1 to stop 2 finishes route
                    // mode, and tapping the next stop also counts.
                    if ((dragging || action == MotionEvent.ACTION_UP)
                            && routeStepAt(x, y) == progress + 1) {
                        boolean drag = dragging;
                        complete();
                        dragging = drag;
                    }
                } else if (mode.equals("tap")) {
                    // A tap completes only when it began on the target, stayed within the slop and
                    // ended on the target.
                    if (action == MotionEvent.ACTION_UP && dragging
                            && leftTarget.contains(x, y)) complete();
                } else if (action == MotionEvent.ACTION_UP) {
                    // Release on the right finishes after a drag from the left or after an earlier
                    // pick; release on the left picks the prop, and release anywhere else clears
                    // the pick and shows the retry hint.
                    if (rightTarget.contains(x, y) && (picked || dragging)) complete();
                    else if (leftTarget.contains(x, y)) {
                        picked = true;
                        instructionText.setText(R.string.zz_practice_picked);
                    } else {
                        picked = false;
                        instructionText.setText(R.string.zz_practice_retry);
                    }
                }
                // Releasing ends the gesture: later moves are ignored and the parent may intercept
                // again.
                if (action == MotionEvent.ACTION_UP) {
                    touchInside = false;
                    dragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
            }
            return true;
        }

        private boolean onRotateTouch(MotionEvent event) {
            int action = event.getActionMasked();
            float cx = getWidth() * .5f;
            float cy = getHeight() * .52f;
            float r = Math.min(getWidth() * .3f, getHeight() * .4f);
            // Distance from the tile centre, used to accept a press on the ring and to cancel when
            // the finger crosses the middle.
            float distance = (float) Math.hypot(event.getX() - cx, event.getY() - cy);
            if (isDone()) return true;
            if (action == MotionEvent.ACTION_DOWN) {
                reset();
                gestureDone = false;
                // The press must land between 25% and 110% of the radius; with r = 100 that is
                // between 25 and 110 px from the centre.
                touchInside = distance > r * .25f && distance < r * 1.1f;
                dragging = touchInside;
                startAngle = angleOf(event.getX(), event.getY());
                if (dragging && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_CANCEL) {
                reset();
                return true;
            }
            if (event.getPointerCount() > 1) {
                reset();
                return true;
            }
            if (gestureDone || !dragging) return true;
            // Near the centre a tiny move changes the angle by a lot, so passing within 20% of the
            // radius cancels the turn.
            if (distance < r * .2f) {
                reset();
                return true;
            }
            if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
                return true;
            }
            float angle = angleOf(event.getX(), event.getY());
            // The delta is wrapped into -180 to 180 so crossing the seam of atan2 does not add a
            // full turn; going from 170 to -170 gives -340, wrapped to +20.
            float delta = angle - startAngle;
            while (delta > 180f) delta -= 360f;
            while (delta < -180f) delta += 360f;
            rotation += delta;
            startAngle = angle;
            if (action == MotionEvent.ACTION_UP) {
                // On release a turn of at least 55 degrees either way snaps to a quarter turn and
                // completes; 60 becomes 90, while -40 springs back to 0.
                if (Math.abs(rotation) >= 55f) {
                    rotation = rotation > 0f ? 90f : -90f;
                    complete();
                } else rotation = 0f;
                touchInside = false;
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            }
            invalidate();
            return true;
        }

        /**
         * Angle in degrees from the tile centre, 0 to the right and growing clockwise on screen
         * because y grows downward.
         */
        private float angleOf(float x, float y) {
            return (float) Math.toDegrees(Math.atan2(
                    y - getHeight() * .52f, x - getWidth() * .5f));
        }

        /**
         * Ignored once done or closed, so progress never passes the goal and nothing plays after
         * the page closes.
         */
        private void complete() {
            if (isDone() || closed) return;
            progress++;
            picked = false;
            // With sound effects on, music mode plays a note through the synthesizer; every other
            // case hands cue 1 to AttachTracker.play.
            if (mode.equals("music") && AttachTracker.isEffectsEnabled(getContext())) {
                player.play(SoundSynthesizer.createNoteSamples(0), PracticeSurface::acknowledge);
            } else {
                AttachTracker.play(getContext(), 1);
            }
            // The instruction and finish texts change only on the step that reaches the goal.
            if (isDone()) {
                instructionText.setText(mode.equals("drag")
                        ? R.string.zz_dx_practice_drag_done : R.string.zz_practice_success);
                finishButton.setText(R.string.zz_practice_done);
            }
            invalidate();
        }

        private boolean isDone() {
            // The goal is 2 steps for route, 3 for self and 1 for every other mode.
            return progress >= (mode.equals("route") ? 2 : mode.equals("self") ? 3 : 1);
        }

        static void acknowledge(Boolean ready) {
        }

        private int color(int id) {
            return getContext().getColor(id);
        }
    }
}
