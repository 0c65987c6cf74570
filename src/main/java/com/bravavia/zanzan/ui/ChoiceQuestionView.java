/*
 * Shows a multiple-choice question taken from a JSON object. The layout has an answer target at
 * the top, then a prompt, a grid of choice cards and a caption, and the picked choice's original
 * index is stored as "answer" in a second JSON object. Taps and drops reach either chooseIndex in
 * demo mode, which only keeps a pending choice, or applyChoice otherwise, which writes the answer
 * and runs the change callback. Both then call refreshViews, which rebuilds text, images and
 * accessibility labels from getCurrentChoice. onMeasure computes sizes and grid fields that
 * onLayout reads, and reserves room for the tallest text each label can show. A touch-round
 * counter and the isReady gate tie drags to the current attachment and focus state, and an
 * animator drives a picture that dispatchDraw flies into the target.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChoiceQuestionView extends ViewGroup {
    /**
     * Question definition: supplies "choices", "id" and "pictureSlots242", and in demo mode the
     * "answer" shown when no pending choice exists.
     */
    private final JSONObject demoData;
    /**
     * Receives the learner's answer under "answer" as an original choice index; it is written only
     * outside demo mode, by applyChoice and clearChoice.
     */
    private final JSONObject userData;
    private final boolean isDemo;
    private final Runnable onChange;
    private final BooleanSupplier canInteract;
    /**
     * True when the question uses picture choices; this hides the prompt and the card text, and
     * sizes the answer target differently.
     */
    private final boolean usesPictures;
    /**
     * True for picture questions or when every choice is a known icon; this enables the grid of up
     * to three columns, the choice images and the answer picture.
     */
    private final boolean multiColumn;
    private final FrameLayout answerFrame;
    private final View answerHighlight;
    private final ImageView answerImage;
    private final TextView promptText;
    private final TextView captionText;
    private final ConfettiView confettiView;
    /**
     * Holds the views in shuffled display order, while each view's index field keeps its position
     * in the JSON array, so list position and choice index differ.
     */
    private final ArrayList<ChoiceView> choiceViews = new ArrayList<>();
    /**
     * Bounds of the flying picture at progress 0 and 1, in this view's coordinates, set by
     * animateArrival and read by dispatchDraw.
     */
    private final RectF startRect = new RectF();
    private final RectF endRect = new RectF();
    /**
     * The fields from viewWidth to childHeight are computed in onMeasure and reused by onLayout,
     * so onLayout is only valid after a measure pass.
     */
    private int viewWidth;
    private int answerHeight;
    private int choiceHeight;
    private int minHeight;
    private int childTop;
    private int childHeight;
    private Drawable flyingDrawable;
    /**
     * Runs from 0 to 1 while the arrival animation plays and is read only when flyingDrawable is
     * non-null.
     */
    private float arrivalProgress;
    private ValueAnimator arrivalAnimator;
    /**
     * Touch round counter: cancelTouch increments it, and drag payloads carry the value from when
     * the drag began, so the answer target refuses drags from an earlier round.
     */
    private int touchCancelCount;
    /**
     * Demo-mode selection; -1 means none, and in that case getCurrentChoice falls back to
     * demoData's "answer".
     */
    private int pendingChoice = -1;
    /**
     * Original indices 0..n-1 in display order, shuffled once in the constructor.
     */
    private final ArrayList<Integer> shuffledOrder = new ArrayList<>();
    /**
     * Uptime in milliseconds of the last announcement, used to throttle announceChoice to one per
     * 250 ms.
     */
    private long lastFeedbackTime;

    public ChoiceQuestionView(Context context, JSONObject demoData, JSONObject userData, boolean isDemo,
                       Runnable onChange, BooleanSupplier canInteract) {
        super(context);
        this.demoData = demoData;
        this.userData = userData;
        this.isDemo = isDemo;
        this.onChange = onChange;
        this.canInteract = canInteract;
        setTag("guided-choices");
        setClipChildren(false);
        // usesPictures must be known before the choice loop, because multiColumn combines it with
        // the icon check.
        usesPictures = PictureChoiceDrawable.hasMatchingChoices(demoData);
        JSONArray choices = demoData.optJSONArray("choices");
        // icons starts true only when at least one choice exists; the loop then clears it if any
        // label is not a known icon.
        boolean icons = choices != null && choices.length() > 0;
        for (int index = 0; choices != null && index < choices.length(); index++) {
            icons &= ChoiceDrawables.isKnownIcon(choices.optString(index));
            shuffledOrder.add(index);
        }
        multiColumn = usesPictures || icons;
        // Stable order per question id
        Collections.shuffle(shuffledOrder, new Random(demoData.optString("id").hashCode()));

        answerFrame = new FrameLayout(context);
        answerFrame.setTag("guided-answer-target");
        answerFrame.setContentDescription(context.getString(R.string.zz_guided_drop));
        answerFrame.setFocusable(true);
        addView(answerFrame);
        // In demo mode a tap on the target only re-announces the current choice through
        // chooseIndex; otherwise it takes the answer back through clearChoice.
        answerFrame.setOnClickListener(view -> {
            if (isDemo) {
                chooseIndex(getCurrentChoice());
            } else {
                clearChoice();
            }
        });
        answerHighlight = new View(context);
        answerHighlight.setBackground(new DashedCircleDrawable(context));
        answerFrame.addView(answerHighlight, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        answerImage = new ImageView(context);
        answerImage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        answerFrame.addView(answerImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Confetti is used only in demo mode for non-picture questions, and only when paletteFor
        // returns colours; it then fills the target and replaces the dashed highlight.
        int[] confettiColors = isDemo && !usesPictures
                ? ConfettiView.paletteFor(demoData.optString("id")) : null;
        confettiView = confettiColors != null ? new ConfettiView(context, confettiColors) : null;
        if (confettiView != null) {
            answerFrame.addView(confettiView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            answerHighlight.setVisibility(GONE);
        }

        promptText = createLabel();
        promptText.setGravity(Gravity.CENTER);
        promptText.setBackgroundResource(R.drawable.zz_game_calm_card);
        promptText.setIncludeFontPadding(true);
        int textHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.zz_game_text_horizontal);
        int textVerticalPadding = getResources().getDimensionPixelSize(R.dimen.zz_game_text_vertical);
        promptText.setPadding(textHorizontalPadding, textVerticalPadding,
                textHorizontalPadding, textVerticalPadding);
        // A polite live region makes screen readers speak the prompt when refreshViews changes its
        // text.
        promptText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(promptText);
        if (usesPictures) {
            promptText.setVisibility(GONE);
        }

        captionText = createLabel();
        captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_guided_caption));
        captionText.setText(isDemo ? R.string.zz_guided_demonstration : R.string.zz_guided_tap_drag);
        captionText.setBackground(new FeedbackVisuals.PaperDrawable(captionText, false));
        captionText.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        captionText.setGravity(Gravity.CENTER);
        addView(captionText);

        // Handles drags over the answer target: hover enlarges the frame and activates the
        // highlight, and a drop selects the dragged choice.
        answerFrame.setOnDragListener((target, event) -> {
            // ACTION_DRAG_ENDED resets the scale and highlight before the payload check, so the
            // frame never stays enlarged, even after a drag this listener later rejects.
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                answerFrame.setScaleX(1f);
                answerFrame.setScaleY(1f);
                answerHighlight.setActivated(false);
            }
            Object state = event.getLocalState();
            // Only accept drags started by this view in the current touch round
            if (!(state instanceof DragController.DragPayload)
                    || ((DragController.DragPayload) state).view != this
                    || ((DragController.DragPayload) state).slot != touchCancelCount
                    || !((DragController.DragPayload) state).mode.equals("guided-choice")
                    || !isReady()) {
                // Returning false for a foreign or stale drag means this listener gets no further
                // events for that drag.
                return false;
            }
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    answerHighlight.setActivated(true);
                    // The 1.04 hover scale is skipped when animations are disabled, leaving only
                    // the activated highlight as feedback.
                    if (PanelHelper.areAnimationsEnabled()) {
                        answerFrame.setScaleX(1.04f);
                        answerFrame.setScaleY(1.04f);
                    }
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    answerHighlight.setActivated(false);
                    answerFrame.setScaleX(1f);
                    answerFrame.setScaleY(1f);
                    return true;
                case DragEvent.ACTION_DROP:
                    answerHighlight.setActivated(false);
                    answerFrame.setScaleX(1f);
                    answerFrame.setScaleY(1f);
                    if (isDemo) {
                        // Demo mode keeps the dropped choice as pending only; otherwise
                        // applyChoice animates without the flight, because flight is false here.
                        chooseIndex(((DragController.DragPayload) state).data);
                    } else {
                        applyChoice(((DragController.DragPayload) state).data, true, false);
                    }
                    return true;
                default:
                    return true;
            }
        });

        // When "choices" is missing, shuffledOrder is empty, so this loop never dereferences the
        // null array.
        for (int index : shuffledOrder) {
            ChoiceView choiceView = new ChoiceView(context, index, choices.optString(index));
            choiceViews.add(choiceView);
            addView(choiceView);
        }
        // Fills prompt, caption and card labels from any answer already stored before the first
        // layout.
        refreshViews();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling the touch bumps the round so in-flight drags are refused, and cancelling the
        // arrival drops the flying picture before the view leaves the window.
        cancelTouch();
        cancelArrival();
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalGap = getResources().getDimensionPixelSize(R.dimen.zz_child_choice_gap);
        // count is at least 1 so that columns, and the row division later on, never divide by zero
        // with an empty choice list.
        int count = Math.max(1, choiceViews.size());
        // Grid of min(3, count) columns for pictures or icons, unless a font scale above 1.5
        // forces one column for icons; e.g. 5 icon choices give 3 columns and rows = (5 + 2) / 3 =
        // 2.
        int columns = multiColumn
                && (usesPictures || getResources().getConfiguration().fontScale <= 1.5f)
                ? Math.min(3, count) : 1;
        // Width left after the gaps, split evenly; e.g. 1000 px wide with a 20 px gap and 3
        // columns gives (1000 - 40) / 3 = 320 px per card.
        int choiceWidth = (viewWidth - horizontalGap * (columns - 1)) / columns;
        choiceHeight = 0;
        for (ChoiceView choiceView : choiceViews) {
            // Picture cards hide their text, so choiceHeight stays 0 for them.
            if (usesPictures) continue;
            choiceView.text.measure(
                    MeasureSpec.makeMeasureSpec(choiceWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Each card is measured both as its plain label and as its selected text, and the
            // taller one counts, so selecting a card never changes the row height.
            int selectedHeight = measureTextHeight(choiceView.text,
                    getContext().getString(R.string.zz_choice_selected_neutral,
                            describeChoice(choiceView.index, choiceView.label)), choiceWidth);
            choiceHeight = Math.max(choiceHeight, Math.max(choiceView.text.getMeasuredHeight(),
                    selectedHeight));
        }
        // For picture questions the hidden prompt is measured as 0 by 0, so it adds no height to
        // the layout.
        promptText.measure(MeasureSpec.makeMeasureSpec(usesPictures ? 0 : viewWidth,
                usesPictures ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
                usesPictures ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
        captionText.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (!usesPictures) {
            // Reserve room for the longest prompt so the layout does not jump on selection
            int promptHeight = measureTextHeight(promptText,
                    getContext().getString(R.string.zz_guided_choose), viewWidth);
            for (ChoiceView choiceView : choiceViews) {
                promptHeight = Math.max(promptHeight, measureTextHeight(promptText,
                        getContext().getString(R.string.zz_guided_selected,
                                describeChoice(choiceView.index, choiceView.label)), viewWidth));
            }
            promptText.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(promptHeight, MeasureSpec.EXACTLY));
        }
        int captionHeight = captionText.getMeasuredHeight();
        // The caption is likewise fixed at the tallest of the four captions refreshViews can show.
        int[] captions = {R.string.zz_guided_demonstration, R.string.zz_guided_tap_drag,
                R.string.zz_choice_selected_hint, R.string.zz_choice_text_hint};
        for (int caption : captions) {
            captionHeight = Math.max(captionHeight, measureTextHeight(captionText,
                    getContext().getString(caption), viewWidth));
        }
        captionText.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(captionHeight, MeasureSpec.EXACTLY));
        int rows = (count + columns - 1) / columns;
        // Cards are at most 185dp tall and no taller than 4/3 of their width; e.g. at density 3 a
        // 300 px card gives min(555, 400) = 400 px.
        int pictureHeight = multiColumn ? Math.min(dpToPx(185), choiceWidth * 4 / 3) : 0;
        // The multi-column target is half the width, clamped to 120..260dp; in single-column mode
        // it is 0, so the target takes no space.
        answerHeight = multiColumn ? Math.max(dpToPx(120), Math.min(dpToPx(260), viewWidth / 2)) : 0;
        if (usesPictures) {
            answerHeight = dpToPx(104);
            // Picture questions use a fixed 104dp target; when "pictureSlots242" is above 1, each
            // picture card is 228dp tall.
            pictureHeight = demoData.optInt("pictureSlots242", 1) > 1 ? dpToPx(228)
                    : Math.min(dpToPx(185), choiceWidth * 4 / 3);
        }
        // chrome covers prompt, caption and 32dp of margins, and fixedHeight adds the text rows
        // and gaps, which is the height that cannot shrink.
        int chrome = promptText.getMeasuredHeight() + captionText.getMeasuredHeight() + dpToPx(32);
        int fixedHeight = chrome + (choiceHeight + horizontalGap) * rows;
        // Applies only with a minimum height from setMinHeight; the target and pictures share
        // whatever is left after fixedHeight.
        if (multiColumn && minHeight > 0) {
            // Shrink the answer target and pictures to fit the requested minimum height
            int gameHeight = Math.max(0, minHeight - fixedHeight);
            int originalGameHeight = answerHeight + pictureHeight * rows;
            // Only shrinks, never grows; e.g. minHeight 1200 and fixedHeight 500 leave 700, and a
            // 400 px target plus two 300 px rows (1000 px) scale by 0.7 to 280 and 210.
            float scale = Math.min(1f, gameHeight / (float) Math.max(1, originalGameHeight));
            answerHeight = Math.max(dpToPx(64), (int) Math.floor(answerHeight * scale));
            pictureHeight = Math.max(dpToPx(80), (int) Math.floor(pictureHeight * scale));
            // The 64dp and 80dp floors can push the total past gameHeight; the excess is then
            // taken from the target, down to its 64dp floor, and the pictures keep their height.
            int overflow = answerHeight + pictureHeight * rows - gameHeight;
            if (overflow > 0) {
                answerHeight -= Math.min(overflow, Math.max(0, answerHeight - dpToPx(64)));
            }
        }
        // Multi-slot picture cards keep at least 180dp after any shrinking, even if the view then
        // grows past minHeight.
        if (usesPictures && demoData.optInt("pictureSlots242", 1) > 1) {
            pictureHeight = Math.max(dpToPx(180), pictureHeight);
        }
        // With confetti the target spans the full width; otherwise it is a square as wide as it is
        // tall in multi-column mode, and 0 wide in single-column mode.
        int frameWidth = confettiView != null ? viewWidth : (multiColumn
                ? Math.min(viewWidth, answerHeight) : 0);
        answerFrame.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(answerHeight, MeasureSpec.EXACTLY));
        // The grid starts below the target and the prompt, plus 16dp.
        childTop = answerHeight + promptText.getMeasuredHeight() + dpToPx(16);
        childHeight = choiceHeight + pictureHeight;
        for (ChoiceView choiceView : choiceViews) {
            choiceView.measure(MeasureSpec.makeMeasureSpec(choiceWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        // The total adds the grid rows with their gaps, the caption and a 16dp bottom margin, and
        // the result is then raised to getMinimumHeight.
        int measuredHeight = childTop + rows * (childHeight + horizontalGap)
                + captionText.getMeasuredHeight() + dpToPx(16);
        int height = Math.max(measuredHeight, getMinimumHeight());
        // Extra height from the minimum pushes the whole grid down in multi-column mode, and in
        // single-column mode only half of it is added, which centres the list.
        childTop += (height - measuredHeight) / (multiColumn ? 1 : 2);
        setMeasuredDimension(viewWidth, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Lays out the answer target centred at the top, with the prompt directly below it.
        answerFrame.layout((viewWidth - answerFrame.getMeasuredWidth()) / 2, 0,
                (viewWidth + answerFrame.getMeasuredWidth()) / 2, answerFrame.getMeasuredHeight());
        int promptTop = answerFrame.getMeasuredHeight();
        promptText.layout((viewWidth - promptText.getMeasuredWidth()) / 2, promptTop,
                (viewWidth + promptText.getMeasuredWidth()) / 2,
                promptTop + promptText.getMeasuredHeight());
        int gap = getResources().getDimensionPixelSize(R.dimen.zz_child_choice_gap);
        int choiceWidth = choiceViews.isEmpty() ? viewWidth : choiceViews.get(0).getMeasuredWidth();
        // The column count is derived again from the measured card width; e.g. (1000 + 20) / (320
        // + 20) = 3, which matches onMeasure for evenly split widths.
        int columns = Math.max(1, (viewWidth + gap) / (choiceWidth + gap));
        for (int index = 0; index < choiceViews.size(); index++) {
            // Cards fill the grid row by row in choiceViews order, which is the shuffled display
            // order.
            int gridLeft = (index % columns) * (choiceWidth + gap);
            int gridTop = childTop + (index / columns) * (childHeight + gap);
            choiceViews.get(index).layout(gridLeft, gridTop, gridLeft + choiceWidth,
                    gridTop + childHeight);
        }
        // The caption is pinned to the bottom of the actual height, so the extra space from the
        // minimum height lands between the grid and the caption.
        captionText.layout(0, getHeight() - captionText.getMeasuredHeight(),
                viewWidth, getHeight());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The flying picture is drawn after the children, so it passes over the cards and the
        // target.
        super.dispatchDraw(canvas);
        if (flyingDrawable == null) return;
        // Interpolate the flying picture from the choice to the answer target along an arc
        float eased = arrivalProgress;
        // sin(progress * π) is 0 at both ends and 1 at the midpoint, so the picture rises by the
        // full lift halfway and lands exactly on endRect.
        float lift = getResources().getDimension(R.dimen.zz_choice_arrival_lift)
                * (float) Math.sin(eased * Math.PI);
        // Each edge moves linearly between the two rects; e.g. at progress 0.5 the bounds sit
        // halfway and are raised by the whole lift.
        flyingDrawable.setBounds(
                Math.round(startRect.left + (endRect.left - startRect.left) * eased),
                Math.round(startRect.top + (endRect.top - startRect.top) * eased - lift),
                Math.round(startRect.right + (endRect.right - startRect.right) * eased),
                Math.round(startRect.bottom + (endRect.bottom - startRect.bottom) * eased - lift));
        flyingDrawable.draw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus ends any press, drag round and flight, and resets the hover visuals, since
        // no ACTION_DRAG_ENDED may follow.
        if (!hasWindowFocus && answerImage != null) {
            cancelTouch();
            cancelArrival();
            answerFrame.setScaleX(1f);
            answerFrame.setScaleY(1f);
            answerHighlight.setActivated(false);
        }
    }

    /**
     * Stores the height that onMeasure shares out, and relayouts only when the value changes.
     */
    public void setMinHeight(int minHeight) {
        if (this.minHeight == minHeight) return;
        this.minHeight = minHeight;
        setMinimumHeight(minHeight);
        requestLayout();
    }

    /**
     * Tap path: applyChoice with flight enabled, so the picture flies from the card into the
     * target.
     */
    private void choose(int selected, boolean animate) {
        applyChoice(selected, animate, true);
    }

    private void applyChoice(int selected, boolean animate, boolean flight) {
        // Out-of-range indices, demo mode and a view that is not ready are ignored without any
        // change.
        if (selected < 0 || selected >= choiceViews.size() || !canAnswer()) return;
        // Picking the current answer again only re-announces it; there is no write, callback or
        // animation.
        if (getCurrentChoice() == selected) {
            announceChoice(selected);
            return;
        }
        // Any running flight is stopped first so its end listener cannot reveal a stale picture
        // after the new answer is set.
        cancelArrival();
        try {
            // A JSONException is turned into an unchecked exception, so a failed write stops
            // before onChange runs.
            userData.put("answer", selected);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        onChange.run();
        // refreshViews must run before the visibility check below, because it sets answerImage's
        // picture and visibility for the new answer; with confetti the image is GONE and no
        // animation plays.
        refreshViews();
        answerImage.animate().cancel();
        answerImage.setScaleX(1f);
        answerImage.setScaleY(1f);
        // With animate false nothing is announced; with animate true the announcement happens even
        // when animations are off.
        if (animate) {
            if (PanelHelper.areAnimationsEnabled() && answerImage.getVisibility() == VISIBLE) {
                if (flight) {
                    animateArrival(selected);
                } else {
                    // The drop path pops the picture in from 85 % scale with a slight overshoot
                    // over 220 ms, in place of the flight.
                    answerImage.setScaleX(0.85f);
                    answerImage.setScaleY(0.85f);
                    answerImage.animate().scaleX(1f).scaleY(1f).setDuration(220)
                            .setInterpolator(new OvershootInterpolator(0.8f)).start();
                }
            }
            announceChoice(selected);
        }
    }

    private int getCurrentChoice() {
        // Outside demo mode this reads userData; in demo mode a pending choice wins, otherwise
        // demoData's "answer" is used, and a missing answer gives -1.
        JSONObject data = isDemo ? pendingChoice >= 0 ? null : demoData : userData;
        return data == null ? pendingChoice : data.optInt("answer", -1);
    }

    /**
     * Demo selection: nothing is written and onChange is not run. With confetti, pendingChoice is
     * not set, so the shown choice stays whatever demoData holds.
     */
    private void chooseIndex(int selected) {
        if (!isReady() || selected < 0 || selected >= choiceViews.size()) return;
        cancelArrival();
        if (confettiView == null) pendingChoice = selected;
        refreshViews();
        announceChoice(selected);
    }

    /**
     * Removes the stored answer, notifies, and refreshes to the empty state; nothing happens in
     * demo mode, when not ready, or when no answer exists.
     */
    public void clearChoice() {
        if (!canAnswer() || getCurrentChoice() < 0) return;
        cancelArrival();
        userData.remove("answer");
        onChange.run();
        refreshViews();
        AttachTracker.play(getContext(), 0);
    }

    /**
     * Gives haptic, audio and spoken feedback and pulses the chosen card; calls within 250 ms of
     * the last one do nothing, e.g. calls at 1000 ms and 1200 ms produce feedback only once.
     */
    private void announceChoice(int selected) {
        long now = SystemClock.uptimeMillis();
        if (now - lastFeedbackTime < 250) return;
        lastFeedbackTime = now;
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        AttachTracker.play(getContext(), 0);
        // The prompt and caption are spoken as one utterance, joined by a full stop character.
        announceForAccessibility(promptText.getText() + "。" + captionText.getText());
        for (ChoiceView choiceView : choiceViews) {
            // Only the card whose original index matches is pulsed, from 96 % back to full size
            // over 150 ms.
            if (choiceView.index != selected || !PanelHelper.areAnimationsEnabled()) continue;
            choiceView.animate().cancel();
            choiceView.setScaleX(0.96f);
            choiceView.setScaleY(0.96f);
            choiceView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
    }

    /**
     * Writing an answer needs both a non-demo view and the readiness conditions.
     */
    private boolean canAnswer() {
        return !isDemo && isReady();
    }

    private boolean isReady() {
        // Requires attachment, window focus, enabled state and the host's predicate, all at once;
        // drags and taps check it before acting.
        return isAttachedToWindow() && hasWindowFocus() && isEnabled() && canInteract.getAsBoolean();
    }

    private void animateArrival(int selected) {
        ChoiceView source = null;
        // The card is found by original index, because list position follows the shuffled order.
        for (ChoiceView view : choiceViews) {
            if (view.index == selected) {
                source = view;
                break;
            }
        }
        // An unlaid card or target, or a lost focus, skips the flight, and answerImage stays as
        // refreshViews left it.
        if (source == null || source.image.getWidth() == 0 || answerFrame.getWidth() == 0
                || !hasWindowFocus()) {
            return;
        }
        Rect start = new Rect(0, 0, source.image.getWidth(), source.image.getHeight());
        // Maps the card image's bounds into this view's coordinates so they match the target's
        // bounds from getLeft and getTop.
        offsetDescendantRectToMyCoords(source.image, start);
        startRect.set(start);
        endRect.set(answerFrame.getLeft(), answerFrame.getTop(),
                answerFrame.getRight(), answerFrame.getBottom());
        flyingDrawable = buildChoiceDrawable(selected, source.label);
        if (flyingDrawable == null) return;
        // The real answer picture stays hidden while the copy flies, then shows when it lands.
        answerImage.setVisibility(INVISIBLE);
        arrivalProgress = 0f;
        arrivalAnimator = ValueAnimator.ofFloat(0f, 1f);
        arrivalAnimator.setDuration(getResources().getInteger(R.integer.zz_choice_arrival_ms));
        arrivalAnimator.setInterpolator(new DecelerateInterpolator());
        // Each frame stores the eased value and redraws, so dispatchDraw places the picture.
        arrivalAnimator.addUpdateListener(animation -> {
            arrivalProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        arrivalAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                arrivalAnimator = null;
                flyingDrawable = null;
                answerImage.setVisibility(VISIBLE);
                invalidate();
            }
        });
        arrivalAnimator.start();
    }

    /**
     * Stops a flight and the pop-in scale, and redraws so a half-drawn flying picture disappears.
     */
    private void cancelArrival() {
        if (arrivalAnimator != null) {
            arrivalAnimator.cancel();
            arrivalAnimator = null;
        }
        flyingDrawable = null;
        answerImage.animate().cancel();
        answerImage.setScaleX(1f);
        answerImage.setScaleY(1f);
        invalidate();
    }

    private void refreshViews() {
        int selected = getCurrentChoice();
        JSONArray choices = demoData.optJSONArray("choices");
        // valid is false for no answer and for an index outside "choices"; the target then shows
        // no picture and the prompt asks for a choice.
        boolean valid = selected >= 0 && choices != null && selected < choices.length();
        String selectedLabel = valid ? choices.optString(selected) : "";
        Drawable answerDrawable = valid ? buildChoiceDrawable(selected, selectedLabel) : null;
        answerImage.setImageDrawable(answerDrawable);
        // The picture shows only for a valid answer with a drawable in multi-column mode; with
        // confetti it is hidden.
        answerImage.setVisibility(valid && answerDrawable != null && multiColumn
                ? VISIBLE : INVISIBLE);
        if (confettiView != null) {
            answerImage.setVisibility(GONE);
        }
        promptText.setText(valid
                ? getContext().getString(R.string.zz_guided_selected,
                describeChoice(selected, selectedLabel))
                : getContext().getString(R.string.zz_guided_choose));
        // Outside demo mode, the target's description offers to take back the current answer;
        // otherwise it repeats the prompt.
        answerFrame.setContentDescription(valid && !isDemo
                ? getContext().getString(R.string.zz_choice_take_back,
                describeChoice(selected, selectedLabel))
                : promptText.getText());
        // Selected hides the dashed circle in DashedCircleDrawable unless a drag is hovering.
        answerHighlight.setSelected(valid);
        // Caption: the demonstration text in demo mode, the text hint for single-column lists, and
        // otherwise a hint that depends on whether an answer is set.
        captionText.setText(isDemo ? R.string.zz_guided_demonstration
                : (!multiColumn ? R.string.zz_choice_text_hint : (valid
                        ? R.string.zz_choice_selected_hint : R.string.zz_guided_tap_drag)));
        for (ChoiceView choiceView : choiceViews) {
            String label = describeChoice(choiceView.index, choiceView.label);
            choiceView.setSelected(choiceView.index == selected);
            choiceView.text.setText(choiceView.index == selected
                    ? getContext().getString(R.string.zz_choice_selected_neutral, label) : label);
            // Descriptions number the cards by original index plus 1, not by grid position.
            choiceView.setContentDescription(getContext().getString(
                    R.string.zz_guided_option, choiceView.index + 1, label)
                    + (choiceView.index == selected
                    ? " · " + getContext().getString(R.string.zz_guided_selected, label) : ""));
        }
        // Relayout follows every refresh; the heights reserved in onMeasure keep the size the same
        // across text changes.
        requestLayout();
        invalidate();
    }

    /**
     * Pictures come from the question data by index, and icons from the label text; either may be
     * null, which callers check.
     */
    private Drawable buildChoiceDrawable(int index, String label) {
        if (usesPictures) {
            return PictureChoiceDrawable.createChoice(getContext(), demoData, index);
        }
        return ChoiceDrawables.createIcon(getContext(), label);
    }

    private String describeChoice(int index, String label) {
        if (usesPictures) return PictureChoiceDrawable.getChoiceLabel(demoData, index);
        return ChoiceDrawables.localizeChoice(getContext(), label);
    }

    private TextView createLabel() {
        TextView text = new TextView(getContext());
        text.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        text.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.zz_misans_demibold));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_guided_label));
        text.setIncludeFontPadding(false);
        text.setLineSpacing(dpToPx(2), 1.12f);
        return text;
    }

    /**
     * Measures text the TextView does not currently hold, using its paint, padding and line
     * spacing, so onMeasure can reserve height for it.
     */
    private int measureTextHeight(TextView text, CharSequence value, int width) {
        // The width is at least 1, so a narrow view never gives the layout builder a zero or
        // negative width.
        int availableWidth = Math.max(1, width - text.getCompoundPaddingLeft()
                - text.getCompoundPaddingRight());
        StaticLayout layout = StaticLayout.Builder
                .obtain(value, 0, value.length(), text.getPaint(), availableWidth)
                .setIncludePad(text.getIncludeFontPadding())
                .setLineSpacing(text.getLineSpacingExtra(), text.getLineSpacingMultiplier())
                .build();
        // The result is never below the TextView's minimum height, as when it measures itself.
        return Math.max(text.getMinimumHeight(), layout.getHeight() + text.getCompoundPaddingTop()
                + text.getCompoundPaddingBottom());
    }

    // Bumps the touch round so pending drags are ignored, then cancels any active touch
    private void cancelTouch() {
        touchCancelCount++;
        long now = SystemClock.uptimeMillis();
        // A synthetic ACTION_CANCEL sent through the parent's dispatch makes children end any
        // press or gesture in progress; the event is recycled even if dispatch throws.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        try {
            super.dispatchTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
        for (ChoiceView choiceView : choiceViews) {
            // Resets the pressed scale at once, because setPressed would otherwise animate back.
            choiceView.setPressed(false);
            choiceView.animate().cancel();
            choiceView.setScaleX(1f);
            choiceView.setScaleY(1f);
        }
    }

    private int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Card background by state: the first matching entry wins, so selected beats pressed, and
     * other states use one of three base colours.
     */
    public static final class ChoiceBackground extends StateListDrawable {
        public ChoiceBackground(Context context, int index) {
            int[] bases = {R.color.zz_child_card_cream, R.color.zz_child_card_blue,
                    R.color.zz_child_card_rose};
            addState(new int[]{android.R.attr.state_selected},
                    createRoundedCard(context, R.color.zz_child_selected, 4));
            addState(new int[]{android.R.attr.state_pressed},
                    createRoundedCard(context, R.color.zz_child_selected, 3));
            // floorMod keeps the colour slot in 0..2 even for a negative index; e.g. index 4 uses
            // the blue card.
            addState(new int[0], createRoundedCard(context, bases[Math.floorMod(index, 3)], 2));
        }

        /**
         * Builds a filled card with 20dp corners; strokes thicker than 2dp, used for the selected
         * (4) and pressed (3) states, are green, and the 2dp default is a light edge.
         */
        public static Drawable createRoundedCard(Context context, int colorId, int strokeDp) {
            float density = context.getResources().getDisplayMetrics().density;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(context.getColor(colorId));
            drawable.setCornerRadius(20f * density);
            drawable.setStroke(Math.round(strokeDp * density),
                    context.getColor(strokeDp > 2 ? R.color.zz_guided_green : R.color.zz_acorn_cap_light));
            return drawable;
        }
    }

    /**
     * Dashed ring drawn in the answer target: gold while a drag hovers, paper otherwise, and
     * hidden once an answer is selected.
     */
    public static final class DashedCircleDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private final int paperColor;
        private final int goldColor;
        private final int greenColor;

        public DashedCircleDrawable(Context context) {
            paperColor = context.getColor(R.color.zz_guided_paper);
            goldColor = context.getColor(R.color.zz_guided_gold);
            greenColor = context.getColor(R.color.zz_guided_green);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect area = getBounds();
            // All sizes scale with the smaller side; e.g. 300 px bounds give radius 114, a ring of
            // 79.8 px raised by 20.52 px, dashes of about 10.3 on and 9.1 off, and a stroke of
            // max(2, 2.05).
            float radius = Math.min(area.width(), area.height()) * 0.38f;
            boolean selected = false;
            boolean active = false;
            // State comes from the host view: setActivated during drag hover and setSelected when
            // an answer is set.
            for (int state : getState()) {
                selected |= state == android.R.attr.state_selected;
                active |= state == android.R.attr.state_activated;
            }
            // Hidden once an answer sits in the target, unless a drag hovers over it
            if (selected && !active) return;
            paint.setColor(active ? goldColor : paperColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, radius * 0.018f));
            paint.setPathEffect(new DashPathEffect(new float[]{radius * 0.09f, radius * 0.08f}, 0));
            canvas.drawCircle(area.exactCenterX(), area.exactCenterY() - radius * 0.18f,
                    radius * 0.7f, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onStateChange(int[] state) {
            // Redraws on every state change because draw reads the state directly; returning true
            // tells the caller that the appearance changed.
            invalidateSelf();
            return true;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int alpha) {}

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
     * One choice card: an optional picture above a label, with clicks and drags that report the
     * original index to the outer view.
     */
    public final class ChoiceView extends LinearLayout implements DragController.DragVisual {
        public final int index;
        public final String label;
        public final ImageView image;
        public final TextView text;

        public ChoiceView(Context context, int index, String label) {
            super(context);
            this.index = index;
            this.label = label;
            setTag("guided-choice:" + index);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setFocusable(true);
            setClickable(true);
            setSoundEffectsEnabled(false);
            setClipChildren(false);
            image = new ImageView(context);
            // The picture is added only in multi-column mode when a drawable exists; its weight of
            // 1 takes the height left after the text.
            Drawable choiceDrawable = multiColumn ? buildChoiceDrawable(index, label) : null;
            if (choiceDrawable != null) {
                image.setImageDrawable(choiceDrawable);
                image.setBackground(new NestedStrokeDrawable(context));
                // Duplicated parent state lets the picture's NestedStrokeDrawable and the text's
                // ChoiceBackground react to this card's pressed and selected state.
                image.setDuplicateParentStateEnabled(true);
                image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            }
            text = createLabel();
            text.setText(label);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_child_choice_text));
            text.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_child_choice_height));
            text.setGravity(Gravity.CENTER);
            text.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
            text.setBackground(new ChoiceBackground(context, index));
            addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            setAddStatesFromChildren(false);
            text.setDuplicateParentStateEnabled(true);
            // Picture cards hide the text and move the state background onto the whole card, with
            // 6dp padding around the picture.
            if (usesPictures) {
                text.setVisibility(GONE);
                setBackground(new ChoiceBackground(context, index));
                setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
            }
            setOnClickListener(view -> {
                if (isDemo) {
                    chooseIndex(index);
                } else {
                    choose(index, true);
                }
            });
            // The payload supplier reads touchCancelCount when a drag starts, and isReady gates
            // drag start, so drags from a cancelled round fail the target's check.
            DragController.enableDrag(this, () -> new DragController.DragPayload(
                    ChoiceQuestionView.this, touchCancelCount, index, "guided-choice"),
                    ChoiceQuestionView.this::isReady);
        }

        @Override
        public Drawable getDragDrawable() {
            // A new drawable is built on each call; single-column cards give null.
            return multiColumn ? buildChoiceDrawable(index, label) : null;
        }

        @Override
        public PointF getDragPivot() {
            return AnchorUtil.resolvePoint(this);
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // Pressing grows the card to 105 % over 100 ms and releasing shrinks it back; when
            // animations are off or the card is detached, it snaps to full size.
            animate().cancel();
            if (!PanelHelper.areAnimationsEnabled() || !isAttachedToWindow()) {
                setScaleX(1f);
                setScaleY(1f);
                return;
            }
            animate().scaleX(pressed ? 1.05f : 1f).scaleY(pressed ? 1.05f : 1f)
                    .setDuration(100).start();
        }
    }

    /**
     * Overlay on choice pictures: a gold rounded frame with a tint, drawn only while the card is
     * selected or pressed.
     */
    public static final class NestedStrokeDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private final int goldColor;
        private final float strokeWidth;

        public NestedStrokeDrawable(Context context) {
            goldColor = context.getColor(R.color.zz_guided_gold);
            strokeWidth = context.getResources().getDimension(R.dimen.zz_choice_nest_stroke);
        }

        @Override
        public void draw(Canvas canvas) {
            boolean selected = false;
            boolean pressed = false;
            for (int state : getState()) {
                selected |= state == android.R.attr.state_selected;
                pressed |= state == android.R.attr.state_pressed;
            }
            if (!selected && !pressed) return;
            Rect area = getBounds();
            // Insets by one stroke width so the stroke stays inside the bounds; corners are 6
            // stroke widths, e.g. 24 px for a 4 px stroke.
            bounds.set(area.left + strokeWidth, area.top + strokeWidth,
                    area.right - strokeWidth, area.bottom - strokeWidth);
            paint.setColor(goldColor);
            // The tint is stronger while pressed (alpha 90) than while selected (48), and the
            // stroke is then drawn fully opaque.
            paint.setAlpha(pressed ? 90 : 48);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(bounds, strokeWidth * 6f, strokeWidth * 6f, paint);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRoundRect(bounds, strokeWidth * 6f, strokeWidth * 6f, paint);
        }

        @Override
        public boolean onStateChange(int[] state) {
            // Redraws on each state change, because draw decides from the current state whether to
            // paint at all.
            invalidateSelf();
            return true;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
