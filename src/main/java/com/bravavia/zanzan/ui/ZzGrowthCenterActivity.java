/*
 * Shows the user's growth level, progress toward the next level and a horizontally scrolling route
 * of every level. onCreate wires the header and buttons, sizes the layout, then calls loadGrowth.
 * Each load is stamped with an increasing requestId and a key built from the user, baby and
 * session ids, and GrowthLoadCallback applies a result only while isRequestValid still matches
 * both. A successful result is stored, the sections are shown and bindGrowth fills them, ending in
 * renderLevelNodes, whose sizing and scrolling run in a posted pass after layout. onResume reloads
 * after a pause or a key change, and onDestroy bumps requestId so pending responses are dropped.
 */
package com.bravavia.zanzan.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.concurrent.atomic.AtomicBoolean;

/** 成长中心页：等级与升级路线。 */
public class ZzGrowthCenterActivity extends ZzBaseActivity {

    /**
     * Besides being the scroll container, a non-null value tells onResume that onCreate has
     * finished finding the views.
     */
    public ScrollView scrollView;
    public LinearLayout nodeContainer;
    /**
     * True while a request is outstanding; loadGrowth uses it to skip a second request for the
     * same key.
     */
    public boolean loading;
    public boolean paused;
    /**
     * Incremented on every load and on destroy, so only the callback holding the latest value can
     * pass isRequestValid.
     */
    public int requestId;
    /**
     * Key of the last started load, compared with getRequestKey to detect a change of user, baby
     * or session.
     */
    public String requestKey = "";
    /**
     * Last successfully loaded info; null means no content is shown, which selects the loading and
     * error texts and the status margin.
     */
    public UserLevelInfo growth;
    /**
     * At most one dialog is tracked; each new dialog dismisses the previous one.
     */
    public Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_growth_center);
        ZzGrowthCenterActivity activity = this;
        // The header's rule action opens a text dialog with the growth rules.
        GcViewUtils.setupHeader(this, R.drawable.zz_gc_growth_hero,
                R.string.zz_gc_growth_title, R.string.zz_gc_growth_headline,
                R.string.zz_gc_growth_subtitle, R.string.zz_gc_growth_rule,
                () -> activity.showDialog(activity.getString(R.string.zz_gc_growth_rule),
                        activity.getString(R.string.zz_gc_growth_rule_body)));
        scrollView = findViewById(R.id.gc_scroll);
        applyBottomInsetPadding(scrollView);
        nodeContainer = findViewById(R.id.gc_route_nodes);
        findViewById(R.id.gc_all_levels).setOnClickListener(v -> showLevelRoute());
        findViewById(R.id.gc_ways).setOnClickListener(v -> openExperience());
        findViewById(R.id.gc_explore_story).setOnClickListener(v -> openWorld("story"));
        findViewById(R.id.gc_explore_video).setOnClickListener(v -> openWorld("theatre"));
        findViewById(R.id.gc_explore_question).setOnClickListener(v -> openExperience());
        applyResponsiveLayout();
        loadGrowth();
    }

    @Override
    public void onDestroy() {
        // Raising the id makes any in-flight callback fail isRequestValid; the dialog is dismissed
        // so it does not outlive the window.
        requestId++;
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forces the next onResume to refresh the data.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch paused is false and loadGrowth in onCreate has already stored the
        // current key, so no second request starts. Returning from another screen, or after a
        // user, baby or session switch, triggers a reload.
        if (scrollView != null && (paused
                || !requestKey.equals(getRequestKey()))) {
            paused = false;
            loadGrowth();
        }
    }

    public final boolean isRequestValid(int id, String key) {
        // The key must match both the stored key and the live session key, so a response that
        // arrives after a session switch is rejected even if no new load has started.
        return !isFinishing() && !isDestroyed() && id == requestId
                && key.equals(requestKey) && key.equals(getRequestKey());
    }

    public void loadGrowth() {
        String key = getRequestKey();
        // A load for the same key already in flight is left alone. A different key proceeds, and
        // its new requestId supersedes the old request.
        if (loading && key.equals(requestKey)) return;
        // The key changed, so content for the previous user or baby is cleared before anything new
        // arrives.
        if (!key.equals(requestKey)) {
            growth = null;
            scrollView.scrollTo(0, 0);
            setSectionsVisible(false);
            nodeContainer.removeAllViews();
            if (dialog != null) dialog.dismiss();
        }
        requestKey = key;
        // The id is raised before the baby check, so even the no-baby path invalidates earlier
        // requests.
        final int id = ++requestId;
        if (getBabyId().isEmpty()) {
            loading = false;
            showStatus(R.string.zz_gc_no_baby, false, true);
            return;
        }
        loading = true;
        // The spinner status appears only when nothing is shown yet; a refresh keeps the current
        // content visible.
        if (growth == null) showStatus(R.string.zz_gc_loading_growth, true, false);
        // A fresh flag per request, shared by onComplete and onFail so only one of them takes
        // effect.
        final AtomicBoolean completed = new AtomicBoolean();
        requestGrowth(getBabyId(), new GrowthLoadCallback(this, id, key, completed));
    }

    public final void openExperience() {
        startActivity(new Intent(this, ZzGrowthExperienceActivity.class));
    }

    public final void openWorld(String route) {
        startActivity(new Intent(this, ZzWorldActivity.class).putExtra("route", route));
    }

    /**
     * Fills the summary and the progress panel from the loaded info, then rebuilds the route
     * nodes.
     */
    public final void bindGrowth(UserLevelInfo info) {
        // An empty level name falls back to a generic label instead of formatting the level number
        // with a blank name.
        String currentName = info.levelName.isEmpty()
                ? getString(R.string.zz_gc_unknown_next)
                : getString(R.string.zz_gc_level_name, info.level, info.levelName);
        setTextById(R.id.gc_current_name, currentName);
        ((ImageView) findViewById(R.id.gc_badge))
                .setImageResource(GcViewUtils.getLevelDrawableRes(info.level));
        setTextById(R.id.gc_days, getString(R.string.zz_gc_day_value, info.checkinDays));
        setTextById(R.id.gc_exp, getString(R.string.zz_gc_value, info.exp));
        // At max level there is no next target, so the tag and both progress rows are hidden.
        if (info.isMaxLevel) {
            setTextById(R.id.gc_next_title, getString(R.string.zz_gc_max));
            setTextById(R.id.gc_remaining, getString(R.string.zz_gc_max_note));
            findViewById(R.id.gc_next_tag).setVisibility(View.GONE);
            findViewById(R.id.gc_dual).setVisibility(View.GONE);
            findViewById(R.id.gc_dual_note).setVisibility(View.GONE);
        } else {
            // The target shown as "next" is taken from info.currentLevel.
            UserLevelInfo.LevelEntry next = info.currentLevel;
            setTextById(R.id.gc_next_title,
                    getString(R.string.zz_gc_next, next.name));
            setTextById(R.id.gc_next_tag, getString(R.string.zz_gc_level_tag, next.level));
            findViewById(R.id.gc_next_tag).setVisibility(View.VISIBLE);
            findViewById(R.id.gc_dual).setVisibility(View.VISIBLE);
            findViewById(R.id.gc_dual_note).setVisibility(View.VISIBLE);
            long days = info.daysToNext;
            long exp = info.expToNext;
            // Picks the text from which amounts are still positive. For example, days 3 and exp 0
            // gives the days-only text with 3. Days 0 and exp 0 gives the both-ready text, and
            // zero or negative values count as met.
            int remaining = days > 0 && exp > 0 ? R.string.zz_gc_remaining
                    : days > 0 ? R.string.zz_gc_remaining_days
                    : exp > 0 ? R.string.zz_gc_remaining_exp : R.string.zz_gc_both_ready;
            // Each chosen string gets only the arguments its format expects.
            setTextById(R.id.gc_remaining, remaining == R.string.zz_gc_remaining
                    ? getString(remaining, days, info.expToNext)
                    : remaining == R.string.zz_gc_remaining_days
                    ? getString(remaining, days)
                    : remaining == R.string.zz_gc_remaining_exp
                    ? getString(remaining, info.expToNext) : getString(remaining));
            setTextById(R.id.gc_days_progress, getString(R.string.zz_gc_day_progress,
                    info.checkinDays, next.requiredDays));
            setTextById(R.id.gc_exp_progress, getString(R.string.zz_gc_exp_progress,
                    info.exp, next.requiredExp));
            ((ProgressBar) findViewById(R.id.gc_days_bar))
                    .setProgress(progressPermille(info.checkinDays, next.requiredDays));
            ((ProgressBar) findViewById(R.id.gc_exp_bar))
                    .setProgress(progressPermille(info.exp, next.requiredExp));
        }
        renderLevelNodes(info);
    }
    /**
     * Assumes the id refers to a TextView.
     */
    private void setTextById(int viewId, String text) { ((TextView) findViewById(viewId)).setText(text); }

    /**
     * This and the static helpers below are the entry points GrowthLoadCallback uses to change the
     * activity's state.
     */
    public static void setLoading(ZzGrowthCenterActivity activity, boolean loading) {
        activity.loading = loading;
    }

    public static void setGrowth(ZzGrowthCenterActivity activity, UserLevelInfo growth) {
        activity.growth = growth;
    }

    public static void showLoadErrorState(ZzGrowthCenterActivity activity) {
        activity.showLoadFailure();
    }

    public static boolean isCurrentRequest(ZzGrowthCenterActivity activity, int requestId, String requestKey) {
        return activity.isRequestValid(requestId, requestKey);
    }

    public static void showGrowthState(ZzGrowthCenterActivity activity, UserLevelInfo growth) {
        activity.bindGrowth(growth);
    }

    public static void setContentVisible(ZzGrowthCenterActivity activity, boolean visible) {
        activity.setSectionsVisible(visible);
    }

    public final void showLoadFailure() {
        // With no data yet the full load error is shown; with data already shown, a refresh-failed
        // message appears while the old content stays.
        showStatus(growth == null ? R.string.zz_gc_load_error
                : R.string.zz_gc_refresh_failed, false, false);
    }

    /**
     * Returns progress in thousandths, clamped to 0..1000. For example, value 3 and max 7 gives
     * 3000/7 = 428.57, truncated to 428. A max of zero or below returns 1000 before any division,
     * as does a value at or past max.
     */
    public static int progressPermille(long value, long max) {
        if (max <= 0 || value >= max) return 1000;
        return (int) Math.max(0, Math.min(1000, value * 1000.0 / max));
    }

    /**
     * Inflates one node per level, then defers width, height and initial scroll to a posted pass
     * that needs measured views.
     */
    public final void renderLevelNodes(UserLevelInfo info) {
        nodeContainer.removeAllViews();
        for (UserLevelInfo.LevelEntry entry : info.levels) {
            View node = getLayoutInflater().inflate(
                    R.layout.zz_gc_growth_node, nodeContainer, false);
            ((ImageView) node.findViewById(R.id.gc_node_icon))
                    .setImageResource(GcViewUtils.getLevelDrawableRes(entry.level));
            ((TextView) node.findViewById(R.id.gc_node_level))
                    .setText(getString(R.string.zz_gc_level_tag, entry.level));
            ((TextView) node.findViewById(R.id.gc_node_name)).setText(entry.name);
            TextView state = node.findViewById(R.id.gc_node_state);
            // For example, with info.level 3, a COMPLETED entry at level 3 shows as current, a
            // COMPLETED entry at level 2 as completed, a CURRENT entry as next, and any other
            // entry as locked.
            boolean done = "COMPLETED".equals(entry.state);
            boolean current = done && info.level == entry.level;
            boolean next = "CURRENT".equals(entry.state);
            state.setText(current ? R.string.zz_gc_current
                    : done ? R.string.zz_gc_completed
                    : next ? R.string.zz_gc_next_tag : R.string.zz_gc_locked);
            // Completed nodes share the green look whether current or not, and the path segment
            // turns green only for them.
            state.setTextColor(getColor(done ? android.R.color.white
                    : next ? R.color.zz_gc_gold_ink : R.color.zz_gc_ink));
            state.setBackgroundResource(done ? R.drawable.zz_gc_green
                    : next ? R.drawable.zz_gc_gold : R.drawable.zz_gc_chip);
            node.findViewById(R.id.gc_node_path).setBackgroundColor(getColor(
                    done ? R.color.zz_gc_green : R.color.zz_gc_track));
            // The accessibility description joins the level name with the state label just set.
            node.setContentDescription(getString(R.string.zz_gc_level_name,
                            entry.level, entry.name)
                    + "，" + state.getText());
            node.setOnClickListener(v -> showDialog(getString(R.string.zz_gc_level_name,
                            entry.level, entry.name),
                    getString(R.string.zz_gc_level_desc, entry.description,
                            entry.requiredDays, entry.requiredExp)));
            nodeContainer.addView(node);
        }
        ZzGrowthCenterActivity activity = this;
        // Posted so the route scroll view has its laid-out width.
        nodeContainer.post(() -> {
            // Skips the pass if a later load replaced or cleared growth, or the activity is
            // ending.
            if (activity.growth != info || activity.isFinishing() || activity.isDestroyed()) return;
            HorizontalScrollView routeScroll = findViewById(R.id.gc_route_scroll);
            // Below 600dp each node is a fixed 160dp. Wider screens split the scroll width among
            // up to four nodes, at least 140dp each; for example, 1200px across six levels gives
            // 1200/4 = 300px.
            boolean phone = getResources().getConfiguration().screenWidthDp < 600;
            int width = phone ? dpToPx(160) : Math.max(dpToPx(140),
                    routeScroll.getWidth() / Math.min(4, info.levels.size()));
            int nodeHeight = dpToPx(220);
            int currentIndex = 0;
            for (int i = 0; i < nodeContainer.getChildCount(); i++) {
                View child = nodeContainer.getChildAt(i);
                child.setLayoutParams(new LinearLayout.LayoutParams(
                        width, LinearLayout.LayoutParams.MATCH_PARENT));
                // The node's second child is measured at the node width with unbounded height. The
                // route surface takes the tallest result plus 12dp, but never less than 220dp.
                View content = ((ViewGroup) child).getChildAt(1);
                content.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                nodeHeight = Math.max(nodeHeight, content.getMeasuredHeight() + dpToPx(12));
                // Remembers the last node matching the user's level, staying 0 if none matches.
                if (info.levels.get(i).level == info.level) currentIndex = i;
            }
            View surface = findViewById(R.id.gc_route_surface);
            ViewGroup.LayoutParams params = surface.getLayoutParams();
            params.height = nodeHeight;
            surface.setLayoutParams(params);
            // The scroll starts so that some of the previous node shows. For example, on a phone
            // with index 3 and width 480px, (3 - 0.4) * 480 = 1248. On wider screens the start is
            // one full node before the current one, never below 0.
            int initialScroll = phone
                    ? Math.max(0, (int) ((currentIndex - 0.4f) * width))
                    : Math.max(0, (currentIndex - 1) * width);
            // Posted again so the scroll applies after the new layout params take effect.
            routeScroll.post(() -> routeScroll.scrollTo(initialScroll, 0));
        });
    }

    public String getBabyId() { return SessionManager.getBabyId(); }

    /**
     * Joins the user, baby and session ids with colons; a change in any of them makes the stored
     * key stale.
     */
    public String getRequestKey() {
        return SessionManager.getUserId() + ":" + SessionManager.getBabyId() + ":"
                + SessionManager.getSessionId();
    }

    /**
     * Sends the request through the shared API client, which reports the outcome to the listener.
     */
    public void requestGrowth(String babyId, HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().fetchGrowthCenter(babyId, listener);
    }

    /**
     * Toggles the summary, progress and route sections together.
     */
    public final void setSectionsVisible(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        findViewById(R.id.gc_summary).setVisibility(value);
        findViewById(R.id.gc_progress).setVisibility(value);
        findViewById(R.id.gc_route_section).setVisibility(value);
    }

    public final void showLevelRoute() {
        // Nothing is shown before the first successful load.
        if (growth == null) return;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (UserLevelInfo.LevelEntry entry : growth.levels) {
            View row = getLayoutInflater().inflate(R.layout.zz_gc_growth_level_row, list, false);
            ((ImageView) row.findViewById(R.id.gc_node_icon))
                    .setImageResource(GcViewUtils.getLevelDrawableRes(entry.level));
            ((TextView) row.findViewById(R.id.gc_node_name))
                    .setText(getString(R.string.zz_gc_level_name, entry.level, entry.name));
            ((TextView) row.findViewById(R.id.gc_node_state))
                    .setText(getString(R.string.zz_gc_need, entry.requiredDays, entry.requiredExp));
            list.addView(row);
        }
        if (dialog != null) dialog.dismiss();
        dialog = GcViewUtils.showDialog(this, getString(R.string.zz_gc_route), list);
    }

    public final void showDialog(String title, String message) {
        if (dialog != null) dialog.dismiss();
        dialog = GcViewUtils.showTextDialog(this, title, message);
    }

    /**
     * With progress true, the spinner shows and retry hides. Otherwise retry either opens baby
     * management (chooseBaby) or calls loadGrowth again, and its listener is replaced on each
     * call.
     */
    public final void showStatus(int textId, boolean progress, boolean chooseBaby) {
        View status = findViewById(R.id.gc_status);
        status.setVisibility(View.VISIBLE);
        findViewById(R.id.gc_loader).setVisibility(progress ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.gc_status_text)).setText(textId);
        TextView retry = findViewById(R.id.gc_status_retry);
        retry.setVisibility(progress ? View.GONE : View.VISIBLE);
        retry.setText(chooseBaby ? R.string.zz_gc_choose_baby : R.string.zz_gc_retry);
        ZzGrowthCenterActivity activity = this;
        retry.setOnClickListener(v -> {
            if (chooseBaby) activity.startActivity(new Intent(activity, ZzBabyManageActivity.class));
            else activity.loadGrowth();
        });
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) status.getLayoutParams();
        // A bottom margin is added only when loaded content sits below the status.
        params.bottomMargin = growth != null ? dpToPx(24) : 0;
        status.setLayoutParams(params);
    }

    public final void applyResponsiveLayout() {
        // Phones are under 600dp wide. "large" also covers a font scale above 1.25, and such
        // layouts stack the summary and dual panels vertically.
        boolean phone = getResources().getConfiguration().screenWidthDp < 600;
        boolean large = phone || getResources().getConfiguration().fontScale > 1.25f;
        LinearLayout summary = findViewById(R.id.gc_summary);
        summary.setOrientation(large ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        findViewById(R.id.gc_identity).setLayoutParams(new LinearLayout.LayoutParams(
                large ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, large ? 0 : 1));
        LinearLayout.LayoutParams metricsParams = new LinearLayout.LayoutParams(
                large ? LinearLayout.LayoutParams.MATCH_PARENT
                        : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        metricsParams.topMargin = large ? dpToPx(12) : 0;
        findViewById(R.id.gc_metrics).setLayoutParams(metricsParams);
        LinearLayout metrics = findViewById(R.id.gc_metrics);
        // Metrics stack only for large fonts. On a phone with normal fonts they share the row
        // equally (width 0, weight 1); on wider screens they wrap their content.
        boolean largeFont = getResources().getConfiguration().fontScale > 1.25f;
        metrics.setOrientation(largeFont ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < metrics.getChildCount(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    largeFont ? LinearLayout.LayoutParams.MATCH_PARENT
                            : phone ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    phone && !largeFont ? 1 : 0);
            if (largeFont && i > 0) params.topMargin = dpToPx(12);
            metrics.getChildAt(i).setLayoutParams(params);
        }
        LinearLayout dual = findViewById(R.id.gc_dual);
        dual.setOrientation(large ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < dual.getChildCount(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    large ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, large ? 0 : 1);
            // The second dual panel is spaced from the first, on top when stacked or at the start
            // when side by side.
            if (i == 1) {
                if (large) params.topMargin = dpToPx(16);
                else params.setMarginStart(dpToPx(48));
            }
            dual.getChildAt(i).setLayoutParams(params);
        }
        findViewById(R.id.gc_swipe).setVisibility(phone ? View.VISIBLE : View.GONE);
        // From 1000dp wide, and only when not large, the main panels sit side by side at equal
        // weight with a 24dp gap.
        if (getResources().getConfiguration().screenWidthDp >= 1000 && !large) {
            LinearLayout main = findViewById(R.id.gc_main_panels);
            main.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < main.getChildCount(); i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.topMargin = dpToPx(24);
                if (i == 0) params.setMarginEnd(dpToPx(24));
                main.getChildAt(i).setLayoutParams(params);
            }
        }
        LinearLayout row = findViewById(R.id.gc_explore_row);
        row.setOrientation(largeFont ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < row.getChildCount(); i++) {
            LinearLayout card = (LinearLayout) row.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    largeFont ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, largeFont ? 0 : 1);
            if (largeFont && i > 0) params.topMargin = dpToPx(12);
            card.setLayoutParams(params);
            View cardIcon = card.getChildAt(0);
            ZzGrowthCenterActivity activity = this;
            // Resizes each card icon to its card's inner width, capped at 104dp and kept at an
            // 88:104 ratio. For example, an inner width of 150px under a 208px cap gives 150 by
            // round(126.9) = 127.
            card.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                                            oldRight, oldBottom) -> {
                int width = right - left - card.getPaddingLeft() - card.getPaddingRight();
                if (width <= 0) return;
                int size = Math.min(activity.dpToPx(104), width), height = Math.round(size * 88f / 104);
                ViewGroup.LayoutParams target = cardIcon.getLayoutParams();
                // Params are set only on a real change, because setLayoutParams triggers another
                // layout and this listener would otherwise run again without end.
                if (target.width != size || target.height != height) {
                    target.width = size;
                    target.height = height;
                    cardIcon.setLayoutParams(target);
                }
            });
        }
    }

    /**
     * Converts through GcViewUtils using this activity as context.
     */
    public final int dpToPx(float value) { return GcViewUtils.dpToPx(this, value); }

}
