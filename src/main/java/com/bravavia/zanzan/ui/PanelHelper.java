/*
 * Static helpers that find the game's ZzGamePanel in a view tree, either the root itself or the
 * descendant with id xp_panel, and then push round state to it, reset it, pause it, or end its
 * current touch when the tracked board state changes. The helpers also manage the workshop
 * feedback view next to the panel.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class PanelHelper {
    public static boolean areAnimationsEnabled() {
        // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices are assumed
        // to animate.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    public static ZzGamePanel findPanel(View root) {
        return root instanceof ZzGamePanel ? (ZzGamePanel) root : root.findViewById(R.id.xp_panel);
    }

    public static void clearPanel(View root) {
        ZzGamePanel panel = findPanel(root);
        if (panel != null) panel.resetState();
        View feedback = root.findViewById(R.id.workshop_feedback);
        if (feedback instanceof ZzGameFeedback) ((ZzGameFeedback) feedback).dismissDialog();
    }

    public static void setPanelState(View root, int round, int completed, boolean tileTouched, boolean firstTouched, boolean choiceLocked) {
        ZzGamePanel panel = findPanel(root);
        if (panel != null) panel.setRoundState(round, completed, tileTouched, firstTouched, choiceLocked);
    }

    /**
     * Unsaved feedback text is cleared on every call. The panel is touched only when it is
     * attached, there is no correct streak and the round is unchanged. Fields are compared by
     * String.valueOf, so a field missing from both states ("null" == "null") counts as equal. The
     * first differing field ends the touch, passing false for music, ensemble, GameScreen and
     * garden views and true for all other views.
     */
    public static void updateIfChanged(View root, JSONObject oldState, JSONObject newState, boolean hasCorrectStreak) {
        View feedback = root.findViewById(R.id.workshop_feedback);
        if (feedback instanceof ZzGameFeedback && ((ZzGameFeedback) feedback).getState() == ZzGameFeedback.FeedbackState.UNSAVED) {
            ((ZzGameFeedback) feedback).setText("");
        }
        ZzGamePanel panel = findPanel(root);
        if (panel == null || !panel.isAttachedToWindow() || hasCorrectStreak || oldState.optInt("round") != newState.optInt("round")) return;
        String[] fields = {"values", "placements", "order", "trail", "quantity", "boards"};
        for (String field : fields) if (!String.valueOf(oldState.opt(field)).equals(String.valueOf(newState.opt(field)))) {
            boolean keepComplete = root instanceof MusicLabGameView || root instanceof EnsembleWorkshopView
                    || root instanceof GameScreen || root instanceof GardenGameView;
            panel.finishTouch(!keepComplete);
            return;
        }
    }

    /**
     * The walk starts at the child itself and pauses only the nearest panel. It stops when a
     * parent is not a View, such as the window root.
     */
    public static void stopPanelAbove(View child) {
        View view = child;
        while (view != null) {
            if (view instanceof ZzGamePanel) {
                ((ZzGamePanel) view).stageController.pause();
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
    }
}
