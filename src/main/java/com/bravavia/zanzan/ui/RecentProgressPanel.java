/*
 * Builds a horizontally scrolling strip of chips, adds it to the activity's root view and keeps it
 * hidden until records arrive. setRecords keeps unfinished items that have a content id and that
 * the caller's filter accepts for their category and title. It then sorts them newest first and
 * rebuilds up to MAX_ITEMS chips. Tapping a chip calls open, which launches the audio or video
 * player with the continue flag. The host must forward onPause and onResume so that taps made
 * while paused are ignored.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.PlayHistoryDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * 房间页底部的"最近在看/在听"条：列出未看完的记录，点一下按记录续播（播放页再做会员与观看限制检查）。
 */
public final class RecentProgressPanel {
    /**
     * Applied after sorting, so only the eight most recently updated records get chips and the
     * rest are dropped.
     */
    public static final int MAX_ITEMS = 8;

    public final ZzWorldActivity activity;
    public final BiPredicate<String, String> filter;
    public final HorizontalScrollView view;
    public final LinearLayout strip;
    /**
     * Starts true, so taps work before any lifecycle call reaches this panel.
     */
    public boolean resumed = true;

    public RecentProgressPanel(ZzWorldActivity activity, BiPredicate<String, String> filter) {
        this.activity = activity;
        this.filter = filter;
        view = new HorizontalScrollView(activity);
        view.setHorizontalScrollBarEnabled(false);
        view.setVisibility(View.GONE);
        strip = new LinearLayout(activity);
        int pad = dp(8);
        strip.setPadding(pad, pad, pad, pad);
        view.addView(strip);
        View root = activity.findViewById(R.id.zz_world_root);
        // When the root is missing or not a ViewGroup, the strip is never attached, though
        // setRecords still fills it.
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setRecords(Collection<PlayHistoryDatabase.HistoryItem> records) {
        List<PlayHistoryDatabase.HistoryItem> recent = new ArrayList<>();
        for (PlayHistoryDatabase.HistoryItem item : records) {
            if (item == null || !item.hasContentId() || item.finished == 1) continue;
            // Any contentType other than "audio", null included, counts as video here, and the
            // chip icon and the player chosen in open follow the same rule.
            String category = "audio".equals(item.contentType) ? "audio" : "video";
            if (!filter.test(category, item.title == null ? "" : item.title)) continue;
            recent.add(item);
        }
        // Descending by updateTime: times 100, 300, 200 come out as 300, 200, 100.
        recent.sort((a, b) -> Long.compare(b.updateTime, a.updateTime));
        // Clearing first means each call replaces the chips instead of appending to them.
        strip.removeAllViews();
        for (int i = 0; i < Math.min(MAX_ITEMS, recent.size()); i++) {
            PlayHistoryDatabase.HistoryItem item = recent.get(i);
            TextView chip = new TextView(activity);
            chip.setText(("audio".equals(item.contentType) ? "🎧 " : "📺 ") + (item.title == null ? "" : item.title));
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            chip.setTextColor(activity.getColor(R.color.zz_room_ink));
            chip.setBackgroundResource(R.drawable.zz_room_card);
            chip.setPadding(dp(12), dp(8), dp(12), dp(8));
            chip.setMaxLines(1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(8);
            chip.setOnClickListener(v -> open(item));
            strip.addView(chip, params);
        }
        // Empty after filtering hides the whole strip instead of showing blank padding.
        view.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void open(PlayHistoryDatabase.HistoryItem item) {
        if (!resumed || activity.isFinishing()) return;
        boolean audio = "audio".equals(item.contentType);
        // The id goes under "albumId" for the audio player and "dramaId" for the video player.
        Intent intent = new Intent(activity, audio ? ZzAudioPlayerActivity.class : ZzPlayerActivity.class)
                .putExtra(audio ? "albumId" : "dramaId", item.contentId)
                .putExtra("title", item.title == null ? "" : item.title)
                .putExtra(ZzWorldActivity.EXTRA_CONTINUE, true);
        activity.startActivity(intent);
    }

    public void onPause() {
        resumed = false;
    }

    public void onResume() {
        resumed = true;
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel, so dp(8) at density 2.75 gives 22.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
