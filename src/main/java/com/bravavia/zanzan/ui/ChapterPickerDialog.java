/*
 * Builds a dialog of six stage cards, each covering ten consecutive passes of the progress
 * summary, and lays them out one or two per row. Each card's counts, status, progress bar and
 * click target come from the summary's completed, reachable and focusIndex fields. A click closes
 * the dialog before the listener receives the chosen pass index.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * Creates the forest route dialog that lists the six stages.
 */
public final class ChapterPickerDialog {

    public interface StageListener {
        void onStageSelected(int passIndex);
    }

    /**
     * Builds the six-stage forest route dialog. Tapping a card reports the first
     * unfinished challenge of that stage, or its first challenge.
     */
    public static CustomDialog createRouteDialog(Context context,
                                                 AgeGroups.CurriculumProgress nodeSummary,
                                                 StageListener stageListener) {
        View content = LayoutInflater.from(context).inflate(R.layout.zz_forest_route_dialog, null);
        LinearLayout rows = content.findViewById(R.id.forest_route_rows);
        int columns = context.getResources().getConfiguration().screenWidthDp >= 600
                && context.getResources().getConfiguration().fontScale <= 1.3f ? 2 : 1;
        int gap = context.getResources().getDimensionPixelSize(R.dimen.zz_forest_route_gap);
        CustomDialog dialog = new CustomDialog(context);
        dialog.useCustomView(content);
        content.findViewById(R.id.forest_route_close)
                .setOnClickListener(v -> dialog.dismiss());

        LinearLayout currentRow = null;
        for (int stage = 0; stage < 6; stage++) {
            // Stages stay in order; wide screens with normal font scale use two columns.
            if (stage % columns == 0) {
                currentRow = new LinearLayout(context);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top margin, so the gap appears between rows and
                // not above the first one.
                if (stage > 0) rowParams.topMargin = gap;
                rows.addView(currentRow, rowParams);
            }
            View card = LayoutInflater.from(context).inflate(
                    R.layout.zz_forest_route_card, currentRow, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // Cards share a row by equal weight; the second card in a row gets a start margin for
            // the gap.
            if (stage % columns > 0) params.setMarginStart(gap);
            currentRow.addView(card, params);

            int start = stage * 10;
            int end = start + 10;
            // Stages are clipped to the summary's length. For example, with 25 passes, stage 2
            // covers 20 to 24 and has stageSize 5. A stage that starts past the end gets size 0
            // and the waiting status.
            int exclusiveEnd = Math.min(end, nodeSummary.completed.length);
            int stageSize = Math.max(0, exclusiveEnd - start);
            int completed = 0;
            for (int pass = start; pass < exclusiveEnd; pass++) {
                if (nodeSummary.completed[pass]) completed++;
            }
            // Scans for the first uncompleted pass; a fully completed or empty stage keeps its
            // first pass. For example, if passes 20 and 21 are done, playable becomes 22.
            int playable = start;
            if (stageSize > 0 && completed < stageSize) {
                while (playable < exclusiveEnd && nodeSummary.completed[playable]) playable++;
            }
            boolean current = stageSize > 0 && completed < stageSize
                    && nodeSummary.focusIndex >= start && nodeSummary.focusIndex < exclusiveEnd;
            String stageName = context.getString(R.string.zz_forest_route_stage, stage + 1);
            // The range label uses the unclipped end, so a partial stage still shows its full
            // ten-pass range.
            String range = context.getString(R.string.zz_forest_route_range, start + 1, end);
            // Statuses are checked in priority order: empty, all passed, holds the focus pass,
            // first pass reachable, otherwise later.
            int status = stageSize == 0 ? R.string.zz_mi_map_wait :
                    completed == stageSize ? R.string.zz_forest_route_passed :
                    current ? R.string.zz_forest_route_current :
                    nodeSummary.reachable[start] ? R.string.zz_forest_route_available :
                    R.string.zz_forest_route_later;
            String progress = context.getString(R.string.zz_forest_route_count,
                    completed, stageSize);

            ((TextView)card.findViewById(R.id.forest_route_stage)).setText(stageName);
            ((TextView)card.findViewById(R.id.forest_route_range)).setText(range);
            ((TextView)card.findViewById(R.id.forest_route_status)).setText(status);
            ((TextView)card.findViewById(R.id.forest_route_count)).setText(progress);
            ProgressBar bar = card.findViewById(R.id.forest_route_progress);
            // The max is kept at least 1 so an empty stage still gets a valid bar with zero
            // progress.
            bar.setMax(Math.max(1, stageSize));
            bar.setProgress(completed);
            card.setSelected(current);
            card.setTag("forest-stage:" + stage);
            if (current) card.setBackgroundResource(R.drawable.zz_forest_route_current);
            card.setContentDescription(stageName + "，" + range + "，"
                    + context.getString(status) + "，" + progress);
            // Copied into a final local because the click lambda needs an effectively final value.
            int selectedPass = playable;
            card.setOnClickListener(v -> {
                dialog.dismiss();
                stageListener.onStageSelected(selectedPass);
            });
        }

        // The window size is set once the dialog is shown, using the smaller of the preferred
        // width and 90% of the screen width in pixels.
        dialog.setOnShowListener(ignored -> {
            if (dialog.getWindow() != null) {
                int desired = context.getResources().getDimensionPixelSize(R.dimen.zz_forest_route_width);
                int maximum = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.90f);
                dialog.getWindow().setLayout(Math.min(desired, maximum), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        return dialog;
    }
}
