/*
 * Builds a modal help dialog from the zz_game_help layout: a title, the given body text, a
 * continue button and an optional practice button, all placed on a small-grid GridBackground. The
 * continue button only dismisses. The practice button dismisses and then runs the caller's
 * callback. The shared `finished` flag, set by every dismissal, makes the practice handler ignore
 * taps once the dialog is closing or closed.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class GameHelpDialog extends CustomDialog {
    /**
     * Set by every dismiss() and checked by the practice handler, so a second tap or a tap after
     * closing does not run the callback again.
     */
    public boolean finished;

    public GameHelpDialog(Context context, String body, Runnable onPractice) {
        // Uses zz_xp_details as the title when the caller gives none.
        this(context, R.string.zz_xp_details, body, onPractice);
    }

    @Override
    public void dismiss() {
        // Set before the superclass closes the dialog, so the flag holds no matter how the
        // dismissal started.
        finished = true;
        super.dismiss();
    }

    public GameHelpDialog(Context context, int titleRes, String body, Runnable onPractice) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.zz_game_help, null);
        content.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        ((TextView) content.findViewById(R.id.game_help_title)).setText(titleRes);
        ((TextView) content.findViewById(R.id.game_help_body)).setText(body);

        TextView later = content.findViewById(R.id.game_help_continue);
        ActionButtonStyler.applyPrimaryStyle(later);
        ActionButtonStyler.applyDrawable(later, ForestActionIcon.ForestAction.PREVIOUS, true,
                context.getResources().getDimensionPixelSize(R.dimen.zz_action_primary_icon),
                context.getResources().getDimensionPixelSize(R.dimen.zz_action_gap));
        later.setOnClickListener(view -> dismiss());

        TextView practice = content.findViewById(R.id.game_help_practice);
        // A null callback hides the practice button completely and takes it out of the layout.
        practice.setVisibility(onPractice == null ? View.GONE : View.VISIBLE);
        ForestActionIcon.applyStyle(practice, ForestActionIcon.ForestAction.TRY);
        practice.setOnClickListener(view -> {
            if (finished || !isShowing()) {
                return;
            }
            // Marked before dismissing, so the callback runs after the dialog is already closed
            // and any repeat tap returns early.
            finished = true;
            dismiss();
            if (onPractice != null) {
                onPractice.run();
            }
        });

        useCustomView(content);
    }
}
