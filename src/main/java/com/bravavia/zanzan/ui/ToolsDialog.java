/*
 * Builds a dialog of tool buttons from parallel label and action lists, laid out two per row, plus
 * a resume button. Clicking a tool closes the dialog before running its action, except the entry
 * at soundIndex, which runs its action in place and refreshes its label and state description. A
 * dismissed flag, also set by dismiss(), blocks further clicks once closing has begun. show() then
 * caps the window width to the screen width less the insets.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bravavia.zanzan.R;

import java.util.List;

public final class ToolsDialog extends CustomDialog {
    /**
     * Every close path sets this, and the click handlers check it so a second tap while closing
     * runs nothing.
     */
    public boolean dismissed;

    public ToolsDialog(Context context, List<String> labels, List<Runnable> actions, int soundIndex) {
        super(context);
        // Labels and actions are paired by index, so mismatched lengths are rejected before any
        // view is built.
        if (labels.size() != actions.size()) {
            throw new IllegalArgumentException("tool labels and actions differ");
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.zz_game_tools, null);
        view.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        LinearLayout grid = view.findViewById(R.id.game_tools_grid);
        LinearLayout row = null;
        for (int index = 0; index < labels.size(); index++) {
            // A new row starts at each even index, so five labels give the rows {0,1}, {2,3} and
            // {4}.
            if (index % 2 == 0) {
                row = (LinearLayout) inflater.inflate(R.layout.zz_game_tools_row, grid, false);
                grid.addView(row);
            }
            TextView action = (TextView) inflater.inflate(R.layout.zz_game_tool_action, row, false);
            action.setText(labels.get(index));
            action.setTag(Integer.valueOf(index));
            row.addView(action);
            ForestActionIcon.ForestAction type = ActionButtonStyler.resolveKind(action, ForestActionIcon.ForestAction.TOOLS);
            ActionButtonStyler.applyIconButton(action, type);
            // A soundIndex outside 0..size-1 means no entry acts as the sound toggle.
            if (index == soundIndex) {
                updateSoundLabel(action);
            }
            final int position = index;
            action.setOnClickListener(ignored -> {
                if (dismissed) return;
                if (position == soundIndex) {
                    actions.get(position).run();
                    // The label is reread after the action runs, so it shows the setting the
                    // action just changed.
                    updateSoundLabel(action);
                    action.announceForAccessibility(ViewCompat.getStateDescription(action));
                } else {
                    // The flag is set and the button disabled before the action runs, so repeated
                    // taps can't run it twice.
                    dismissed = true;
                    action.setEnabled(false);
                    dismiss();
                    actions.get(position).run();
                }
            });
        }
        // With an odd count the last row holds one button, and a weighted spacer fills its empty
        // second slot.
        if (row != null && labels.size() % 2 != 0) {
            View spacer = new View(context);
            row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        }
        TextView resume = view.findViewById(R.id.game_tools_resume);
        ActionButtonStyler.applyPrimaryStyle(resume);
        resume.setOnClickListener(ignored -> {
            if (!dismissed) {
                dismissed = true;
                dismiss();
            }
        });
        useCustomView(view);
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // The inset is doubled to cover both sides; with a 720px screen, a 24px inset and a
            // preferred width of 600, the width is min(672, 600) = 600.
            int inset = getContext().getResources().getDimensionPixelSize(R.dimen.zz_tools_inset) * 2;
            int preferredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.zz_tools_width);
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(screenWidth - inset, preferredWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final void updateSoundLabel(TextView action) {
        // The label and the state description both come from this one read, so they always agree.
        boolean enabled = AttachTracker.isEffectsEnabled(getContext());
        action.setText(enabled ? R.string.zz_tools_sound_on : R.string.zz_tools_sound_off);
        ViewCompat.setStateDescription(action, getContext().getString(enabled ? R.string.zz_tools_sound_on_state : R.string.zz_tools_sound_off_state));
    }
}
