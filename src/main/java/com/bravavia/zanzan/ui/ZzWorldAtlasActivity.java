/*
 * Shows a scrollable map of world themes with the current baby's growth experience, the current
 * theme and the distance to the next one. On create it reads the cached experience from shared
 * preferences keyed by user and baby, fills the progress views, then asks the server for the
 * growth center; a usable reply can only raise the value, saves it and refreshes again. A request
 * counter, bumped on every fetch and on destroy, lets stale replies be dropped. Tapping a map node
 * opens either a locked notice or a preview whose enter button saves that theme, writes its type
 * as the home scene track and finishes with the index as result. Scrolling hides the progress
 * panel and shows a return button once the current node leaves the visible band.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.Map;

/**
 * World chapter atlas.
 * <p>
 * Tapping a node shows a theme preview and lets the user select that theme
 * as the home scene.
 */
public final class ZzWorldAtlasActivity extends ZzBaseActivity {

    public ZzWorldAtlasView atlasView;
    public ScrollView scrollView;
    public TextView growthText;
    public TextView currentText;
    public TextView nextText;
    public ProgressBar progressBar;
    public View headerView;
    public View progressPanel;
    public View returnCurrentButton;
    /**
     * Starts from the saved value; a server reply can only raise it, because the larger of the two
     * is kept.
     */
    public long homeExp;
    /**
     * Each fetch captures the incremented value and its callback compares it against this field,
     * so only the newest request made while the screen is alive applies.
     */
    public int requestSeq;
    /**
     * Lets refreshProgress schedule the automatic jump to the current theme once, so a later
     * server refresh does not move the user's scroll.
     */
    public boolean initialScrollDone;
    /**
     * Last state applied to the progress panel, so its fade runs only when the 48 dp threshold is
     * actually crossed.
     */
    public boolean progressPanelHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_world_atlas);
        View decor = getWindow().getDecorView();
        // Clears only the light-status-bar flag, keeping every other visibility flag, so status
        // bar icons are drawn light over the header.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        applyStatusBarPadding(findViewById(R.id.world_atlas_header));
        applyBottomInsetPadding(findViewById(R.id.world_atlas_scroll));
        findViewById(R.id.world_atlas_back).setOnClickListener(v -> finish());
        atlasView = (ZzWorldAtlasView) findViewById(R.id.world_atlas_view);
        scrollView = (ScrollView) findViewById(R.id.world_atlas_scroll);
        growthText = (TextView) findViewById(R.id.world_atlas_growth);
        currentText = (TextView) findViewById(R.id.world_atlas_current);
        nextText = (TextView) findViewById(R.id.world_atlas_next);
        progressBar = (ProgressBar) findViewById(R.id.world_atlas_progress);
        headerView = findViewById(R.id.world_atlas_header);
        progressPanel = findViewById(R.id.world_atlas_progress_panel);
        returnCurrentButton = findViewById(R.id.world_atlas_return_current);
        // The header height is known only after layout, so the clearance is set in a posted task;
        // the nested post lets the atlas take the new clearance before scrolling to the current
        // node.
        headerView.post(() -> {
            atlasView.setTopClearance(headerView.getHeight() + dpToPx(20));
            atlasView.post(() -> scrollToCurrent(false));
        });
        returnCurrentButton.setOnClickListener(v -> scrollToCurrent(true));
        findViewById(R.id.world_atlas_title).setOnClickListener(v -> showChapterPicker());
        scrollView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) ->
                onScrollOffsetChanged(scrollY));
        atlasView.setListener(this::showWorldPreview);

        homeExp = loadSavedHomeExp();
        refreshProgress();
        fetchExpFromServer();
    }

    @Override
    public void onDestroy() {
        // Makes any reply still in flight fail the sequence check in ExpSyncCallback and do
        // nothing.
        requestSeq++;
        super.onDestroy();
    }

    public final void fetchExpFromServer() {
        String babyId = SessionManager.getBabyId();
        // With no baby selected no request is made and the cached experience stays as shown.
        if (babyId.isEmpty()) return;
        int seq = ++requestSeq;
        ZanzanApiClient.getInstance().fetchGrowthCenter(babyId, new ExpSyncCallback(this, seq, babyId));
    }

    /**
     * Carries the sequence number and baby id from the moment of the request so the reply can be
     * matched to the screen's current state.
     */
    private static class ExpSyncCallback implements HttpModuleHandleListener {
        private final ZzWorldAtlasActivity activity;
        private final int requestSeq;
        private final String babyId;

        ExpSyncCallback(ZzWorldAtlasActivity activity, int requestSeq, String babyId) {
            this.activity = activity;
            this.requestSeq = requestSeq;
            this.babyId = babyId;
        }

        @Override
        public void onComplete(Object response, Object result) {
            activity.runOnUiThread(() -> {
                // Drops the reply if the screen is finishing, a newer fetch or onDestroy changed
                // the counter, or the session switched to another baby since the request.
                if (activity.isFinishing()
                        || requestSeq != activity.getRequestSeq()
                        || !babyId.equals(SessionManager.getBabyId())) {
                    return;
                }
                // Expects a map whose "datas" entry is a map with a numeric "exp"; any other shape
                // leaves everything unchanged.
                Object datas = result instanceof Map ? ((Map<?, ?>) result).get("datas") : null;
                Object serverExp = datas instanceof Map ? ((Map<?, ?>) datas).get("exp") : null;
                if (!(serverExp instanceof Number)) {
                    return;
                }
                // For example a server value of 80 with a local value of 120 keeps 120.
                activity.setHomeExp(Math.max(activity.getHomeExp(), ((Number) serverExp).longValue()));
                String userId = SessionManager.getUserId();
                // Same user:baby key layout that loadSavedHomeExp reads, so the next opening
                // starts from this value.
                String ns = userId + ":" + babyId;
                activity.getSharedPreferences("zz_reward_feedback", Context.MODE_PRIVATE)
                        .edit()
                        .putLong(ns + ":homeExp", activity.getHomeExp())
                        .apply();
                activity.refreshFromCallback();
            });
        }

        /**
         * Failures are ignored; the cached experience remains on screen.
         */
        @Override
        public void onFail(Object response, String msg) {
        }
    }

    private int getRequestSeq() {
        return requestSeq;
    }

    private long getHomeExp() {
        return homeExp;
    }

    private void setHomeExp(long exp) {
        this.homeExp = exp;
    }

    private void refreshFromCallback() {
        refreshProgress();
    }

    private void refreshProgress() {
        int selectedTheme = WorldThemes.loadSelectedTheme(this);
        // If the saved theme needs more experience than is held, the loop picks the last of themes
        // 0 to 23 whose threshold is reached, stopping at the first that is not, and saves it; if
        // theme 0 itself is not reached, theme 0 is still used.
        if (homeExp < WorldThemes.getThemeThreshold(selectedTheme)) {
            selectedTheme = 0;
            int index = 0;
            while (index < 24 && homeExp >= WorldThemes.getThemeThreshold(index)) {
                selectedTheme = index++;
            }
            WorldThemes.saveSelectedTheme(this, selectedTheme);
        }
        growthText.setText(getString(R.string.zz_world_growth_value, homeExp));
        currentText.setText(getString(R.string.zz_world_current_value,
                WorldThemes.getThemeName(this, selectedTheme)));
        int nextTheme = WorldThemes.findThemeIndex(homeExp);
        // A negative index is treated as every theme already unlocked.
        if (nextTheme < 0) {
            nextText.setText(getString(R.string.zz_world_all_unlocked));
        } else {
            long remaining = Math.max(0, WorldThemes.getThemeThreshold(nextTheme) - homeExp);
            nextText.setText(getString(R.string.zz_world_next_value,
                    WorldThemes.getThemeName(this, nextTheme), remaining));
        }
        // Progress is measured within the span between the previous and the next theme threshold.
        int chapterStart = nextTheme > 0 ? WorldThemes.getThemeThreshold(nextTheme - 1) : 0;
        // The Math.max guards keep the divisor at least 1, so equal thresholds cannot divide by
        // zero.
        int chapterEnd = nextTheme < 0 ? Math.max(1, chapterStart)
                : WorldThemes.getThemeThreshold(nextTheme);
        // For example a span from 100 to 300 with 150 experience gives 50 * 1000 / 200 = 250; the
        // value is clamped to 0..1000, and with nothing left to unlock it is 1000.
        int progress = nextTheme < 0 ? 1000
                : (int) Math.max(0, Math.min(1000, ((homeExp - chapterStart) * 1000)
                / Math.max(1, chapterEnd - chapterStart)));
        progressBar.setProgress(progress);
        atlasView.setProgress(homeExp, selectedTheme);
        // Only the first refresh schedules the jump; the post waits for the scroll view to lay
        // out.
        if (!initialScrollDone) {
            initialScrollDone = true;
            scrollView.post(() -> scrollToCurrent(false));
        }
    }

    /**
     * Centres the selected theme's node: its map y minus half the viewport height, clamped at 0; a
     * node at 900 in a 1200 px viewport gives 300. Panel and button state are re-evaluated after
     * 360 ms when animated, or 30 ms otherwise, once the scroll has had time to move.
     */
    public final void scrollToCurrent(boolean animated) {
        int target = Math.max(0,
                atlasView.scrollYForLevel(WorldThemes.loadSelectedTheme(this))
                        - scrollView.getHeight() / 2);
        if (animated) {
            scrollView.smoothScrollTo(0, target);
        } else {
            scrollView.scrollTo(0, target);
        }
        scrollView.postDelayed(() ->
                onScrollOffsetChanged(scrollView.getScrollY()),
                animated ? 360 : 30);
    }

    public final void showWorldPreview(int index) {
        boolean unlocked = WorldThemes.isThemeUnlocked(this, index, homeExp);
        // A locked theme gets a notice with the experience still needed and a shortcut to the
        // growth experience screen instead of the preview.
        if (!unlocked) {
            long needed = Math.max(0, WorldThemes.getThemeThreshold(index) - homeExp);
            new CustomDialog.Builder(this)
                    .setTitle(getString(R.string.zz_world_locked_title,
                            WorldThemes.getThemeName(this, index)))
                    .setMessage(getString(R.string.zz_world_locked_message, needed,
                            WorldThemes.getThemeThreshold(index)))
                    .setPositiveButton(R.string.zz_world_earn_growth, (d, w) ->
                            startActivity(new Intent(this, ZzGrowthExperienceActivity.class)))
                    .setNegativeButton(R.string.zz_world_preview_cancel, null)
                    .show();
            return;
        }
        View content = getLayoutInflater().inflate(R.layout.zz_dialog_world_preview, null);
        ((TextView) content.findViewById(R.id.world_preview_title))
                .setText(WorldThemes.getThemeName(this, index));
        ((ImageView) content.findViewById(R.id.world_preview_art)).setImageResource(
                WorldThemes.getNightMapDrawableForMode(
                        index, true, ThemeHelper.isDarkNow(this)));
        ((TextView) content.findViewById(R.id.world_preview_chapter))
                .setText(WorldThemes.getChapterName(this, index));
        ((TextView) content.findViewById(R.id.world_preview_description))
                .setText(getString(R.string.zz_world_preview_detail,
                        WorldThemes.getThemeThreshold(index)));
        CustomDialog dialog = new CustomDialog.Builder(this)
                .setCustomView(content)
                .create();
        content.findViewById(R.id.world_preview_cancel).setOnClickListener(v -> dialog.dismiss());
        TextView enter = (TextView) content.findViewById(R.id.world_preview_enter);
        // When the tapped theme is already current, the enter button only closes the dialog.
        boolean current = index == WorldThemes.loadSelectedTheme(this);
        enter.setText(current ? R.string.zz_world_preview_current
                : R.string.zz_world_preview_enter);
        enter.setOnClickListener(v -> {
            dialog.dismiss();
            if (!current) {
                selectWorld(index);
            }
        });
        dialog.show();
    }

    /**
     * Stores the theme, writes its type as the home scene "track", and returns the index to the
     * caller under "world_theme" before closing.
     */
    public final void selectWorld(int index) {
        WorldThemes.saveSelectedTheme(this, index);
        getSharedPreferences("zz_home_scene", Context.MODE_PRIVATE)
                .edit()
                .putInt("track", WorldThemes.getThemeType(index))
                .apply();
        setResult(RESULT_OK, new Intent().putExtra("world_theme", index));
        finish();
    }

    public final long loadSavedHomeExp() {
        String ns = SessionManager.getUserId() + ":" + SessionManager.getBabyId();
        return getSharedPreferences("zz_reward_feedback", Context.MODE_PRIVATE).getLong(ns + ":" + "homeExp", 0);
    }

    /**
     * Each chapter label groups six consecutive theme indexes, capped at 24 themes, and counts how
     * many of them are unlocked for the current experience.
     */
    public final void showChapterPicker() {
        String[] chapters = getResources().getStringArray(R.array.zz_world_chapter_names);
        String[] labels = new String[chapters.length];
        for (int index = 0; index < chapters.length; index++) {
            int start = index * 6;
            int unlocked = 0;
            for (int i = start; i < Math.min(24, start + 6); i++) {
                if (WorldThemes.isThemeUnlocked(this, i, homeExp)) {
                    unlocked++;
                }
            }
            labels[index] = getString(R.string.zz_world_chapter_progress, chapters[index], unlocked);
        }
        new CustomDialog.Builder(this)
                .setTitle(R.string.zz_world_chapter_picker)
                .setItems(labels, (dialog, which) -> {
                    // Scrolls to the third theme of the chosen chapter, capped at 23; chapter 2
                    // targets theme 14.
                    int target = Math.min(23, which * 6 + 2);
                    int y = Math.max(0,
                            atlasView.scrollYForLevel(target) - scrollView.getHeight() / 2);
                    scrollView.smoothScrollTo(0, y);
                })
                .show();
    }

    public final void onScrollOffsetChanged(int scrollY) {
        // The panel hides once the content is scrolled more than 48 dp.
        boolean hidePanel = scrollY > dpToPx(48);
        if (hidePanel != progressPanelHidden) {
            progressPanelHidden = hidePanel;
            // Cancelling first makes the reverse transition start from the panel's current alpha
            // and offset instead of waiting for the old animation.
            progressPanel.animate().cancel();
            ViewPropertyAnimator animator;
            if (hidePanel) {
                animator = progressPanel.animate()
                        .alpha(0f)
                        .translationY(-dpToPx(8))
                        .setDuration(150)
                        .withEndAction(() -> progressPanel.setVisibility(View.GONE));
            } else {
                // Visibility, alpha and offset are reset before fading in, because hiding ends in
                // GONE and showing must start from the hidden pose.
                progressPanel.setVisibility(View.VISIBLE);
                progressPanel.setAlpha(0f);
                progressPanel.setTranslationY(-dpToPx(8));
                animator = progressPanel.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(180);
            }
            animator.start();
        }

        // The visible band runs from 12 dp below the header down to 78 dp above the viewport
        // bottom, in map coordinates; the return button fades in and becomes clickable only when
        // the current node lies outside it.
        int progressBottom = headerView.getHeight() + scrollY + dpToPx(12);
        int controlBottom = scrollY + scrollView.getHeight() - dpToPx(78);
        int currentMapY = atlasView.scrollYForLevel(WorldThemes.loadSelectedTheme(this));
        boolean currentVisible = currentMapY >= progressBottom
                && currentMapY <= controlBottom;
        returnCurrentButton.animate().cancel();
        returnCurrentButton.setClickable(!currentVisible);
        returnCurrentButton.animate()
                .alpha(currentVisible ? 0f : 1f)
                .translationY(currentVisible ? dpToPx(12) : 0f)
                .setDuration(150)
                .start();
    }

    /**
     * Rounds to the nearest pixel; 48 dp at density 2.75 gives 132.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
