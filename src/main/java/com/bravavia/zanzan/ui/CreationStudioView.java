/*
 * Runs one piece-arranging round. Pieces start in a palette row, are dragged or tapped onto a
 * board rectangle, and each placement goes to a StudioCallback, which holds the round state. The
 * view reads the config and state JSON from the callback in refresh. Refresh rebuilds the piece
 * views when the round number changes and otherwise restyles labels, buttons and the rule card.
 * onLayout places every child by fractions of the view's size and computes boardRect. getPieceX,
 * getPieceY and dropAt convert between board units (x 0–100, y 0–80) and pixels, and the static
 * isPieceSatisfied and describeViolation judge positions against target regions and left/right
 * relations. Overlays (goal region, pass rings, glow burst, hint flight) are driven by timestamps
 * that resetState and focus loss clear.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view is only built in code with its callback, so the lint check for the standard view
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class CreationStudioView extends FrameLayout {
    /**
     * Inflates the scene layout into this frame, then looks up, restyles and wires the controls.
     * The highlight and toy views are added to the object layer before any piece view exists, so
     * the pieces that refresh adds at the end draw above them.
     */
    public CreationStudioView(Context context, StudioCallback studio) {
        super(context);
        this.studio = studio;
        setClipChildren(false);
        setBackgroundResource(R.drawable.zz_game_calm_background);
        LayoutInflater.from(context).inflate(R.layout.zz_creation_scene, this, true);
        layer = findViewById(R.id.creation_objects);
        dragger = new TapGestureTracker(layer);
        environmentView = findViewById(R.id.creation_environment);
        titleView = findViewById(R.id.creation_title);
        taskView = findViewById(R.id.creation_task);
        progressView = findViewById(R.id.creation_progress);
        taskView.setMaxLines(3);
        backButton = findViewById(R.id.creation_back);
        hearButton = findViewById(R.id.creation_hear);
        toolsButton = findViewById(R.id.creation_tools);
        undoButton = findViewById(R.id.creation_undo);
        checkButton = findViewById(R.id.creation_check);
        resetButton = findViewById(R.id.creation_reset);
        // The IDs are swapped only after every findViewById above, because lookups by the layout's
        // own IDs stop finding these views once they are renamed.
        backButton.setId(R.id.xp_exit);
        undoButton.setId(R.id.workshop_undo);
        checkButton.setId(R.id.workshop_check);
        resetButton.setId(R.id.workshop_reset);
        taskView.setId(R.id.workshop_rule);
        hearButton.setId(R.id.workshop_hear);
        toolsButton.setId(R.id.workshop_hint);
        titleView.setBackground(null);
        taskView.setBackgroundResource(R.drawable.zz_game_calm_card);
        taskView.setTextColor(context.getColor(R.color.zz_game_calm_ink));
        progressView.setBackground(null);
        titleView.setTextColor(context.getColor(R.color.zz_game_calm_heading));
        progressView.setTextColor(context.getColor(R.color.zz_game_calm_heading));
        titleView.setTypeface(ResourcesCompat.getFont(context, R.font.zz_story_display));
        checkButton.setTypeface(ResourcesCompat.getFont(context, R.font.zz_story_display));
        taskView.setTypeface(ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
        titleView.setShadowLayer(0f, 0f, 0f, 0);
        // The five secondary controls share sprite 3 of the controls sheet and the check button
        // uses sprite 2; the index picks an entry of ControlsDrawable.sourceRects.
        for (TextView button : new TextView[]{backButton, hearButton, toolsButton, undoButton, resetButton}) {
            button.setBackground(new ControlsDrawable(context, 3));
        }
        checkButton.setBackground(new ControlsDrawable(context, 2));
        checkButton.setTextColor(context.getColor(R.color.zz_creation_cream));
        checkButton.setShadowLayer(2f, 0f, 2f, context.getColor(R.color.zz_creation_ink));
        // Back and hear become icon-only: their text is cleared and the sprite background set just
        // above is replaced by an action icon.
        backButton.setText("");
        backButton.setBackground(new ForestActionIcon(context, ForestActionIcon.ForestAction.PREVIOUS));
        hearButton.setText("");
        hearButton.setBackground(new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR));
        undoButton.setText(R.string.zz_play_undo);
        resetButton.setText(R.string.zz_play_reset);
        for (TextView button : new TextView[]{toolsButton, undoButton, resetButton, checkButton}) {
            LetteredActionArt.bind(button);
        }
        // Unwraps ContextWrapper layers until an Activity appears and finishes it; if the chain
        // ends without an Activity the tap does nothing.
        bindAction(backButton, () -> {
            Context current = getContext();
            while (current instanceof ContextWrapper wrapper
                    && !(current instanceof Activity)) {
                current = wrapper.getBaseContext();
            }
            if (current instanceof Activity activity) {
                activity.finish();
            }
        });
        bindAction(hearButton, studio::hearPrompt);
        bindAction(toolsButton, this::showToolMenu);
        // Undo and reset leave compare mode first, so getCurrentValues goes back to the live state
        // instead of the snapshot.
        bindAction(undoButton, () -> {
            editing = false;
            studio.undo();
        });
        bindAction(resetButton, () -> {
            editing = false;
            studio.reset();
        });
        // In compare mode the button only leaves compare mode; once the whole game is completed it
        // acts as back; otherwise it submits. This follows the same priority as the label chosen
        // in refresh.
        bindAction(checkButton, () -> {
            if (editing) {
                editing = false;
                refresh();
            } else if (studio.state().optBoolean("completed")) {
                backButton.performClick();
            } else studio.submit();
        });
        highlightView = new HighlightView(context);
        layer.addView(highlightView, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        toyView = new ImageView(context);
        toyView.setImageDrawable(new ToyDrawable(context, false, 5));
        toyView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        layer.addView(toyView);
        // Tap-to-place for the selected piece. With no selection or no interaction, and for a
        // press that starts outside boardRect, the listener returns false so the event goes
        // elsewhere. Otherwise it consumes the gesture and, when the tracker reports a finished
        // tap that also ends inside the board, drops the selected piece at that point.
        layer.setOnTouchListener((view, event) -> {
            if (selectedIndex < 0 || !canInteract()) {
                dragger.cancelTap();
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && !boardRect.contains(event.getX(), event.getY())) {
                dragger.cancelTap();
                return false;
            }
            if (dragger.handleTouch(event) && boardRect.contains(event.getX(), event.getY())) {
                dropAt(selectedIndex, event.getX(), event.getY());
                view.performClick();
            }
            return true;
        });
        // The coach button is added straight to this frame rather than to the layer and gets its
        // bounds in onLayout.
        coachButton = gestures.createButton();
        coachButton.setText(R.string.zz_coach_short);
        coachButton.setTextColor(context.getColor(R.color.zz_game_calm_heading));
        coachButton.setOnClickListener(view -> focusCoach());
        addView(coachButton);
        refresh();
    }

    /**
     * Supplies the round data and receives the player's actions. Piece indices passed back are
     * positions in the config's count, and the view re-reads config and state on each use instead
     * of caching them.
     */
    public interface StudioCallback {
        JSONObject getRoundConfig();

        JSONObject state();

        JSONArray getSnapshotValues();

        int getRoundCount();

        String getSummary();

        boolean canInteract();

        /**
         * x and y are board units; the view passes -1, -1 to send a piece back to the palette.
         */
        void placePiece(int piece, int x, int y);

        void undo();

        void reset();

        void submit();

        void hearPrompt();

        void rotatePiece(int piece);

        void snapshot();

        void restoreValues();
    }

    public final StudioCallback studio;
    public final ZzCreationLayer layer;
    public final TapGestureTracker dragger;
    public final ImageView environmentView;
    public final ViewCoachHint gestures = new ViewCoachHint(this, () -> findViewById(R.id.creation_objects));
    public final TouchGlowHelper overlay = new TouchGlowHelper(this, false);
    public final TextView titleView;
    public final TextView taskView;
    public final TextView progressView;
    public final TextView backButton;
    public final TextView hearButton;
    public final TextView toolsButton;
    public final TextView undoButton;
    public final TextView resetButton;
    public final TextView checkButton;
    public TextView coachButton;
    public final ImageView toyView;
    public final HighlightView highlightView;
    /**
     * One piece view per config count, added in index order, so pieces.get(i).index equals i;
     * dropAt relies on this.
     */
    public final ArrayList<CreationPieceView> pieces = new ArrayList<>();
    /**
     * Faded placeholders at each palette slot, shown only while the matching piece is on the
     * board.
     */
    public final ArrayList<CreationPieceView> palettePieces = new ArrayList<>();
    /**
     * Pixel rectangle of the board, set in onLayout; board x 0–100 spans its width and board y
     * 0–80 spans its height.
     */
    public final RectF boardRect = new RectF();
    /**
     * Pixel y of the palette row's centre, used for every piece whose stored y is negative.
     */
    public float boardBottom;
    public float pieceSize;
    /**
     * Index of the selected piece, or -1 for none; read by the layer's tap listener, the tool menu
     * and the highlight.
     */
    public int selectedIndex = -1;
    /**
     * Starts at -1 so the first refresh always builds the piece views; sceneIndex starts at -1 so
     * the first refresh always sets the background.
     */
    public int lastRound = -1;
    public int sceneIndex = -1;
    public String feedbackText = "";
    public Runnable backAction;
    public CustomDialog toolDialog;
    /**
     * True while comparing against the saved snapshot. getCurrentValues then returns the snapshot
     * and canInteract returns false.
     */
    public boolean editing;
    /**
     * Toggled from the tool menu; it only changes the selected region's fill alpha (45 instead of
     * 18).
     */
    public boolean showAllGoals;
    /**
     * Not a normalized rectangle: left/top is the hint flight's start point and right/bottom is
     * its end point, in pixels.
     */
    public final RectF hintRect = new RectF();
    public Drawable hintDrawable;
    /**
     * Uptime in ms when the hint flight began; 0 means no flight, and any new press sets it back
     * to 0.
     */
    public long hintStart;
    public final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float touchX;
    public float touchY;
    /**
     * Uptime in ms when the glow burst began; 0 means no burst.
     */
    public long glowStart;
    /**
     * Rounds earned as last counted by refresh; celebratedRound is the highest count already
     * celebrated, and a celebration plays only while progressRound exceeds it.
     */
    public int progressRound = -1;
    public int celebratedRound = -1;

    /**
     * Finds the nearest ScrollView or RecyclerView ancestor and listens for its size changes,
     * because onMeasure sizes this view from that ancestor's height. A layout is also posted once
     * after attach, so the height is recomputed after the ancestor has been measured.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AttachTracker.acquire(getContext(), this);
        for (android.view.ViewParent parent = getParent();
                parent instanceof View;
                parent = parent.getParent()) {
            if (parent instanceof ScrollView || parent instanceof RecyclerView) {
                scrollParent = (View) parent;
                scrollParent.addOnLayoutChangeListener(layoutListener);
                break;
            }
        }
        post(this::requestLayout);
    }

    public View scrollParent;
    /**
     * Only a change in the ancestor's width or height triggers a relayout, not a move. The request
     * is posted so it does not happen inside the ancestor's own layout pass.
     */
    public final View.OnLayoutChangeListener layoutListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if ((bottom - top) != (oldBottom - oldTop)
                        || (right - left) != (oldRight - oldLeft)) {
                    post(this::requestLayout);
                }
            };

    /**
     * The listener is removed and scrollParent cleared, so a later attach looks up the ancestor
     * again; resetState then drops every transient effect.
     */
    @Override
    public void onDetachedFromWindow() {
        doubleTap.reset();
        if (scrollParent != null) {
            scrollParent.removeOnLayoutChangeListener(layoutListener);
            scrollParent = null;
        }
        resetState();
        AttachTracker.release(this);
        super.onDetachedFromWindow();
    }

    /**
     * Width is always the given size. When the height spec is not EXACTLY, the height comes from
     * the first scrolling ancestor with a positive height, minus its vertical padding, then from
     * the window's visible frame, then from the display height. AT_MOST caps this at the offered
     * size, while UNSPECIFIED takes it whole. For example, a 1200 px ScrollView with 24 px top and
     * bottom padding gives 1152 px under UNSPECIFIED.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) {
            int available = 0;
            android.view.ViewParent parent = getParent();
            while (parent instanceof View) {
                if (parent instanceof RecyclerView || parent instanceof ScrollView) {
                    View scroll = (View) parent;
                    // The measured height is preferred; the current height covers an ancestor that
                    // has been laid out but not measured in this pass.
                    int availableHeight = scroll.getMeasuredHeight() > 0
                            ? scroll.getMeasuredHeight()
                            : scroll.getHeight();
                    if (availableHeight > 0) {
                        available = availableHeight - scroll.getPaddingTop()
                                - scroll.getPaddingBottom();
                        break;
                    }
                }
                parent = parent.getParent();
            }
            if (available <= 0) {
                Rect bounds = new Rect();
                getWindowVisibleDisplayFrame(bounds);
                available = bounds.height();
            }
            if (available <= 0) available = getResources().getDisplayMetrics().heightPixels;
            if (MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, available);
            } else {
                height = available;
            }
        }
        setMeasuredDimension(width, height);
        // Only the background and the object layer are measured here; every other child is
        // measured with exact sizes by measureAndPlace during onLayout.
        environmentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Places every child by fractions of this view's size instead of by LayoutParams. The order
     * matters: boardRect, boardBottom and pieceSize must be set before layoutPieces and the toy
     * use them. Touch-size minimums keep banner, action row and pieces tappable on small screens.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = getWidth();
        float height = getHeight();
        float touch = getResources().getDimension(R.dimen.zz_creation_touch);
        float bannerHeight = Math.max(touch, height * 0.105f);
        float actionHeight = Math.max(touch, height * 0.09f);
        measureAndPlace(environmentView, 0, 0, width, height);
        measureAndPlace(layer, 0, 0, width, height);
        measureAndPlace(highlightView, 0, 0, width, height);
        // Views narrower than 360 dp use the touch-size dimension for header buttons; wider ones
        // use the refined icon size.
        boolean phone = width < dpToPx(360f);
        float headerButton =
                getResources().getDimension(phone ? R.dimen.zz_creation_touch : R.dimen.zz_refined_icon_size);
        float margin = width * 0.012f;
        measureAndPlace(backButton, margin, margin, headerButton, headerButton);
        // The hear button sits one button and one margin left of the tools button, and the title
        // spans from just right of the back button to the hear button.
        float shellX = width - headerButton * 2f - margin * 2f;
        measureAndPlace(hearButton, shellX, margin, headerButton, headerButton);
        measureAndPlace(toolsButton, width - headerButton - margin, margin, headerButton, headerButton);
        // Padding is reset only when it is not already zero, because setPadding requests another
        // layout from inside onLayout.
        if (hearButton.getPaddingLeft() != 0) hearButton.setPadding(0, 0, 0, 0);
        float boardLeft = headerButton + margin;
        measureAndPlace(titleView, boardLeft, 0f, shellX - boardLeft, bannerHeight);
        fitTextSize(titleView, (shellX - boardLeft) / 6.5f, 28f);
        fitTextSize(backButton, headerButton * 0.55f, 36f);
        fitTextSize(hearButton, headerButton * 0.34f, 24f);
        fitTextSize(toolsButton, Math.max(dpToPx(15f), headerButton * 0.26f), 18f);
        // The rule card starts a little above the banner's bottom edge but never higher than the
        // back button's right edge measured as a y offset.
        float ruleTop = Math.max(bannerHeight * 0.86f, boardLeft);
        float fontScale = Math.min(1.5f, getResources().getConfiguration().fontScale);
        // Font scale is capped at 1.5 here, so large text grows the card only up to 1.5 times 64
        // dp.
        float ruleHeight = Math.max(dpToPx(64f) * fontScale, height * 0.075f);
        measureAndPlace(taskView, width * 0.12f, ruleTop, width * 0.76f, ruleHeight);
        int padding = (int) (width * 0.05f);
        int verticalPadding = (int) (ruleHeight * 0.16f);
        // Padding is set only when it differs, for the same reason as the hear button: each call
        // would request a new layout.
        if (taskView.getPaddingLeft() != padding
                || taskView.getPaddingTop() != verticalPadding) {
            taskView.setPadding(padding, verticalPadding, padding, verticalPadding);
        }
        fitTextSize(taskView, dpToPx(18f) * Math.min(1.3f,
                getResources().getConfiguration().fontScale), 20f);
        float progressTop = ruleTop + ruleHeight;
        measureAndPlace(progressView, width * 0.35f, progressTop, width * 0.30f,
                Math.max(dpToPx(30f), height * 0.044f));
        fitTextSize(progressView, Math.max(dpToPx(14f), width * 0.028f), 16f);
        measureAndPlace(coachButton, width * 0.67f, progressTop, width * 0.31f, dpToPx(48f));
        fitTextSize(coachButton, dpToPx(14f), 14f);
        // The board starts below the progress line, leaving at least 48 dp for the progress and
        // coach row.
        float boardTop = progressTop + Math.max(dpToPx(48f), height * 0.045f);
        // The board spans 8%–92% of the width and reaches down to 69.5% of the height, but is at
        // least 100 dp tall. With height 2000 px, the bottom is 1390 px unless the top lies below
        // 1390 − 100 dp. The palette row then sits at 1578 px and the action row starts at 1754
        // px.
        boardRect.set(width * 0.08f, boardTop, width * 0.92f,
                Math.max(boardTop + dpToPx(100f), height * 0.695f));
        boardBottom = height * 0.789f;
        // At least the touch dimension, otherwise the smaller of 24.5% of the width and 44% of the
        // board height. Width 1000 with a 900 px board gives min(245, 396) = 245 px.
        pieceSize = Math.max(touch, Math.min(width * 0.245f, boardRect.height() * 0.44f));
        // The toy is shown only in scene 0 and partly overhangs the left edge.
        toyView.setVisibility(sceneIndex == 0 ? View.VISIBLE : View.GONE);
        float toySize = width * 0.24f;
        measureAndPlace(toyView, -width * 0.015f, height * 0.568f, toySize, toySize);
        layoutPieces();
        float actionY = height * 0.877f;
        // The action row's height is reduced so the row ends one margin above the bottom.
        actionHeight = Math.min(actionHeight, height - actionY - margin);
        // Undo and reset are centred at 16% and 84% of the width and vertically centred in the
        // action row; check takes the middle 42%.
        measureAndPlace(undoButton, width * 0.16f - headerButton / 2f,
                actionY + (actionHeight - headerButton) / 2f, headerButton, headerButton);
        measureAndPlace(resetButton, width * 0.84f - headerButton / 2f,
                actionY + (actionHeight - headerButton) / 2f, headerButton, headerButton);
        measureAndPlace(checkButton, width * 0.29f, actionY, width * 0.42f, actionHeight);
        fitTextSize(checkButton, Math.max(dpToPx(24f), width * 0.039f), 26f);
        fitTextSize(undoButton, Math.max(dpToPx(14f), headerButton * 0.23f), 17f);
        fitTextSize(resetButton, Math.max(dpToPx(14f), headerButton * 0.23f), 17f);
    }

    /**
     * Rounds position and size separately and clamps the size to at least 1 px, so a zero or
     * negative computed size still lays out. Right and bottom come from the rounded origin plus
     * the size, so the measured and laid-out sizes agree.
     */
    public final void measureAndPlace(
            View child, float x, float y, float width, float height) {
        int w = Math.max(1, Math.round(width));
        int h = Math.max(1, Math.round(height));
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        child.layout(Math.round(x), Math.round(y),
                Math.round(x) + w, Math.round(y) + h);
    }

    /**
     * A piece being dragged is skipped so that a layout pass does not snap it back under the
     * finger. Pieces in the palette (negative x) shrink so the count slots fit in 84% of the
     * width; pieces on the board use the full pieceSize. With 5 pieces, width 1000 and pieceSize
     * 245, a palette piece is min(245, 168) = 168 px.
     */
    public final void layoutPieces() {
        for (CreationPieceView piece : pieces) {
            if (piece.selected) continue;
            float size = getCurrentValues().optInt(piece.index * 3) < 0
                    ? Math.min(pieceSize, getWidth() * 0.84f / pieces.size())
                    : pieceSize;
            float x = getPieceX(piece.index);
            float y = getPieceY(piece.index);
            measureAndPlace(piece, x - size / 2f, y - size / 2f, size, size);
            // The third stored value counts quarter turns, so 3 means 270 degrees.
            piece.setRotation(getCurrentValues().optInt(piece.index * 3 + 2) * 90f);
        }
        for (CreationPieceView piece : palettePieces) {
            if (piece.selected) continue;
            // Placeholders always use the palette size and sit on the palette row at their slot's
            // centre.
            float size = Math.min(pieceSize, getWidth() * 0.84f / pieces.size());
            float cx = getSlotX(piece.index);
            measureAndPlace(piece, cx - size / 2f, boardBottom - size / 2f, size, size);
        }
    }

    /**
     * The platform click sound is disabled because the listener plays its own cue through
     * AttachTracker.play with 0 before running the action.
     */
    public final void bindAction(TextView view, Runnable action) {
        view.setFocusable(true);
        view.setSoundEffectsEnabled(false);
        view.setOnClickListener(current -> {
            AttachTracker.play(getContext(), 0);
            action.run();
        });
    }

    public void setBackAction(Runnable action) {
        backAction = action;
    }

    /**
     * Stores the message and clears any earlier badge and spoken description; showFeedback adds
     * them back for the new message.
     */
    public void setFeedback(String message) {
        feedbackText = message;
        taskView.setCompoundDrawablesRelative(null, null, null, null);
        taskView.setContentDescription(null);
        updateFeedbackText();
    }

    /**
     * A success after the round has passed clears the message so the scene-alive text shows
     * instead. Any other state adds a badge icon and a spoken description, but only when there is
     * a message and the view is not comparing. The description joins the state's label with the
     * message.
     */
    public void showFeedback(ZzGameFeedback.FeedbackState state) {
        if (state == ZzGameFeedback.FeedbackState.SUCCESS && studio.state().optBoolean("roundPassed")) {
            feedbackText = "";
            updateFeedbackText();
            highlightView.invalidate();
            return;
        }
        if (feedbackText.isEmpty() || editing) return;
        taskView.setCompoundDrawablePadding(getResources()
                .getDimensionPixelSize(R.dimen.zz_feedback_icon_gap));
        taskView.setCompoundDrawablesRelative(new BadgeDrawable(getContext(), state),
                null, null, null);
        int kindLabel = state == ZzGameFeedback.FeedbackState.SUCCESS ? R.string.zz_feedback_success
                : state == ZzGameFeedback.FeedbackState.RETRY ? R.string.zz_feedback_retry
                : state == ZzGameFeedback.FeedbackState.UNSAVED ? R.string.zz_feedback_unsaved
                : R.string.zz_feedback_guide;
        taskView.setContentDescription(getContext().getString(R.string.zz_feedback_access,
                getContext().getString(kindLabel), feedbackText));
    }

    /**
     * Re-reads config and state. A change of round number resets selection, compare mode,
     * all-goals and feedback, and rebuilds both piece lists; every call restyles pieces, buttons
     * and text, updates progress and may schedule a celebration.
     */
    public void refresh() {
        JSONObject config = studio.getRoundConfig();
        JSONObject state = studio.state();
        int round = state.optInt("round");
        if (round != lastRound) {
            // The coach hint is restarted and paused on each round change, before lastRound is
            // updated below.
            gestures.beginHint();
            gestures.pause();
        }
        if (coachButton != null) {
            coachButton.setEnabled(canInteract());
            coachButton.setAlpha(canInteract() ? 1f : 0.45f);
        }
        if (lastRound != round) {
            hintStart = 0;
            lastRound = round;
            selectedIndex = -1;
            editing = false;
            showAllGoals = false;
            feedbackText = "";
            for (CreationPieceView piece : pieces) layer.removeView(piece);
            pieces.clear();
            for (CreationPieceView piece : palettePieces) layer.removeView(piece);
            palettePieces.clear();
            // For each index in count, one faded palette placeholder and one real piece are added
            // to the layer.
            for (int index = 0; index < config.optInt("count"); index++) {
                CreationPieceView placeholder = new CreationPieceView(index);
                placeholder.setTag("creation-palette:" + index);
                palettePieces.add(placeholder);
                layer.addView(placeholder);
                CreationPieceView piece = new CreationPieceView(index);
                pieces.add(piece);
                layer.addView(piece);
            }
        }
        int scene = config.optInt("scene");
        if (sceneIndex != scene) {
            sceneIndex = scene;
            environmentView.setImageResource(scene == 0
                    ? R.drawable.zz_game_calm_background
                    : R.drawable.zz_game_calm_sea);
        }
        titleView.setText(sceneIndex == 0 ? R.string.zz_studio_title : R.string.zz_creation_sea_title);
        progressView.setText(getContext().getString(R.string.zz_creation_progress,
                round + 1, studio.getRoundCount()));
        // Compare mode cannot continue once no snapshot exists, so it is dropped before anything
        // reads getCurrentValues.
        if (editing && studio.getSnapshotValues() == null) editing = false;
        for (CreationPieceView piece : pieces) {
            piece.setImageDrawable(createPieceDrawable(piece.index));
            piece.setEnabled(canInteract());
            piece.setContentDescription(getContext().getString(
                    piece.index == selectedIndex ? R.string.zz_creation_selected : R.string.zz_creation_piece,
                    config.optJSONArray("labels").optString(piece.index)));
        }
        for (CreationPieceView piece : palettePieces) {
            piece.setImageDrawable(createPieceDrawable(piece.index));
            piece.setEnabled(canInteract());
            piece.setContentDescription(getContext().getString(R.string.zz_creation_piece,
                    config.optJSONArray("labels").optString(piece.index)));
            // A placeholder is visible only while its piece is on the board, leaving a faded copy
            // in the empty slot.
            piece.setVisibility(getCurrentValues().optInt(piece.index * 3) >= 0
                    ? View.VISIBLE : View.INVISIBLE);
            piece.setAlpha(0.45f);
        }
        // Undo needs a non-empty history array as well as interaction.
        undoButton.setEnabled(studio.canInteract()
                && state.optJSONArray("history") != null
                && state.optJSONArray("history").length() > 0);
        undoButton.setAlpha(undoButton.isEnabled() ? 1f : 0.55f);
        resetButton.setEnabled(studio.canInteract());
        checkButton.setText(editing ? R.string.zz_creation_return_edit
                : state.optBoolean("completed") ? R.string.zz_xp_exit
                : state.optBoolean("roundPassed") ? R.string.zz_creation_next
                : R.string.zz_theme_arranged);
        // Counts the current round as earned once it has passed: with round 2 (shown as 3) passed,
        // earned is 3.
        int earned = round + (state.optBoolean("roundPassed") ? 1 : 0);
        // On the first refresh, or when the earned count falls (for example, after a reset to an
        // earlier round), the baseline is marked as already celebrated and any pending celebration
        // or glow is cancelled. Only a later increase makes scheduleCelebration post one.
        if (progressRound < 0 || earned < progressRound) {
            celebratedRound = earned;
            removeCallbacks(tickRunnable);
            glowStart = 0;
        }
        progressRound = earned;
        scheduleCelebration();
        // The check button stays hidden until every piece is placed, unless the view is comparing
        // or the round has passed.
        checkButton.setVisibility(
                editing || allPlaced() || state.optBoolean("roundPassed") ? View.VISIBLE : View.INVISIBLE);
        updateFeedbackText();
        requestLayout();
        highlightView.invalidate();
    }

    /**
     * Builds parallel lists of labels and actions, so a chosen item runs the action at the same
     * position; any menu already open is dismissed first. Items that need a selection, interaction
     * or a snapshot are added only if that holds when the menu opens, and the actions read
     * selectedIndex when they run.
     */
    public final void showToolMenu() {
        if (toolDialog != null) toolDialog.dismiss();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        names.add(getContext().getString(R.string.zz_creation_all_goals));
        // Toggles the stronger region fill and opens a help dialog with the callback's summary,
        // which then becomes toolDialog.
        actions.add(() -> {
            showAllGoals = !showAllGoals;
            String summary = studio.getSummary();
            toolDialog = new GameHelpDialog(getContext(), R.string.zz_creation_all_goals, summary, null);
            toolDialog.show();
            highlightView.invalidate();
        });
        if (selectedIndex >= 0 && canInteract()) {
            names.add(getContext().getString(R.string.zz_studio_rotate));
            actions.add(() -> studio.rotatePiece(selectedIndex));
            names.add(getContext().getString(R.string.zz_studio_return));
            actions.add(() -> studio.placePiece(selectedIndex, -1, -1));
            int[] labels = {R.string.zz_ds_left, R.string.zz_ds_right, R.string.zz_ds_up, R.string.zz_ds_down};
            // Each direction item moves the selected piece 4 board units; a piece still in the
            // palette is placed at 50, 40 instead. The result is clamped to 6–94 and 6–80, the
            // same bounds as dropAt, so x 92 moved right becomes 96 and is clamped to 94.
            for (int direction = 0; direction < 4; direction++) {
                names.add(getContext().getString(labels[direction]));
                // The loop index is copied to a final local because the lambda needs a value that
                // does not change.
                final int allowedDirection = direction;
                actions.add(() -> {
                    int x = getCurrentValues().optInt(selectedIndex * 3);
                    int y = getCurrentValues().optInt(selectedIndex * 3 + 1);
                    if (x < 0) {
                        x = 50;
                        y = 40;
                    } else {
                        if (allowedDirection == 0) x -= 4;
                        if (allowedDirection == 1) x += 4;
                        if (allowedDirection == 2) y -= 4;
                        if (allowedDirection == 3) y += 4;
                    }
                    studio.placePiece(selectedIndex, Math.max(6, Math.min(94, x)),
                            Math.max(6, Math.min(80, y)));
                });
            }
        }
        if (studio.canInteract()) {
            names.add(getContext().getString(R.string.zz_creation_snapshot));
            actions.add(studio::snapshot);
        }
        // The compare and restore items exist only when the callback holds a snapshot; restore
        // also needs interaction.
        if (studio.getSnapshotValues() != null) {
            names.add(getContext().getString(editing ? R.string.zz_creation_return_edit : R.string.zz_creation_compare));
            actions.add(() -> {
                editing = !editing;
                refresh();
            });
            if (studio.canInteract()) {
                names.add(getContext().getString(R.string.zz_studio_restore));
                actions.add(() -> {
                    editing = false;
                    studio.restoreValues();
                });
            }
        }
        if (backAction != null) {
            names.add(getContext().getString(R.string.zz_play_parent));
            actions.add(backAction);
        }
        names.add(getContext().getString(R.string.zz_creation_sound));
        actions.add(() -> AttachTracker.setEffectsEnabled(getContext(),
                !AttachTracker.isEffectsEnabled(getContext())));
        // The item index picks the matching action; the negative button only closes the dialog.
        toolDialog = new CustomDialog.Builder(getContext())
                .setTitle(R.string.zz_creation_tool_title)
                .setItems(names.toArray(new String[0]), (ignored, which) -> actions.get(which).run())
                .setNegativeButton(R.string.zz_xp_close, null)
                .show();
    }

    /**
     * Aims the coach at the selected piece, otherwise at the first unsatisfied piece, otherwise at
     * piece 0, and selects it. The hint flies from the piece's current pixel position to its
     * region's centre, with x pushed at least 16 units away from placed partners and then clamped
     * back into the region. With region x 20–40 and a placed right partner at 30, targetX goes 30,
     * then min(30, 14) = 14, then 20.
     */
    public final void focusCoach() {
        if (!canInteract() || pieces.isEmpty() || boardRect.isEmpty()) return;
        int target = selectedIndex;
        if (target < 0) {
            for (int index = 0; index < pieces.size(); index++) {
                if (!isPieceSatisfied(studio.getRoundConfig(), getCurrentValues(),
                        index)) {
                    target = index;
                    break;
                }
            }
        }
        if (target < 0) target = 0;
        selectedIndex = target;
        gestures.pause();
        JSONArray region = studio.getRoundConfig().optJSONArray("regions")
                .optJSONArray(target);
        // Regions are [x0, y0, x1, y1] in board units, so the target starts at the region's
        // centre.
        float targetX = (region.optInt(0) + region.optInt(2)) / 2f;
        float targetY = (region.optInt(1) + region.optInt(3)) / 2f;
        JSONArray relations = studio.getRoundConfig().optJSONArray("relations");
        for (int index = 0; index < relations.length(); index++) {
            JSONArray relation = relations.optJSONArray(index);
            int left = relation.optInt(0);
            int right = relation.optInt(1);
            if (left == target && getCurrentValues().optInt(right * 3) >= 0) {
                targetX = Math.min(targetX,
                        getCurrentValues().optInt(right * 3) - 16);
            }
            if (right == target && getCurrentValues().optInt(left * 3) >= 0) {
                targetX = Math.max(targetX,
                        getCurrentValues().optInt(left * 3) + 16);
            }
        }
        // Only x is clamped, because only x was moved by the relations; y stays at the region's
        // centre.
        targetX = Math.max(region.optInt(0), Math.min(region.optInt(2), targetX));
        // The start and end points are stored in hintRect's corners and converted to pixels with
        // the same /100 and /80 scales as getPieceX and getPieceY.
        hintRect.set(getPieceX(target), getPieceY(target),
                boardRect.left + targetX * boardRect.width() / 100f,
                boardRect.top + targetY * boardRect.height() / 80f);
        hintDrawable = createPieceDrawable(target);
        hintStart = SystemClock.uptimeMillis();
        // Feedback is cleared so the card shows the rule text again, and the prompt is spoken
        // along with the flight.
        feedbackText = "";
        updateFeedbackText();
        studio.hearPrompt();
        invalidate();
    }

    /**
     * Chooses the card text in order: the saved-snapshot label when comparing, then an explicit
     * feedback message, then the scene-alive text once the round has passed, and otherwise
     * describeViolation's rule for the current values. The badge and description are cleared
     * whenever no message is shown or the view is comparing.
     */
    public final void updateFeedbackText() {
        if (feedbackText.isEmpty() || editing) {
            taskView.setCompoundDrawablesRelative(null, null, null, null);
            taskView.setContentDescription(null);
        }
        String rule = feedbackText;
        if (editing) rule = getContext().getString(R.string.zz_creation_saved_label);
        else if (rule.isEmpty()) {
            rule = describeViolation(studio.getRoundConfig(), getCurrentValues(),
                    selectedIndex, getContext());
            if (studio.state().optBoolean("roundPassed")) {
                rule = getContext().getString(R.string.zz_creation_scene_alive);
            }
        }
        taskView.setText(rule);
    }

    /**
     * With the config's visualDiscovery233 flag, pieces come from ResourceDrawable keys numbered
     * from 12 (scene 0) or 14 (any other scene) plus the index. Otherwise a ToyDrawable cell from
     * the sea or land sheet is used.
     */
    public final Drawable createPieceDrawable(int index) {
        if (studio.getRoundConfig().optBoolean("visualDiscovery233")) {
            int baseSymbol = studio.getRoundConfig().optInt("scene") == 0 ? 12 : 14;
            return new ResourceDrawable(getContext(), "v233:discovery:"
                    + (baseSymbol + index));
        }
        return new ToyDrawable(getContext(), sceneIndex == 1, pickSymbol(index));
    }

    /**
     * In each scene, labels containing certain texts map to fixed cells of the toy sheet. Any
     * other label takes its cell from the config's symbols array at the same index.
     */
    public final int pickSymbol(int index) {
        String label = studio.getRoundConfig().optJSONArray("labels").optString(index);
        if (sceneIndex == 1 || studio.getRoundConfig().optInt("scene") == 1) {
            if (label.contains("贝")) return 5;
            if (label.contains("水草")) return 2;
        } else {
            if (label.contains("屋")) return 4;
            if (label.contains("花")) return 3;
        }
        return studio.getRoundConfig().optJSONArray("symbols").optInt(index);
    }

    // Values hold x, y and rotation for each piece in turn.
    public final JSONArray getCurrentValues() {
        // When comparing, the snapshot replaces the live values, so every position getter, check
        // and message follows the snapshot.
        return editing && studio.getSnapshotValues() != null
                ? studio.getSnapshotValues()
                : studio.state().optJSONArray("values");
    }

    public final boolean allPlaced() {
        JSONArray values = getCurrentValues();
        for (int index = 0; index < pieces.size(); index++) {
            // A missing entry counts as -1, meaning not placed; with no pieces at all the method
            // returns false.
            if (values.optInt(index * 3, -1) < 0) return false;
        }
        return !pieces.isEmpty();
    }

    /**
     * Overlay on the object layer, added before the pieces. It draws the selected piece's target
     * region, rings around every piece once the round has passed, and the glow burst.
     */
    public final class HighlightView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF rectangle = new RectF();
        public final DashPathEffect dash = new DashPathEffect(
                new float[]{dpToPx(5f), dpToPx(5f)}, 0f);

        public HighlightView(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * The region fill is faint unless showAllGoals is set; a dashed outline follows, and the
         * path effect and style are restored so the later sections draw solid.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if (selectedIndex >= 0 && canInteract()) {
                JSONArray region = studio.getRoundConfig().optJSONArray("regions")
                        .optJSONArray(selectedIndex);
                rectangle.set(
                        boardRect.left + region.optInt(0) * boardRect.width() / 100f,
                        boardRect.top + region.optInt(1) * boardRect.height() / 80f,
                        boardRect.left + region.optInt(2) * boardRect.width() / 100f,
                        boardRect.top + region.optInt(3) * boardRect.height() / 80f);
                paint.setColor(getContext().getColor(R.color.zz_game_calm_heading));
                paint.setAlpha(showAllGoals ? 45 : 18);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rectangle, dpToPx(18f), dpToPx(18f), paint);
                paint.setAlpha(220);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(2f));
                paint.setPathEffect(dash);
                canvas.drawRoundRect(rectangle, dpToPx(18f), dpToPx(18f), paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
            // After a pass, outside compare mode, each piece gets a ring of radius 0.38 ×
            // pieceSize around its stored position.
            if (studio.state().optBoolean("roundPassed") && !editing) {
                paint.setColor(getContext().getColor(R.color.zz_creation_glow));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(3f));
                paint.setAlpha(190);
                for (CreationPieceView piece : pieces) {
                    float x = getPieceX(piece.index);
                    float y = getPieceY(piece.index);
                    canvas.drawOval(x - pieceSize * 0.38f, y - pieceSize * 0.38f,
                            x + pieceSize * 0.38f, y + pieceSize * 0.38f, paint);
                }
                paint.setStyle(Paint.Style.FILL);
            }
            // A 650 ms burst of nine dots that spread from 15 dp to 57 dp around the touch point,
            // fading and shrinking. The view redraws itself every frame until progress reaches 1,
            // then clears glowStart. At 325 ms the dots sit 36 dp out with alpha 127.
            if (glowStart > 0) {
                float progress = (SystemClock.uptimeMillis() - glowStart) / 650f;
                if (progress >= 1f) {
                    glowStart = 0;
                    return;
                }
                paint.setColor(getContext().getColor(R.color.zz_creation_glow));
                paint.setAlpha((int) (255 * (1f - progress)));
                for (int index = 0; index < 9; index++) {
                    double angle = Math.PI * 2 * index / 9;
                    float radius = dpToPx(15f) + dpToPx(42f) * progress;
                    canvas.drawCircle(touchX + (float) Math.cos(angle) * radius,
                            touchY + (float) Math.sin(angle) * radius,
                            1f + dpToPx(3f) * (1f - progress), paint);
                }
                postInvalidateOnAnimation();
            }
            // Alpha is restored so the next frame's first fill does not inherit the fade.
            paint.setAlpha(255);
        }
    }

    /**
     * Skipped when LetteredActionArt sizes the text itself. Font scale is capped at 1.3, and the
     * size is set only when it differs, because setting it requests another layout from inside
     * onLayout.
     */
    public final void fitTextSize(TextView text, float maxPx, float fallbackSp) {
        if (LetteredActionArt.setArtBounds(text, text.getWidth(), text.getHeight())) return;
        // Sp is treated as dp times the capped font scale: 20 at density 2 and font scale 1.5
        // gives 40 × 1.3 = 52 px before the maxPx clamp.
        float size = dpToPx(fallbackSp) * Math.min(1.3f,
                getResources().getConfiguration().fontScale);
        size = Math.min(size, maxPx);
        if (Math.abs(text.getTextSize() - size) > 0.01f)
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public final float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Centres of count equal slots across the middle 84% of the width, starting at 8%. With 4
     * pieces and width 1000, slot 1 is at 1000 × (0.08 + 1.5 × 0.21) = 395 px.
     */
    public final float getSlotX(int index) {
        return getWidth() * (0.08f + (index + 0.5f) * 0.84f / pieces.size());
    }

    /**
     * A negative stored x puts the piece in its palette slot; otherwise x is a percentage of the
     * board's width.
     */
    public final float getPieceX(int index) {
        int x = getCurrentValues().optInt(index * 3);
        return x < 0
                ? getSlotX(index)
                : boardRect.left + x * boardRect.width() / 100f;
    }

    /**
     * A negative stored y puts the piece on the palette row; otherwise y is out of 80 board units
     * of height.
     */
    public final float getPieceY(int index) {
        int y = getCurrentValues().optInt(index * 3 + 1);
        return y < 0
                ? boardBottom
                : boardRect.top + y * boardRect.height() / 80f;
    }

    /**
     * Turns a pixel drop point into board units and asks the callback to place the piece. A drop
     * in the band from 72.5% to 86% of the height (around the palette row) returns the piece;
     * another point outside boardRect only shows a hint. Coordinates are clamped to 6–94 and 6–80,
     * then snapped to region edges within about 10 dp. At density 2.625 with an 840 px board, 10
     * dp is 26.25 px, which is 3 units, so x 23 with a region starting at 20 snaps to 20.
     */
    public final void dropAt(int index, float x, float y) {
        if (!canInteract()) return;
        if (y > getHeight() * 0.725f && y < getHeight() * 0.86f) {
            studio.placePiece(index, -1, -1);
            return;
        }
        if (!boardRect.contains(x, y)) {
            feedbackText = getContext().getString(R.string.zz_creation_drop_in_scene);
            refresh();
            return;
        }
        int normalizedX = Math.max(6, Math.min(94,
                Math.round((x - boardRect.left) * 100f / boardRect.width())));
        int normalizedY = Math.max(6, Math.min(80,
                Math.round((y - boardRect.top) * 80f / boardRect.height())));
        JSONArray region = studio.getRoundConfig().optJSONArray("regions").optJSONArray(index);
        normalizedX = snapCoordinate(normalizedX, region.optInt(0), region.optInt(2),
                Math.max(1, Math.round(dpToPx(10f) * 100f / boardRect.width())));
        normalizedY = snapCoordinate(normalizedY, region.optInt(1), region.optInt(3),
                Math.max(1, Math.round(dpToPx(10f) * 80f / boardRect.height())));
        // The values array is compared as text before and after, so selection, sound, glow and the
        // pop animation happen only when the callback actually changed something.
        String before = String.valueOf(studio.state().optJSONArray("values"));
        studio.placePiece(index, normalizedX, normalizedY);
        if (!before.equals(String.valueOf(studio.state().optJSONArray("values")))) {
            // A satisfied piece is deselected; an unsatisfied one stays selected so its region
            // stays highlighted.
            selectedIndex = isPieceSatisfied(studio.getRoundConfig(), getCurrentValues(),
                    index) ? -1 : index;
            updateFeedbackText();
            AttachTracker.play(getContext(), 1);
            if (isPieceSatisfied(studio.getRoundConfig(), getCurrentValues(),
                    index)) {
                startGlow(x, y);
            }
            CreationPieceView piece = pieces.get(index);
            if (PanelHelper.areAnimationsEnabled()) {
                piece.setScaleX(1.1f);
                piece.setScaleY(1.1f);
                piece.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
            }
        }
        // Submits automatically when the stored position equals the requested one, the round has
        // not passed, and DiscoveryView.isSolved accepts the whole arrangement.
        JSONArray values = studio.state().optJSONArray("values");
        if (values.optInt(index * 3) == normalizedX
                && values.optInt(index * 3 + 1) == normalizedY
                && !studio.state().optBoolean("roundPassed")
                && DiscoveryView.isSolved(studio.getRoundConfig(), values)) {
            studio.submit();
        }
    }

    /**
     * Interaction also stops while comparing and once the round has passed, not only when the
     * callback forbids it.
     */
    public final boolean canInteract() {
        return studio.canInteract() && !editing && !studio.state().optBoolean("roundPassed");
    }

    /**
     * With animations off, glowStart stays 0, so the highlight skips the burst.
     */
    public final void startGlow(float x, float y) {
        touchX = x;
        touchY = y;
        glowStart = PanelHelper.areAnimationsEnabled() ? SystemClock.uptimeMillis() : 0;
        highlightView.invalidate();
    }

    /**
     * Running animations are cancelled before the start scale and rotation are set, so an earlier
     * animation cannot override them.
     */
    public final void playPopAnimation() {
        if (!PanelHelper.areAnimationsEnabled()) return;
        toyView.animate().cancel();
        toyView.setScaleX(1.16f);
        toyView.setScaleY(1.16f);
        toyView.setRotation(-8f);
        toyView.animate().rotation(0f).scaleX(1f).scaleY(1f).setDuration(420).start();
        for (CreationPieceView pieceView : pieces) {
            pieceView.animate().cancel();
            pieceView.setScaleX(1.12f);
            pieceView.setScaleY(1.12f);
            pieceView.animate().scaleX(1f).scaleY(1f).setDuration(340).start();
        }
    }

    /**
     * Posted rather than run, so the celebration happens after the current refresh finishes; any
     * earlier post is removed so at most one is pending.
     */
    public final void scheduleCelebration() {
        if (progressRound > celebratedRound) {
            removeCallbacks(tickRunnable);
            post(tickRunnable);
        }
    }

    public final Runnable tickRunnable = this::celebrateProgress;

    /**
     * Returns without updating celebratedRound unless the view is attached, focused and shown.
     * Otherwise it marks the count as celebrated, plays cue 3 on completion or 2 otherwise, pops
     * the toy and pieces, and bursts near the scene's middle.
     */
    public final void celebrateProgress() {
        if (!isAttachedToWindow() || !hasWindowFocus() || !isShown()
                || progressRound <= celebratedRound) return;
        celebratedRound = progressRound;
        AttachTracker.play(getContext(), studio.state().optBoolean("completed") ? 3 : 2);
        playPopAnimation();
        startGlow(getWidth() / 2f, getHeight() * 0.43f);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Drops every transient effect: the hint, the pending celebration (marked as done so it cannot
     * fire later), drags, the toy animation, the glow, the open dialog and, through
     * AttachTracker.stopAll, sounds.
     */
    public void resetState() {
        hintStart = 0;
        removeCallbacks(tickRunnable);
        celebratedRound = progressRound;
        dragger.cancelTap();
        overlay.cancelPress();
        gestures.reset();
        toyView.animate().cancel();
        toyView.setScaleX(1f);
        toyView.setScaleY(1f);
        toyView.setRotation(0f);
        for (CreationPieceView pieceView : pieces) pieceView.resetDrag();
        for (CreationPieceView pieceView : palettePieces) pieceView.resetDrag();
        glowStart = 0;
        if (toolDialog != null) {
            toolDialog.dismiss();
            toolDialog = null;
        }
        AttachTracker.stopAll();
        highlightView.invalidate();
    }

    /**
     * Losing focus cancels much the same effects as resetState but keeps the dialog open and only
     * pauses the coach hint; gaining focus changes nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) return;
        hintStart = 0;
        toyView.animate().cancel();
        toyView.setScaleX(1f);
        toyView.setScaleY(1f);
        toyView.setRotation(0f);
        removeCallbacks(tickRunnable);
        celebratedRound = progressRound;
        doubleTap.reset();
        overlay.cancelPress();
        gestures.pause();
        for (CreationPieceView pieceView : pieces) pieceView.resetDrag();
        for (CreationPieceView pieceView : palettePieces) pieceView.resetDrag();
        glowStart = 0;
        highlightView.invalidate();
    }

    /**
     * The overlays are drawn after the children so the glow, coach hint and hint flight appear
     * above every piece.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        overlay.drawGlow(canvas);
        gestures.draw(canvas);
        drawHintFlight(canvas);
    }

    /**
     * For 2400 ms, draws a line from the piece to its target with a ring at the target, and moves
     * a faded copy of the piece with a hand along the line. Movement runs from 17% to 75% of the
     * time with smoothstep easing: at 1200 ms, z = 0.569 and eased ≈ 0.60. With animations off, z
     * stays 0 and the copy waits at the start.
     */
    public final void drawHintFlight(Canvas canvas) {
        if (hintStart == 0 || hintDrawable == null) return;
        float progress = (SystemClock.uptimeMillis() - hintStart) / 2400f;
        if (progress >= 1f) {
            hintStart = 0;
            return;
        }
        float z = PanelHelper.areAnimationsEnabled()
                ? Math.max(0f, Math.min(1f, (progress - 0.17f) / 0.58f))
                : 0f;
        float eased = z * z * (3f - 2f * z);
        float x = hintRect.left + (hintRect.right - hintRect.left) * eased;
        float y = hintRect.top + (hintRect.bottom - hintRect.top) * eased;
        hintPaint.setColor(getContext().getColor(R.color.zz_game_calm_heading));
        hintPaint.setAlpha(180);
        hintPaint.setStrokeWidth(dpToPx(3f));
        canvas.drawLine(hintRect.left, hintRect.top, hintRect.right, hintRect.bottom,
                hintPaint);
        hintPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(hintRect.right, hintRect.bottom, dpToPx(18f), hintPaint);
        hintPaint.setStyle(Paint.Style.FILL);
        // The copy uses the palette size, halved here because it is used as a radius around the
        // point.
        float size = Math.min(pieceSize, getWidth() * 0.84f / pieces.size()) / 2f;
        hintDrawable.setBounds(Math.round(x - size), Math.round(y - size),
                Math.round(x + size), Math.round(y + size));
        hintDrawable.setAlpha(180);
        hintDrawable.draw(canvas);
        ViewCoachHint.drawHand(canvas, x, y, dpToPx(1f), hintPaint,
                getContext().getColor(R.color.zz_creation_ink),
                getContext().getColor(R.color.zz_creation_cream));
        // Redraws every 16 ms, or every 200 ms with animations off, until the 2400 ms are over.
        postInvalidateDelayed(PanelHelper.areAnimationsEnabled() ? 16 : 200);
    }

    public final DoubleTapTracker doubleTap = new DoubleTapTracker(this);

    /**
     * Any new press ends the hint flight. If the double-tap tracker consumes the event, neither
     * the children nor the helpers see it. Otherwise the helpers see the event before normal
     * dispatch and again afterwards, together with whether a child handled it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) hintStart = 0;
        if (doubleTap.onTouch(event)) return true;
        gestures.onTouch(event);
        overlay.onTouchEvent(event);
        boolean result = super.dispatchTouchEvent(event);
        doubleTap.onTouchUp(event, result);
        overlay.onRelease(event, result);
        gestures.onRelease(event, result);
        return result;
    }

    /**
     * True only when there is at least one round and every round is a collage with 1–5 pieces and
     * a scene of at most 1; a null entry fails.
     */
    public static boolean isCollageRoundValid(JSONObject config) {
        JSONArray rounds = config.optJSONArray("rounds");
        if (rounds == null || rounds.length() == 0) return false;
        for (int index = 0; index < rounds.length(); index++) {
            JSONObject round = rounds.optJSONObject(index);
            if (round == null || !"collage".equals(round.optString("kind"))
                    || round.optInt("count") < 1 || round.optInt("count") > 5
                    || round.optInt("scene") > 1) return false;
        }
        return true;
    }

    /**
     * The piece must lie inside its region, edges included. For each relation that involves it
     * where both partners are placed, the left piece's x must be at least 10 units below the right
     * piece's x: left 40 with right 48 fails (40 + 10 > 48), and right 50 passes.
     */
    public static boolean isPieceSatisfied(JSONObject config, JSONArray values, int index) {
        JSONArray region = config.optJSONArray("regions").optJSONArray(index);
        int x = values.optInt(index * 3);
        int y = values.optInt(index * 3 + 1);
        if (x < region.optInt(0) || x > region.optInt(2)
                || y < region.optInt(1) || y > region.optInt(3)) return false;
        JSONArray relations = config.optJSONArray("relations");
        for (int relationIndex = 0; relationIndex < relations.length(); relationIndex++) {
            JSONArray relation = relations.optJSONArray(relationIndex);
            int left = relation.optInt(0);
            int right = relation.optInt(1);
            if ((left == index || right == index)
                    && values.optInt(left * 3) >= 0
                    && values.optInt(right * 3) >= 0
                    && values.optInt(left * 3) + 10 > values.optInt(right * 3)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Start is checked first, so when both edges are within tolerance the start wins: value 22
     * with edges 20 and 24 and tolerance 3 gives 20.
     */
    public static int snapCoordinate(int value, int start, int end, int tolerance) {
        if (Math.abs(value - start) <= tolerance) return start;
        if (Math.abs(value - end) <= tolerance) return end;
        return value;
    }

    /**
     * Picks the piece to talk about: the selected one, otherwise the first piece whose stored x or
     * y lies outside its region. If that piece is on the board and outside its region, the message
     * names the target. Otherwise the first relation that mentions it supplies a left/right
     * message; with no piece picked, the first relation whose order is broken does. With none of
     * these, it returns a general inspect text or a hint for where the region lies.
     */
    public static String describeViolation(JSONObject config, JSONArray values,
            int selectedIndex, Context context) {
        JSONArray labels = config.optJSONArray("labels");
        JSONArray regions = config.optJSONArray("regions");
        JSONArray relations = config.optJSONArray("relations");
        int violating = selectedIndex;
        if (violating < 0) {
            for (int index = 0; index < config.optInt("count"); index++) {
                JSONArray region = regions.optJSONArray(index);
                int x = values.optInt(index * 3);
                int y = values.optInt(index * 3 + 1);
                if (x < region.optInt(0) || x > region.optInt(2)
                        || y < region.optInt(1) || y > region.optInt(3)) {
                    violating = index;
                    break;
                }
            }
        }
        if (violating >= 0 && values.optInt(violating * 3) >= 0) {
            JSONArray region = regions.optJSONArray(violating);
            int x = values.optInt(violating * 3);
            int y = values.optInt(violating * 3 + 1);
            if (x < region.optInt(0) || x > region.optInt(2)
                    || y < region.optInt(1) || y > region.optInt(3)) {
                return context.getString(R.string.zz_creation_in_target,
                        labels.optString(violating));
            }
        }
        for (int index = 0; index < relations.length(); index++) {
            JSONArray relation = relations.optJSONArray(index);
            int left = relation.optInt(0);
            int right = relation.optInt(1);
            if (violating == left || violating == right
                    || (violating < 0 && values.optInt(left * 3) + 10
                    > values.optInt(right * 3))) {
                // When the piece is the right partner, the message is phrased from the right
                // piece's side; otherwise from the left piece's side.
                return violating == right
                        ? context.getString(R.string.zz_creation_right,
                        labels.optString(right), labels.optString(left))
                        : context.getString(R.string.zz_creation_left,
                        labels.optString(left), labels.optString(right));
            }
        }
        if (violating < 0) return context.getString(R.string.zz_creation_inspect);
        JSONArray region = regions.optJSONArray(violating);
        int lowerCeiling = config.optInt("split");
        // Compares the region with the config's split row: split 40 with region y 10–30 gives the
        // upper text, 40–70 the lower text, and 20–60 the in-scene text.
        return context.getString(region.optInt(3) < lowerCeiling
                ? R.string.zz_creation_upper
                : region.optInt(1) >= lowerCeiling
                ? R.string.zz_creation_lower
                : R.string.zz_creation_in_scene, labels.optString(violating));
    }

    /**
     * Draws one fixed rectangle of the controls sprite sheet, stretched to the drawable's bounds;
     * spriteIndex selects one of the four source rectangles.
     */
    public static final class ControlsDrawable extends Drawable {
        public static final Rect[] sourceRects = {
                new Rect(15, 55, 825, 475),
                new Rect(860, 148, 1477, 403),
                new Rect(48, 552, 925, 947),
                new Rect(969, 502, 1400, 924)
        };
        public final Bitmap bitmap;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Rect sourceRect;

        public ControlsDrawable(Context context, int spriteIndex) {
            bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_creation_controls_v30);
            sourceRect = sourceRects[spriteIndex];
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(bitmap, sourceRect, getBounds(), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Always reported as translucent, since the sprite has transparent areas and its alpha
            // can be changed.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws one cell of a toy sheet that is split into 3 columns and 2 rows. The symbol picks the
     * cell row by row, so symbol 4 is column 1, row 1.
     */
    public static final class ToyDrawable extends Drawable {
        public final Bitmap sheet;
        public final Rect cell;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ToyDrawable(Context context, boolean sea, int symbol) {
            sheet = TileDrawable.loadBitmap(context, sea
                    ? R.drawable.zz_creation_sea_toys_v30
                    : R.drawable.zz_creation_toys_v31);
            // Integer division means that when the sheet size is not a multiple of the grid, the
            // leftover pixels at the right and bottom are never drawn.
            int cellWidth = sheet.getWidth() / 3;
            int cellHeight = sheet.getHeight() / 2;
            cell = new Rect((symbol % 3) * cellWidth, (symbol / 3) * cellHeight,
                    (symbol % 3 + 1) * cellWidth, (symbol / 3 + 1) * cellHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(sheet, cell, getBounds(), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * One draggable piece bound to a config index. Its own touch handling moves it by translation
     * during a drag and passes the drop point to dropAt, while a plain tap selects it.
     */
    public final class CreationPieceView extends AppCompatImageView {
        public final int index;
        public float downX;
        public float downY;
        public float offsetX;
        public float offsetY;
        public boolean released;
        public boolean selected;
        public boolean moved;

        public CreationPieceView(int index) {
            super(CreationStudioView.this.getContext());
            this.index = index;
            setTag("creation-piece:" + index);
            ViewCoachHint.setGesture(this, "drag");
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            setFocusable(true);
            setClickable(true);
            setSoundEffectsEnabled(false);
            // A tap selects the piece, clears feedback so the rule for the selection shows, and
            // refreshes the piece descriptions; a long press selects it and opens the tool menu.
            setOnClickListener(view -> {
                if (!canInteract()) return;
                selectedIndex = index;
                feedbackText = "";
                updateFeedbackText();
                highlightView.invalidate();
                refresh();
            });
            setOnLongClickListener(view -> {
                if (!canInteract()) return false;
                selectedIndex = index;
                showToolMenu();
                return true;
            });
            // Offers rotation to accessibility services as the scroll-up action with a rotate
            // label, since rotation has no direct gesture here.
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            android.R.id.accessibilityActionScrollUp,
                            getContext().getString(R.string.zz_studio_rotate)));
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    if (action == android.R.id.accessibilityActionScrollUp && canInteract()) {
                        studio.rotatePiece(index);
                        return true;
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        }

        /**
         * Clears the drag flags and translation. Setting released makes any later move or up of
         * the same gesture be ignored, and requestLayout lets layoutPieces place the piece again
         * now that it is not selected.
         */
        public void resetDrag() {
            selected = false;
            moved = false;
            released = true;
            animate().cancel();
            setScaleX(1f);
            setScaleY(1f);
            setTranslationX(0f);
            setTranslationY(0f);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            requestLayout();
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Positions are taken from raw screen coordinates relative to the layer, so they stay
         * correct while the piece's own translation changes during the drag.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!canInteract()) {
                resetDrag();
                return false;
            }
            int[] location = new int[2];
            layer.getLocationOnScreen(location);
            float rawX = event.getRawX() - location[0];
            float rawY = event.getRawY() - location[1];
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    released = false;
                    selected = true;
                    moved = false;
                    selectedIndex = index;
                    feedbackText = "";
                    downX = rawX;
                    downY = rawY;
                    // Distance from the touch to the piece's centre, kept so the piece does not
                    // jump its centre under the finger.
                    offsetX = rawX - (getLeft() + getWidth() / 2f);
                    offsetY = rawY - (getTop() + getHeight() / 2f);
                    // Brings the dragged piece above the other pieces and stops scrolling
                    // ancestors from taking the gesture.
                    bringToFront();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (PanelHelper.areAnimationsEnabled()) animate().scaleX(1.12f).scaleY(1.12f).setDuration(100).start();
                    updateFeedbackText();
                    highlightView.invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (released || !selected) return true;
                    // Dragging starts only once the finger passes the touch slop; after that,
                    // moved stays true for the rest of the gesture.
                    if (Math.hypot(rawX - downX, rawY - downY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        moved = true;
                    }
                    if (moved) {
                        // The translation is the wanted centre minus the centre from layout.
                        setTranslationX(rawX - offsetX - getLeft() - getWidth() / 2f);
                        setTranslationY(rawY - offsetY - getTop() - getHeight() / 2f);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (released || !selected) return true;
                    // moved and inside are read before resetDrag changes the state. A drag drops
                    // at the piece's centre (touch point minus offset); a tap that ends over the
                    // piece counts as a click.
                    boolean shouldDrop = moved;
                    boolean inside = event.getX() >= 0 && event.getX() < getWidth()
                            && event.getY() >= 0 && event.getY() < getHeight();
                    resetDrag();
                    if (shouldDrop) {
                        dropAt(index, rawX - offsetX, rawY - offsetY);
                    } else if (inside) {
                        performClick();
                    }
                    refresh();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    resetDrag();
                    refresh();
                    return true;
                // A second finger ends the drag without a drop, and released makes the rest of the
                // gesture be ignored.
                case MotionEvent.ACTION_POINTER_DOWN:
                    resetDrag();
                    return true;
                default:
                    return true;
            }
        }
    }
}
