/*
 * Shows the result of one lesson answer as a modal card. The constructor chooses the title,
 * detail, action label and icon from three flags: correct, completesStoryline and firstReward. On
 * show, one linear animator moves the paper, the star and the gain line. setupGuidedOptions can
 * then turn the card into a child-facing choice of next, map and parent. Every closing button goes
 * through finishThen, which latches closing, disables the buttons, dismisses and then runs the
 * action. The reward is played through AttachTracker only after the window has kept focus for 120
 * ms, and the tracker is acquired in onStart and released in onStop.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ProfileStore;

public final class LessonResultDialog extends Dialog {
    public final View paperView;
    public final View starView;
    public final boolean complete;
    /**
     * Reward tier is 3 when correct and the storyline completes, 2 when correct only, and -1 when
     * wrong; grantReward ignores any negative tier.
     */
    public final int rewardTier;
    /**
     * Kept as one instance so that removeCallbacks in dismiss, onStop and onWindowFocusChanged can
     * cancel a pending post of it.
     */
    public final Runnable rewardRunnable = this::grantReward;
    public ValueAnimator starAnimator;
    /**
     * Latches after the first grant, so the reward plays at most once for each dialog.
     */
    public boolean rewarded;
    public boolean closing;
    /**
     * Locks the parent button while its action runs; releaseParentLock clears it.
     */
    public boolean parentPending;
    public boolean guided;
    public Runnable cancelAction;

    public LessonResultDialog(Context context, boolean correct, boolean completesStoryline,
                       boolean firstReward, String zanzanSpeech, Runnable primaryAction) {
        super(context);
        complete = correct && completesStoryline && firstReward;
        rewardTier = correct ? completesStoryline ? 3 : 2 : -1;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zz_lesson_result);
        Window window = getWindow();
        if (window != null) {
            // Turns off the window's own enter and exit animation, leaving the animator built in
            // the show listener as the only entrance motion.
            window.setWindowAnimations(0);
        }
        // Outside taps do nothing, but Back still reaches cancel(), which guided mode overrides.
        setCanceledOnTouchOutside(false);
        paperView = findViewById(R.id.lesson_result_paper);
        starView = findViewById(R.id.lesson_result_star);
        paperView.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        // The gain line starts lift/2 below its final place and rises into it.
        final int lift = context.getResources().getDimensionPixelSize(R.dimen.zz_lesson_result_inset);
        ((ImageView) starView).setImageDrawable(
            new ForestActionIcon(context, ForestActionIcon.ForestAction.REWARD));
        // The star is hidden for wrong answers, and the animator only touches it when correct is
        // true.
        starView.setVisibility(correct ? View.VISIBLE : View.GONE);

        TextView titleView = findViewById(R.id.lesson_result_title);
        TextView gainView = findViewById(R.id.lesson_result_gain);
        TextView detailView = findViewById(R.id.lesson_result_detail);
        TextView actionView = findViewById(R.id.lesson_result_action);
        // Wrong gives retry; correct with storyline completion gives finished or replayed,
        // depending on firstReward; any other correct answer gives the plain correct title.
        titleView.setText(!correct
            ? R.string.zz_lesson_retry_title
            : completesStoryline
                ? firstReward ? R.string.zz_lesson_finished : R.string.zz_lesson_replayed
                : R.string.zz_lesson_correct);
        gainView.setVisibility(completesStoryline && firstReward ? View.VISIBLE : View.GONE);
        gainView.setText(R.string.zz_lesson_growth);
        // Only completesStoryline is checked here, so a wrong answer that does not complete the
        // storyline shows zanzanSpeech.
        detailView.setText(completesStoryline
            ? context.getString(firstReward
                ? R.string.zz_lesson_pending
                : R.string.zz_lesson_replayed_detail)
            : zanzanSpeech);
        actionView.setText(!correct
            ? R.string.zz_lesson_retry_action
            : completesStoryline ? R.string.zz_lesson_result_record : R.string.zz_quest_next);
        ActionButtonStyler.applyPrimaryStyle(actionView);
        ActionButtonStyler.applyDrawable(actionView, !correct
            ? ForestActionIcon.ForestAction.TRY
            : completesStoryline ? ForestActionIcon.ForestAction.RECORD : ForestActionIcon.ForestAction.NEXT,
            true,
            context.getResources().getDimensionPixelSize(R.dimen.zz_action_primary_icon),
            context.getResources().getDimensionPixelSize(R.dimen.zz_action_gap));
        LetteredActionArt.setArtSize(actionView, R.dimen.zz_lesson_result_primary_art);
        // Going through finishThen means a double tap runs primaryAction only once.
        actionView.setOnClickListener(button -> finishThen(primaryAction));

        setOnShowListener(dialog -> {
            // The spoken text joins title, gain (only when it is visible) and detail, with "。"
            // separators.
            titleView.announceForAccessibility(titleView.getText() + "。"
                + (completesStoryline && firstReward ? gainView.getText() + "。" : "")
                + detailView.getText());
            // With animations off, return happens before the scale and alpha are preset, so every
            // view appears as laid out.
            if (!PanelHelper.areAnimationsEnabled()) {
                return;
            }
            paperView.setScaleX(0.92f);
            paperView.setScaleY(0.92f);
            paperView.setAlpha(0f);
            if (correct) {
                starView.setScaleX(0.5f);
                starView.setScaleY(0.5f);
                starView.setRotation(-18f);
            }
            if (completesStoryline && firstReward) {
                gainView.setAlpha(0f);
                gainView.setTranslationY(lift / 2f);
            }
            OvershootInterpolator paperCurve = new OvershootInterpolator(0.6f);
            OvershootInterpolator starCurve = new OvershootInterpolator(1.5f);
            // Values run from 0 to 770, linearly over 770 ms, so progress equals elapsed
            // milliseconds and each element maps its own time window.
            starAnimator = ValueAnimator.ofFloat(0f, 770f);
            starAnimator.setDuration(770L);
            starAnimator.setInterpolator(new LinearInterpolator());
            starAnimator.addUpdateListener(value -> {
                float progress = (float) value.getAnimatedValue();
                // The paper finishes in the first 280 ms. At 140 ms, paperProgress is 0.5, so
                // alpha is 0.5 and scale is 0.92 + 0.08 × overshoot(0.5).
                float paperProgress = Math.min(1f, progress / 280f);
                float paperScale = 0.92f + 0.08f * paperCurve.getInterpolation(paperProgress);
                paperView.setAlpha(paperProgress);
                paperView.setScaleX(paperScale);
                paperView.setScaleY(paperScale);
                if (correct) {
                    // The star uses the first 650 ms with overshoot tension 1.5, so its scale
                    // briefly passes 1 and its rotation swings past 0 before settling.
                    float starProgress = starCurve.getInterpolation(Math.min(1f, progress / 650f));
                    starView.setScaleX(0.5f + 0.5f * starProgress);
                    starView.setScaleY(0.5f + 0.5f * starProgress);
                    starView.setRotation(-18f * (1f - starProgress));
                }
                if (completesStoryline && firstReward) {
                    // The gain line moves from 220 ms to 770 ms. At 495 ms, (495-220)/550 = 0.5,
                    // giving alpha 0.5 and a translation of lift/4.
                    float gainProgress = Math.max(0f, Math.min(1f, (progress - 220f) / 550f));
                    gainView.setAlpha(gainProgress);
                    gainView.setTranslationY(lift / 2f * (1f - gainProgress));
                }
            });
            starAnimator.start();
        });
    }

    @Override
    public void cancel() {
        // In guided mode, Back leaves through the map action, using the same closing path as the
        // buttons.
        if (guided && cancelAction != null) {
            finishThen(cancelAction);
            return;
        }
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Clears the pending reward and stops every running animation before the window goes, so
        // none of them touch the views after dismissal.
        paperView.removeCallbacks(rewardRunnable);
        if (starAnimator != null) {
            starAnimator.cancel();
            starAnimator = null;
        }
        paperView.animate().cancel();
        starView.animate().cancel();
        findViewById(R.id.lesson_result_gain).animate().cancel();
        super.dismiss();
    }

    /**
     * True only in guided mode while the card is showing and not yet closing.
     */
    public boolean isInteractive() {
        return guided && !closing && isShowing();
    }

    /**
     * Must follow construction, because it overwrites the constructor's title, detail, primary
     * label and listener; mapAction also becomes the target of Back.
     */
    public void setupGuidedOptions(String nextTitle, boolean hasNext, Runnable nextAction,
                            Runnable mapAction, Runnable parentAction) {
        guided = true;
        cancelAction = mapAction;
        TextView titleView = findViewById(R.id.lesson_result_title);
        TextView detailView = findViewById(R.id.lesson_result_detail);
        TextView primary = findViewById(R.id.lesson_result_action);
        // Without a next item, title and detail get the same replay string, so the detail is
        // hidden.
        titleView.setText(hasNext ? R.string.zz_child_congratulations : R.string.zz_child_replay);
        detailView.setText(hasNext ? R.string.zz_child_saved : R.string.zz_child_replay);
        if (!hasNext) {
            detailView.setVisibility(View.GONE);
        }

        View nextCard = findViewById(R.id.lesson_result_next);
        TextView cardTitle = findViewById(R.id.lesson_result_next_title);
        TextView cardName = findViewById(R.id.lesson_result_next_name);
        nextCard.setVisibility(View.VISIBLE);
        // The card wording follows nextAction, not hasNext.
        cardTitle.setText(nextAction != null ? R.string.zz_child_next_open : R.string.zz_child_route_done);
        cardName.setText(nextTitle);
        cardName.setVisibility(nextTitle == null || nextTitle.isEmpty() ? View.GONE : View.VISIBLE);

        primary.setText(nextAction != null ? R.string.zz_child_next : R.string.zz_child_map);
        ActionButtonStyler.applyDrawable(primary,
            nextAction != null ? ForestActionIcon.ForestAction.NEXT : ForestActionIcon.ForestAction.MAP, true,
            getContext().getResources().getDimensionPixelSize(R.dimen.zz_action_primary_icon),
            getContext().getResources().getDimensionPixelSize(R.dimen.zz_action_gap));
        primary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getContext().getResources().getDimension(R.dimen.zz_child_choice_text));
        // With no nextAction, the primary button falls back to mapAction, and the separate map
        // button below is hidden.
        primary.setOnClickListener(button -> finishThen(nextAction == null ? mapAction : nextAction));

        TextView mapView = findViewById(R.id.lesson_result_map);
        mapView.setVisibility(nextAction != null ? View.VISIBLE : View.GONE);
        ActionButtonStyler.applyIconButton(mapView, ForestActionIcon.ForestAction.MAP);
        mapView.setOnClickListener(button -> finishThen(mapAction));

        TextView parentView = findViewById(R.id.lesson_result_parent);
        parentView.setVisibility(parentAction != null ? View.VISIBLE : View.GONE);
        ActionButtonStyler.applyIconButton(parentView, ForestActionIcon.ForestAction.RECORD);
        parentView.setOnClickListener(button -> {
            // The parent action leaves the dialog open and runs under the parentPending lock in
            // runParentAction.
            if (parentAction != null) runParentAction(parentAction);
        });
        LetteredActionArt.setArtSize(mapView, R.dimen.zz_lesson_result_secondary_art);
        LetteredActionArt.setArtSize(parentView, R.dimen.zz_lesson_result_secondary_art);
    }

    public boolean isComplete() { return complete; }

    public final void finishThen(Runnable action) {
        // Once closing is set it is never cleared, so later calls do nothing. The buttons are
        // disabled before dismissal so queued clicks cannot start a second action.
        if (closing || !isShowing()) return;
        closing = true;
        int[] actionIds = {
            R.id.lesson_result_action,
            R.id.lesson_result_map,
            R.id.lesson_result_parent
        };
        for (int viewId : actionIds) {
            findViewById(viewId).setEnabled(false);
        }
        dismiss();
        // The action runs after dismiss, so it sees the dialog already gone.
        action.run();
    }

    public final void runParentAction(Runnable action) {
        // Stops re-entry until releaseParentLock runs, either from the posted check below or when
        // window focus returns.
        if (parentPending || closing || !isShowing()) return;
        parentPending = true;
        findViewById(R.id.lesson_result_parent).setEnabled(false);
        try {
            action.run();
        } finally {
            // The finally block schedules the release even if the action throws. It happens at
            // once only if the card still has focus, meaning nothing opened on top of it.
            paperView.post(() -> {
                if (!isShowing() || !paperView.hasWindowFocus()) return;
                releaseParentLock();
            });
        }
    }

    public final void grantReward() {
        // Needs all four conditions: not yet rewarded, a non-negative tier, still showing, and
        // still focused when the delayed post fires.
        if (rewarded || rewardTier < 0 || !isShowing() || !paperView.hasWindowFocus()) return;
        rewarded = true;
        AttachTracker.play(getContext(), rewardTier);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.35f);
            // The width is the screen width minus twice the gap, capped at the maximum. For
            // example, a 1080 px screen with a 24 px gap gives 1032, and a 900 px cap reduces that
            // to 900.
            int margin = 2 * getContext().getResources()
                .getDimensionPixelSize(R.dimen.zz_lesson_result_gap);
            int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.zz_lesson_result_width);
            window.setLayout(Math.min(getContext().getResources().getDisplayMetrics().widthPixels - margin, maxWidth),
                WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Paired with release in onStop.
        AttachTracker.acquire(getContext(), this);
    }

    @Override
    public void onStop() {
        // Drops any pending reward and stops all tracker playback before releasing this dialog.
        paperView.removeCallbacks(rewardRunnable);
        AttachTracker.stopAll();
        AttachTracker.release(this);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every focus change cancels the pending reward first. On gaining focus the reward is
        // posted again, so it only plays after focus has held for 120 ms; losing focus stops
        // playback.
        paperView.removeCallbacks(rewardRunnable);
        if (hasFocus) releaseParentLock();
        if (hasFocus && !rewarded && rewardTier >= 0) {
            paperView.postDelayed(rewardRunnable, 120L);
        } else if (!hasFocus) {
            AttachTracker.stopAll();
        }
    }

    public final void releaseParentLock() {
        parentPending = false;
        // When closing, the button stays disabled as finishThen left it.
        if (!closing) {
            findViewById(R.id.lesson_result_parent).setEnabled(true);
        }
    }

    public void showSyncedText() {
        TextView detailView = findViewById(R.id.lesson_result_detail);
        detailView.setText(guided ? R.string.zz_child_synced : R.string.zz_lesson_synced);
    }

    public void watchSync(ForestLearningStore store, String itemId) {
        String accountId = store.namespace;
        ProgressDatabase.ProgressRow current = store.records.getProgress(accountId, itemId);
        // This is the local revision before syncing. With no row, baseline is Long.MAX_VALUE, so
        // the check below passes only if acked equals that value.
        final long baseline = current == null ? Long.MAX_VALUE : current.revision;
        SyncManager.syncNow(getContext(), accountId, () -> {
            // Ignores the callback if the dialog has closed or the session has moved to another
            // account since the sync began.
            if (!isShowing() || !accountId.equals(ProfileStore.currentSession().userKey)) return;
            ProgressDatabase.ProgressRow progress = store.records.getProgress(accountId, itemId);
            // Shows the synced text once the acked revision reaches the revision captured before
            // the sync.
            if (progress != null && progress.acked >= baseline) showSyncedText();
        });
    }
}
