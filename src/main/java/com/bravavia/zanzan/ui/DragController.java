/*
 * Runs the shared controls of a workshop screen: button styling, round counter and progress, the
 * switch between check and exit, drag-and-drop of pieces started by touch, a sparkle pulse, help
 * dialogs and a practice sheet. The constructor binds the panel for its key, styles the six
 * command buttons, then binds practice in "auto" mode, gated on the locked flag. updateRound sets
 * that flag and clears per-round state whenever the round index changes. A dragged piece travels
 * as a DragPayload in the drag's local state, and DragShadowBuilder draws its shadow. release
 * closes the practice sheet and dialog and resets and clears the panel.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class DragController
{
    public final View root;
    /**
     * True during a round transition or once the game is complete; the practice gate from the
     * constructor reads it on every check.
     */
    public boolean locked;
    /**
     * User signature captured when practice was bound; tryPractice refuses to run if the current
     * signature differs.
     */
    public String practiceSignature;
    /**
     * Extra gate consulted on each practice attempt, not only at bind time.
     */
    public BooleanSupplier practiceEnabled;
    /**
     * The practice sheet now open, or null; at most one is kept.
     */
    public PracticePage practiceSheet;
    /**
     * "storylab" and "booklab" keys get a different check-button label in updateRound.
     */
    public String workshopKey;

    /** Creates a workshop controller with the default workshop key. */
    public DragController(View root)
    {
        this(root, "workshops");
    }

    public DragController(View root, String key)
    {
        this.root = root;
        workshopKey = key;
        ZzGamePanels.bindPanel(root, key);
        // The task paper view is optional and gets the large rounded background only when the
        // layout has it.
        View source = root.findViewById(R.id.xp_task_paper);
        if (source != null)
            source.setBackground(new RoundedBackground(root.getContext(), RoundedBackground.MODE_LARGE));
        // The layout must contain all six ids, because styleButton dereferences each view it gets.
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check, R.id.xp_exit})
            styleButtonView((TextView)root.findViewById(id));
        // Practice starts in auto mode and is allowed only while locked is false, a value read at
        // each attempt rather than frozen here.
        bindPractice("auto", () -> !locked);
    }

    /** Makes the view draggable; a tap without movement still performs a click. */
    public static void enableDrag(View view, Supplier<DragPayload> payload, BooleanSupplier enabled)
    {
        // Here a horizontal move starts a drag just as a vertical one does.
        enableDragGesture(view, payload, enabled, false);
    }

    /**
     * Makes the view draggable. When {@code yieldHorizontal} is set, a mostly horizontal
     * move cancels the gesture instead of starting a drag.
     */
    public static void enableDragGesture(View view, Supplier<DragPayload> payload, BooleanSupplier enabled, boolean yieldHorizontal)
    {
        ViewCoachHint.setGesture(view, "drag");
        // Each call installs a fresh listener with its own gesture state and replaces any touch
        // listener the view had before.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            // Down position in view coordinates, the origin for the touch slop test.
            public float downX;
            public float downY;
            // True once this listener has taken the gesture at ACTION_DOWN.
            public boolean tracking;
            // True once a system drag has started; a later UP then performs no click.
            public boolean dragging;
            // Set when the gesture is abandoned; later moves are consumed but ignored until UP or
            // CANCEL.
            public boolean cancelled;
            // Slop is read once, from the view's context, when the listener is created.
            public final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

            // Clears the pressed look and lets the parent intercept touches again, for example to
            // scroll.
            public final void release(View target)
            {
                target.setPressed(false);
                if (target.getParent() != null)
                    target.getParent().requestDisallowInterceptTouchEvent(false);
            }

            @Override
            public boolean onTouch(View target, MotionEvent event)
            {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN)
                {
                    // The gesture is taken only if both the view and the supplier allow it at
                    // down; returning false passes the event on untouched.
                    tracking = target.isEnabled() && enabled.getAsBoolean();
                    cancelled = false;
                    dragging = false;
                    if (!tracking)
                        return false;
                    downX = event.getX();
                    downY = event.getY();
                    target.setPressed(true);
                    // Keeps parents such as scroll containers from stealing the moves before the
                    // drag-or-click decision.
                    if (target.getParent() != null)
                        target.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                {
                    boolean wasTracking = tracking;
                    // A click needs an UP inside the half-open view bounds with no drag or cancel,
                    // and the view still enabled; lifting at x equal to the width counts as
                    // outside.
                    boolean click = wasTracking && action == MotionEvent.ACTION_UP && !dragging && !cancelled
                            && event.getX() >= 0 && event.getX() < target.getWidth()
                            && event.getY() >= 0 && event.getY() < target.getHeight()
                            && target.isEnabled() && enabled.getAsBoolean();
                    tracking = false;
                    release(target);
                    if (click)
                        target.performClick();
                    // Reports whether this listener owned the gesture, so an UP it never tracked
                    // falls through.
                    return wasTracking;
                }
                if (!tracking)
                    return false;
                // A disabled view or a second finger ends the gesture.
                if (!target.isEnabled() || !enabled.getAsBoolean() || action == MotionEvent.ACTION_POINTER_DOWN)
                {
                    cancelled = true;
                    release(target);
                    return true;
                }
                // Other actions, such as a second pointer going up, are left to the view.
                if (action != MotionEvent.ACTION_MOVE)
                    return false;
                // After a cancel, moves are swallowed until UP or CANCEL.
                if (cancelled)
                    return true;
                // Example: with a slop of 24 px, a move of (15, 20) has a length of 25, so the
                // decision happens on that move. It happens only once, because afterwards dragging
                // or cancelled is true.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
                {
                    // With yieldHorizontal, a move of (30, 10) is mostly horizontal, so the
                    // gesture cancels and the parent is allowed to intercept the rest of it.
                    if (yieldHorizontal && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY))
                    {
                        cancelled = true;
                        release(target);
                        return true;
                    }
                    // A null payload starts no drag, and the gesture then cancels below.
                    DragPayload piece = payload.get();
                    if (piece != null)
                    {
                        // The clip text is empty; the piece itself rides as the drag's local
                        // state, which only drop listeners in the same app can read.
                        ClipData data = ClipData.newPlainText("forest-piece", "");
                        // API 24 and later use startDragAndDrop and older levels use startDrag;
                        // either returns false when the drag cannot start, which cancels the
                        // gesture.
                        dragging = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? target.startDragAndDrop(data, new DragShadowBuilder(target), piece, 0)
                                : target.startDrag(data, new DragShadowBuilder(target), piece, 0);
                    }
                    if (!dragging)
                    {
                        cancelled = true;
                        release(target);
                    }
                    else
                        target.setPressed(false);
                }
                // Moves still within the slop are consumed.
                return true;
            }
        });
    }

    /** Updates the progress bar and the check and exit actions for one round. */
    public static void bindXpPanel(View roundView, int currentRound, int totalRounds, boolean solved, boolean complete)
    {
        // Panel state is set with transition always false here.
        PanelHelper.setPanelState(roundView, currentRound, totalRounds, solved, complete, false);
        ProgressBar p = roundView.findViewById(R.id.xp_progress);
        p.setMax(totalRounds);
        // Progress counts a solved round: index 2 of 5, once solved, shows 3 of 5.
        p.setProgress(currentRound + (solved ? 1 : 0));
        TextView check = roundView.findViewById(R.id.workshop_check);
        TextView exit = roundView.findViewById(R.id.xp_exit);
        check.setText(solved ? R.string.zz_xp_next : R.string.zz_play_check);
        ensureRoundedBackground(check);
        check.setTextColor(roundView.getContext().getColorStateList(R.color.zz_play_primary_ink));
        // Check is visible until the game is complete, exit only after, so exactly one of them
        // shows.
        check.setVisibility(complete ? View.GONE : View.VISIBLE);
        styleButton(exit);
        // styleButton has already set a RoundedBackground, so this keeps it; the paper text color
        // set next overrides the ink that styleButton chose.
        ensureRoundedBackground(exit);
        exit.setTextColor(roundView.getContext().getColor(R.color.zz_game_paper));
        exit.setVisibility(complete ? View.VISIBLE : View.GONE);
    }

    public static void ensureRoundedBackground(TextView button)
    {
        // A background that is already rounded is kept with its fill role; any other one is
        // replaced with the small mode.
        if (!(button.getBackground() instanceof RoundedBackground))
            button.setBackground(new RoundedBackground(button.getContext(), RoundedBackground.MODE_SMALL, button, false));
    }

    /** Applies the consistent workshop button ink, fixed height, and filled-button states. */
    public static void styleButton(TextView button)
    {
        button.setGravity(Gravity.CENTER);
        button.setAllCaps(false);
        button.setSoundEffectsEnabled(false);
        // Clear the tint so the background drawable's own colors show.
        button.setBackgroundTintList(null);
        boolean filled = button.getId() == R.id.workshop_check || button.getId() == R.id.xp_exit;
        // Fill roles: 1 for check and exit, 2 for undo, reset and hint, 0 for every other button.
        int fillRole = filled ? 1 : button.getId() == R.id.workshop_undo || button.getId() == R.id.workshop_reset || button.getId() == R.id.workshop_hint ? 2 : 0;
        button.setBackground(new RoundedBackground(button.getContext(), fillRole, button, false));
        button.setTextColor(button.getContext().getColorStateList(filled ? R.color.zz_play_primary_ink : R.color.zz_fg_button_ink));
        button.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(button.getContext(), R.font.zz_misans_medium));
        boolean caption = button.getId() == R.id.workshop_undo || button.getId() == R.id.workshop_reset || button.getId() == R.id.workshop_hint;
        // The three tool buttons use caption size and the rest use the play text size.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources().getDimension(caption ? R.dimen.zz_play_caption : R.dimen.zz_play_text));
        // Buttons other than the small tool captions get at least 12 dp of inset.
        int padding = button.getResources().getDimensionPixelSize(R.dimen.zz_play_gap);
        // Example: at density 2.0 the floor is 24 px, so a gap of 16 px becomes 24, while a gap of
        // 30 px stays 30.
        if (!caption)
            padding = Math.max(padding, Math.round(12f * button.getResources().getDisplayMetrics().density));
        button.setPadding(padding, padding, padding, padding);
        // Both the TextView minimum and the View minimum get the action height, so the button
        // meets it whichever one is consulted during measurement.
        button.setMinHeight(button.getResources().getDimensionPixelSize(R.dimen.zz_play_action));
        button.setMinimumHeight(button.getResources().getDimensionPixelSize(R.dimen.zz_play_action));
        // Removes any press or elevation animation the theme attaches to the button.
        button.setStateListAnimator(null);
        LetteredActionArt.bind(button);
    }

    /** Synchronizes counters, locks, feedback, and completion controls for one round. */
    public void updateRound(int currentRound, int totalRounds, boolean solved, boolean complete, boolean transition)
    {
        // The practice gate and the practice button both follow this flag.
        locked = transition || complete;
        PanelHelper.setPanelState(root, currentRound, totalRounds, solved, complete, transition);
        View practice = root.findViewById(R.id.xp_practice);
        if (practice != null)
            practice.setEnabled(!locked);
        // currentRound starts at -1, so the first call always counts as a new round and resets the
        // stage, the feedback text and the scroll position.
        if (this.currentRound != currentRound)
        {
            ZzGamePanel panel = PanelHelper.findPanel(root);
            if (panel != null)
                panel.stageController.reset();
            this.currentRound = currentRound;
            ((TextView)root.findViewById(R.id.workshop_feedback)).setText("");
            // Start the new round scrolled to the top.
            ScrollView scroll = (ScrollView)root.findViewById(R.id.xp_scroll);
            // The scroll is posted so it runs on a later pass of the UI thread, after the round's
            // other changes this call makes.
            if (scroll != null)
                scroll.post(() -> scroll.scrollTo(0, 0));
        }
        TextView roundText = (TextView)root.findViewById(R.id.workshop_round);
        // The shown round is one-based: index 0 of 4 is passed as 1 and 4.
        roundText.setText(root.getContext().getString(R.string.zz_scene_round_fraction, currentRound + 1, totalRounds));
        roundText.setContentDescription(root.getContext().getString(R.string.zz_xp_round, currentRound + 1, totalRounds));
        ProgressBar p = root.findViewById(R.id.xp_progress);
        p.setMax(totalRounds);
        p.setProgress(currentRound + (solved ? 1 : 0));
        // Label shown on the check button while the round is unsolved.
        int text = workshopKey.equals("storylab") || workshopKey.equals("booklab") ? R.string.zz_theme_page_done : R.string.zz_theme_created;
        TextView check = root.findViewById(R.id.workshop_check);
        // Done when complete, next when solved, otherwise the workshop's own label.
        check.setText(complete ? R.string.zz_xp_done : solved ? R.string.zz_xp_next : text);
        ensureRoundedBackground(check);
        check.setTextColor(root.getContext().getColorStateList(R.color.zz_play_primary_ink));
        check.setEnabled(!transition && !complete);
        check.setVisibility(complete ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.xp_exit).setVisibility(complete ? View.VISIBLE : View.GONE);
    }

    /**
     * One paint reused by drawSparkle on every frame.
     */
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In [0, 1) while a pulse plays; -1 means no pulse, and then drawSparkle draws nothing.
     */
    public float pulseLevel = -1;
    public ValueAnimator pulseAnimator;
    /**
     * -1 until the first updateRound, which makes that first call a round change.
     */
    public int currentRound = -1;

    /** Stops the sparkle pulse and hides it. */
    public void cancelPulse()
    {
        if (pulseAnimator != null)
        {
            // The animator is cancelled before the reference is dropped, and the level is reset
            // afterward so a value set by its last update cannot keep the sparkle showing.
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        pulseLevel = -1;
    }

    /** Plays a brief sparkle pulse over the given view. */
    public void startPulse(View tokenContainer)
    {
        cancelPulse();
        // With a game panel present or animations off, there is no haptic feedback and no pulse,
        // and the level stays -1.
        if (PanelHelper.findPanel(root) != null || !PanelHelper.areAnimationsEnabled())
            return;
        root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        pulseAnimator = ValueAnimator.ofFloat(0, 1);
        pulseAnimator.setDuration(700);
        pulseAnimator.addUpdateListener(animation ->
        {
            pulseLevel = (Float)animation.getAnimatedValue();
            // Each frame redraws the container with the new level; once the animator ends at 1,
            // drawSparkle stops drawing.
            tokenContainer.invalidate();
        });
        pulseAnimator.start();
    }

    /**
     * Help dialog now open, or null; showTip keeps at most one.
     */
    public CustomDialog dialog;
    /**
     * Practice mode; null keeps practice out of help dialogs and makes tryPractice return at once.
     */
    public String mode;

    /** Shows a help dialog with the given message. */
    public void showTip(String message)
    {
        // An open dialog is dismissed first, so only one help dialog shows at a time.
        if (dialog != null)
            dialog.dismiss();
        // The dialog gets a practice action only when a mode is bound.
        dialog = new GameHelpDialog(root.getContext(), message, mode == null ? null : this::tryPractice);
        dialog.show();
    }

    public void drawSparkle(Canvas canvas, float width, float height)
    {
        // Nothing is drawn before a pulse starts or once it reaches 1.
        if (pulseLevel < 0 || pulseLevel >= 1)
            return;
        Paint ring = ringPaint;
        ring.setColor(root.getContext().getColor(R.color.zz_xp_selected));
        // The marks fade as the pulse runs: level 0.25 gives alpha 191.
        ring.setAlpha((int)(255 * (1 - pulseLevel)));
        // Twelve crosses sit at 30-degree steps on a circle whose radius grows from 16% to 46% of
        // the smaller side; at level 0.5 in a 200 by 100 area the radius is 100 × 0.31 = 31.
        for (int i = 0; i < 12; i++)
        {
            var angle = i * Math.PI / 6;
            var radius = Math.min(width, height) * (0.16f + pulseLevel * 0.3f);
            var x = width / 2 + (float)Math.cos(angle) * radius;
            var y = height / 2 + (float)Math.sin(angle) * radius;
            ring.setStrokeWidth(3 * root.getResources().getDisplayMetrics().density);
            // Each arm of a cross is 10 raw pixels long; only the stroke width scales with
            // density.
            canvas.drawLine(x - 5, y, x + 5, y, ring);
            canvas.drawLine(x, y - 5, x, y + 5, ring);
        }
    }

    /** Scrolls the whole view on screen and gives it a short bounce. */
    public void scrollIntoView(View view)
    {
        if (view == null)
            return;
        // The rectangle is in the view's own coordinates; true asks for an immediate scroll rather
        // than an animated one.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        bounceView(view);
    }

    /** Gives feedback targets a tiny elastic acknowledgement when animations are enabled. */
    public void bounceView(View view)
    {
        // No bounce when the view is missing, animations are off, or the view is detached.
        if (view == null || !PanelHelper.areAnimationsEnabled() || !view.isAttachedToWindow())
            return;
        // Cancelling and resetting the scale first stops repeated bounces from piling up.
        view.animate().cancel();
        view.setScaleX(1);
        view.setScaleY(1);
        // Grows 4% over 110 ms, then returns to full size over 160 ms.
        view.animate().scaleX(1.04f).scaleY(1.04f).setDuration(110).withEndAction(() -> view.animate().scaleX(1).scaleY(1).setDuration(160).start()).start();
    }

    public final String signature()
    {
        String user = SessionManager.getUserId();
        String baby = SessionManager.getBabyId();
        // The length prefix keeps pairs apart: user "a:b" with baby "c" gives "3:a:b:c", while
        // user "a" with baby "b:c" gives "1:a:b:c". The user id must be non-null here.
        return user.length() + ":" + user + ":" + baby;
    }

    /** Resets the shared game panel and stops the pulse. */
    public void resetPanel()
    {
        // The panel is reset only when one is found; the pulse is stopped in either case.
        ZzGamePanel panel = PanelHelper.findPanel(root);
        if (panel != null)
            panel.resetState();
        cancelPulse();
    }

    /** Binds the practice button to the given mode and the current user signature. */
    public void bindPractice(String practiceMode, BooleanSupplier enabled)
    {
        mode = practiceMode;
        practiceEnabled = enabled;
        // Captured now and compared by tryPractice, so a later switch of user or baby blocks
        // practice.
        practiceSignature = signature();
        TextView button = root.findViewById(R.id.xp_practice);
        if (button != null)
        {
            ViewCoachHint.styleButton(button);
            button.setVisibility(View.VISIBLE);
            // Clicks go through tryPractice, which checks every gate again.
            button.setOnClickListener(view -> tryPractice());
        }
    }

    /** Returns a key built from the user signature and the practice mode. */
    public String getKey()
    {
        // Example: with signature "2:ab:c" and mode "auto", the key is "v2:2:ab:c:auto".
        return "v2:" + practiceSignature + ":" + mode;
    }

    /** Starts practice for the current mode, in the game panel when there is one. */
    public void tryPractice()
    {
        // Four gates, all required: a bound mode, the same user and baby as at bind time, the
        // enabled supplier, and an attached root. If any fails, nothing happens.
        if (mode == null || !practiceSignature.equals(signature()) || !practiceEnabled.getAsBoolean() || !root.isAttachedToWindow())
            return;
        ZzGamePanel panel = PanelHelper.findPanel(root);
        // Any earlier sheet is closed before opening a new one or handing off to the panel.
        if (practiceSheet != null)
        {
            practiceSheet.close();
            practiceSheet = null;
        }
        if (panel != null)
        {
            // With a game panel, practice becomes the stage's hint and no sheet is opened.
            panel.stageController.onHintClick();
            return;
        }
        // Auto mode opens the sheet in "tap" mode; any other mode is passed through unchanged.
        String gameMode = "auto".equals(mode) ? "tap" : mode;
        practiceSheet = new PracticePage(root.getContext(), gameMode, () -> {});
        practiceSheet.show();
    }

    /**
     * Closes the practice sheet, resets the panel and stops the pulse, clears the panel binding,
     * and dismisses the help dialog.
     */
    public void release()
    {
        if (practiceSheet != null)
        {
            practiceSheet.close();
            practiceSheet = null;
        }
        resetPanel();
        PanelHelper.clearPanel(root);
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** Applies the workshop command-button styling. */
    public void styleButtonView(TextView button)
    {
        styleButton(button);
    }

    /**
     * Lets a dragged view supply its own shadow image and the touch point on it, given as
     * fractions of the drawn image.
     */
    public interface DragVisual
    {
        Drawable getDragDrawable();

        /**
         * The pivot's x and y are clamped to [0, 1] when the shadow metrics are computed.
         */
        PointF getDragPivot();
    }

    /**
     * Carried as the drag's local state from the dragged view to drop listeners.
     */
    public static final class DragPayload
    {
        public final View view;
        public final int slot;
        public final int data;
        public final String mode;

        public DragPayload(View view, int slot, int data, String mode)
        {
            this.view = view;
            this.slot = slot;
            this.data = data;
            this.mode = mode;
        }
    }

    /** Drag shadow that draws the piece's drawable on a cushion, or else a scaled snapshot of the view. */
    public static final class DragShadowBuilder extends View.DragShadowBuilder
    {
        public final View source;
        public final Drawable drawable;
        /**
         * Snapshot scale, used only when there is no drawable.
         */
        public float scale;
        /**
         * Shadow size in pixels, set in onProvideShadowMetrics, which the system calls before
         * onDrawShadow.
         */
        public int shadowWidth;
        public int shadowHeight;

        public DragShadowBuilder(View source)
        {
            super(source);
            this.source = source;
            // The DragVisual drawable comes first, then the first compound drawable of a TextView;
            // if neither exists, the shadow falls back to a snapshot of the view.
            Drawable preferred = source instanceof DragVisual ? ((DragVisual)source).getDragDrawable() : null;
            drawable = preferred != null ? preferred : source instanceof TextView ? findDrawable((TextView)source) : null;
        }

        private Drawable findDrawable(TextView label)
        {
            // Compound drawables come back in start, top, end, bottom order, and the first
            // non-null one is used.
            for (Drawable compound : label.getCompoundDrawables())
                if (compound != null)
                    return compound;
            return null;
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch)
        {
            float density = source.getResources().getDisplayMetrics().density;
            // A drawable shadow is a fixed 88 dp square, which is 176 px at density 2.
            if (drawable != null)
                shadowWidth = shadowHeight = (int)(88 * density);
            else
            {
                // The snapshot fits within 180 by 100 dp and is never enlarged. At density 1, a
                // 400 by 100 px view gets min(1, 0.45, 1) = 0.45, which gives 180 by 45 px; max(1,
                // …) guards against a zero size.
                scale = Math.min(1f, Math.min(180 * density / Math.max(1, source.getWidth()), 100 * density / Math.max(1, source.getHeight())));
                shadowWidth = Math.max(1, (int)(source.getWidth() * scale));
                shadowHeight = Math.max(1, (int)(source.getHeight() * scale));
            }
            size.set(shadowWidth, shadowHeight);
            // By default the finger sits at the shadow's center.
            touch.set(shadowWidth / 2, shadowHeight / 2);
            if (drawable != null && source instanceof DragVisual)
            {
                PointF pivot = ((DragVisual)source).getDragPivot();
                if (pivot != null)
                {
                    // Repeats the inset and fit that onDrawShadow uses, so the pivot lands on the
                    // drawn glyph. For a 176 px shadow and a 100 by 50 drawable, the inset is 14
                    // and the scale 1.48, giving 148 by 74; a pivot of (0.5, 1) gives a touch
                    // point of (88, 125).
                    int inset = Math.max(2, shadowWidth / 12);
                    int width = drawable.getBounds().width() > 0 ? drawable.getBounds().width() : Math.max(1, drawable.getIntrinsicWidth());
                    int height = drawable.getBounds().height() > 0 ? drawable.getBounds().height() : Math.max(1, drawable.getIntrinsicHeight());
                    float drawScale = Math.min((shadowWidth - 2 * inset) / (float)width, (shadowHeight - 2 * inset) / (float)height);
                    int drawWidth = Math.max(1, Math.round(width * drawScale));
                    int drawHeight = Math.max(1, Math.round(height * drawScale));
                    touch.set(Math.round((shadowWidth - drawWidth) / 2f + drawWidth * Math.max(0f, Math.min(1f, pivot.x))), Math.round((shadowHeight - drawHeight) / 2f + drawHeight * Math.max(0f, Math.min(1f, pivot.y))));
                }
            }
        }

        @Override
        public void onDrawShadow(Canvas canvas)
        {
            if (drawable == null)
            {
                canvas.save();
                canvas.scale(scale, scale);
                source.draw(canvas);
                canvas.restore();
                return;
            }
            // The bounds are saved and restored because the drawable may be the one the source
            // view itself draws with, as a TextView's compound drawable is.
            Rect previous = new Rect(drawable.getBounds());
            // Draw the glyph centered on a light cushion circle.
            int inset = Math.max(2, shadowWidth / 12);
            Paint cushion = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            cushion.setColor(source.getContext().getColor(R.color.zz_joy_light));
            // A filled disc at 48% of the width, then a ring at 46% with a stroke of 2.5% of the
            // width.
            canvas.drawCircle(shadowWidth / 2f, shadowHeight / 2f, shadowWidth * .48f, cushion);
            cushion.setColor(source.getContext().getColor(R.color.zz_joy_glow));
            cushion.setStyle(Paint.Style.STROKE);
            cushion.setStrokeWidth(shadowWidth * .025f);
            canvas.drawCircle(shadowWidth / 2f, shadowHeight / 2f, shadowWidth * .46f, cushion);
            int intrinsicWidth = previous.width() > 0 ? previous.width() : Math.max(1, drawable.getIntrinsicWidth());
            int intrinsicHeight = previous.height() > 0 ? previous.height() : Math.max(1, drawable.getIntrinsicHeight());
            float drawScale = Math.min((shadowWidth - 2 * inset) / (float)intrinsicWidth, (shadowHeight - 2 * inset) / (float)intrinsicHeight);
            int drawWidth = Math.max(1, Math.round(intrinsicWidth * drawScale));
            int drawHeight = Math.max(1, Math.round(intrinsicHeight * drawScale));
            // Centers the fitted drawable inside the inset square using integer halves.
            drawable.setBounds((shadowWidth - drawWidth) / 2, (shadowHeight - drawHeight) / 2, (shadowWidth + drawWidth) / 2, (shadowHeight + drawHeight) / 2);
            drawable.draw(canvas);
            drawable.setBounds(previous);
        }
    }
}
