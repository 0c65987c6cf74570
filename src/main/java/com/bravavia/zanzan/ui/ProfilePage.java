/*
 * Builds the profile screen and keeps it current. The constructor inflates the layout, adds leaf
 * icons to the headings and wires the shelf tiles, service cards and tool rows to navigation.
 * refresh() rebinds the name, age and avatar, then calls loadRecentProgress, which reads progress
 * on a single background thread and posts the counts and recent entry back to the UI thread. A
 * sequence token and a state key make stale results drop out; cancelPending and destroy both bump
 * the token. The navigating flag blocks a second launch until refresh clears it.
 */
package com.bravavia.zanzan.ui;

import com.bumptech.glide.signature.ObjectKey;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 个人页：维护账号信息、成长统计和常用入口。
 */
public final class ProfilePage {

    /**
     * Minimum gap between accepted parent-card taps. A tap 500 ms after the last accepted one is
     * dropped, and one 800 ms later goes through.
     */
    private static final long PARENT_REPEAT_INTERVAL_MS = 700;

    public final ZzWorldActivity activity;
    public final View root;
    /**
     * A single thread runs the loads one at a time, in the order they were submitted; destroy
     * shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set only by destroy. Once set, it blocks every launch and makes isCurrent reject all pending
     * results.
     */
    public boolean released;
    /**
     * Set when a launch starts and cleared by refresh, so further taps do nothing until the page
     * is refreshed again.
     */
    public boolean navigating;
    /**
     * elapsedRealtime of the last accepted parent tap; it starts at 0.
     */
    public long lastParentClick;
    /**
     * Each load increments this and keeps the new value, and a result is applied only if the value
     * has not changed since.
     */
    public int sequence;
    /**
     * Scroll offset to restore after the first sized layout; it is then zeroed so the restore
     * happens only once.
     */
    public int savedScroll;
    /**
     * Last laid-out size; layout is reapplied only when the width or height differs from these.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * True once counts are shown for the current stateKey; while false, a load shows the reading
     * text with the spinner.
     */
    public boolean dataLoaded;
    /**
     * buildStateKey always contains two "|" separators, so the first refresh never matches this
     * empty value and resets the counts.
     */
    public String stateKey = "";

    public ProfilePage(ZzWorldActivity activity, Bundle savedInstanceState, Runnable openParent, Runnable openQueue) {
        this.activity = activity;
        root = activity.getLayoutInflater().inflate(R.layout.zz_profile_page, null);
        // Without a saved bundle the page starts scrolled to the top.
        savedScroll = savedInstanceState == null ? 0 : savedInstanceState.getInt("profileScroll");
        // 分区标题前加叶片图标，统一尺寸与间距。
        int[] leafTitles = {R.id.profile_growth_heading, R.id.profile_shelf_heading, R.id.profile_services_heading};
        for (int id : leafTitles) {
            TextView title = root.findViewById(id);
            Drawable leaf = activity.getDrawable(R.drawable.zz_profile_leaf);
            int size = activity.getResources().getDimensionPixelSize(R.dimen.zz_profile_leaf_size);
            // setCompoundDrawablesRelative draws at the bounds already set on the drawable, so
            // they must be set first.
            leaf.setBounds(0, 0, size, size);
            title.setCompoundDrawablesRelative(leaf, null, null, null);
            title.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.zz_profile_gap));
        }
        root.findViewById(R.id.profile_back).setOnClickListener(view -> activity.finish());
        // CLEAR_TOP with SINGLE_TOP returns to an existing home instance instead of stacking a new
        // one.
        root.findViewById(R.id.profile_home).setOnClickListener(v -> startActivityOnce(
                new Intent(activity, ZzHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));

        root.findViewById(R.id.profile_avatar).setOnClickListener(view -> openAccountPage());
        root.findViewById(R.id.profile_edit).setOnClickListener(view -> openAccountPage());
        // Without a user id this opens login; with one, baby management.
        root.findViewById(R.id.profile_switch).setOnClickListener(view ->
                openScreen(SessionManager.getUserId().isEmpty() ? ZzLoginActivity.class : ZzBabyManageActivity.class));

        root.findViewById(R.id.profile_records).setOnClickListener(view -> openScreen(ZzReportActivity.class));
        ViewGroup shelf = root.findViewById(R.id.profile_shelf);
        int[] tileTitles = {R.string.zz_world_saved, R.string.zz_world_history, R.string.zz_world_downloads, R.string.zz_world_queue};
        int[] tileIcons = {R.drawable.zz_profile_favorite, R.drawable.zz_profile_history, R.drawable.zz_profile_download, R.drawable.zz_profile_queue};
        // 书架卡片的标题、图标与点击动作按下标一一对应。
        Runnable[] shelfActions = {
                () -> openScreen(ZzFavoritesActivity.class),
                () -> openScreen(ZzHistoryActivity.class),
                () -> openScreen(ZzDownloadActivity.class),
                () -> {
                    // The queue opens through a callback rather than an intent, so it repeats the
                    // guard used in startActivityOnce.
                    if (!navigating && !released) {
                        navigating = true;
                        openQueue.run();
                    }
                }
        };
        // Titles, icons and actions are parallel arrays of four, matched by index.
        for (int i = 0; i < tileTitles.length; i++) {
            View tile = activity.getLayoutInflater().inflate(R.layout.zz_profile_tile, shelf, false);
            ((ImageView) tile.findViewById(R.id.profile_tile_art)).setImageResource(tileIcons[i]);
            ((TextView) tile.findViewById(R.id.profile_tile_title)).setText(tileTitles[i]);
            tile.setContentDescription(activity.getString(tileTitles[i]));
            final Runnable action = shelfActions[i];
            tile.setOnClickListener(view -> action.run());
            shelf.addView(tile);
        }

        // The parent card is throttled by time and not by navigating, so refresh does not reset
        // its guard.
        bindService(R.id.profile_parent, R.drawable.zz_profile_parent, R.string.zz_world_parent,
                R.string.zz_profile_parent_note, R.string.zz_profile_parent_verify, () -> {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastParentClick < PARENT_REPEAT_INTERVAL_MS) {
                        return;
                    }
                    lastParentClick = now;
                    openParent.run();
                });
        bindService(R.id.profile_vip, R.drawable.zz_profile_vip, R.string.zz_world_vip,
                R.string.zz_profile_member_note, R.string.zz_profile_member_action,
                () -> openScreen(ZzVipCenterActivity.class));

        addTool(R.drawable.zz_profile_message, R.string.zz_profile_message, ZzNotifyActivity.class);
        addTool(R.drawable.zz_profile_settings, R.string.zz_profile_settings, ZzSettingsActivity.class);
        addTool(R.drawable.zz_profile_help, R.string.zz_profile_help, ZzHelpActivity.class);

        // The listener fires on every layout pass; comparing sizes keeps applyProfileLayout to
        // real size changes.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (view.getWidth() != viewWidth || view.getHeight() != viewHeight) {
                viewWidth = view.getWidth();
                viewHeight = view.getHeight();
                ProfileLayout.applyProfileLayout(root);
                // Copied to a local because the field is zeroed before the posted runnable runs.
                // Posting defers the scroll until after this layout pass.
                int restoredScroll = savedScroll;
                if (restoredScroll > 0) {
                    savedScroll = 0;
                    root.post(() -> ((NestedScrollView) root.findViewById(R.id.profile_scroll))
                            .scrollTo(0, restoredScroll));
                }
            }
        });
        // 滚动超过 hero 一半高度时导航栏换成纸色背景，否则透明。
        ((NestedScrollView) root.findViewById(R.id.profile_scroll)).setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) (view, x, y, oldX, oldY) ->
                        root.findViewById(R.id.profile_nav).setBackgroundColor(y
                                > root.findViewById(R.id.profile_hero).getHeight() / 2
                                ? activity.getColor(R.color.zz_profile_paper) : 0));
    }

    /**
     * Clears navigating because reaching refresh means the earlier launch is over. Counts reset
     * only when the state key changes, so a refresh for the same user and age keeps the old
     * numbers while they reload.
     */
    public void refresh() {
        navigating = false;
        setCountText(R.id.profile_name, SessionManager.getBabyName().isEmpty()
                ? activity.getString(R.string.zz_home_baby_default) : SessionManager.getBabyName());
        setCountText(R.id.profile_age, SessionManager.getCurrentAgeTier().isEmpty()
                ? activity.getString(R.string.zz_home_choose_age) : SessionManager.getCurrentAgeTier());
        ImageView avatar = root.findViewById(R.id.profile_avatar);
        String avatarUrl = SessionManager.getBabyAvatar(SessionManager.getBabyId());
        // Clearing cancels any earlier avatar request and shows the default image, which stays
        // when the URL is empty.
        Glide.with(activity).clear(avatar);
        avatar.setImageResource(R.drawable.zz_profile_avatar);
        if (!avatarUrl.isEmpty()) {
            // The avatar version is the cache signature, so a new version fetches again even when
            // the URL is unchanged.
            Glide.with(activity).load(avatarUrl).signature(new ObjectKey(
                            SessionManager.getAvatarVersion(SessionManager.getBabyId()))).circleCrop()
                    .placeholder(R.drawable.zz_profile_avatar).error(R.drawable.zz_profile_avatar).into(avatar);
        }
        String currentState = buildStateKey();
        if (!stateKey.equals(currentState)) {
            stateKey = currentState;
            dataLoaded = false;
            showCountsPending();
        }
        loadRecentProgress();
    }

    /**
     * The constructor reads this value back under the same key.
     */
    public void saveState(Bundle outState) {
        outState.putInt("profileScroll", root.findViewById(R.id.profile_scroll).getScrollY());
    }

    /**
     * The running task is not stopped; its result only fails isCurrent and is dropped.
     */
    public void cancelPending() {
        sequence++;
    }

    public void destroy() {
        released = true;
        sequence++;
        executor.shutdownNow();
    }

    /**
     * Takes a new token, then reads age, state and namespace on the UI thread. Without a valid age
     * index it shows a prompt that opens the account page and starts no work. Otherwise the
     * background task loads the progress and the last entry and posts them back. If anything
     * throws, it posts an error message whose tap runs this method again.
     */
    public final void loadRecentProgress() {
        final int currentSequence = ++sequence;
        final int ageIndex = AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier());
        final String currentState = buildStateKey();
        // Captured before the background task so the store opens for the user who was current when
        // the call was made.
        final String namespace = ProfileStore.currentSession().userKey;
        if (ageIndex < 0) {
            showCountsPending();
            showRecent(activity.getString(R.string.zz_profile_need_age), false, ProfilePage.this::openAccountPage);
            return;
        }
        // The spinner shows only when no counts exist for this state; later reloads update the
        // counts in place.
        if (!dataLoaded) {
            showRecent(activity.getString(R.string.zz_profile_reading), true, null);
        }
        executor.execute(() -> {
            try {
                MiCatalog catalog = MiCatalog.loadFromPrefs(activity.getApplicationContext());
                ForestLearningStore storage = new ForestLearningStore(activity.getApplicationContext(), namespace);
                final CompletionProgress progress = CompletionProgress.load(catalog, storage, ageIndex);
                final MiniAppEntry recent = MiniAppEntry.findLast(catalog, storage, ageIndex);
                String recentTitle = "";
                if (recent != null) {
                    JSONObject record = storage.getRecord(recent.key);
                    // The recent title is shown only if the entry's record shows at least one of
                    // these signs of use.
                    if (record.optBoolean("seen") || record.optInt("observation") > 0
                            || record.optBoolean("gameComplete") || record.optBoolean("activityCompleted")) {
                        JSONObject group = catalog.findGroup(recent.target);
                        // Falls back to the raw target when the catalog has no matching group.
                        recentTitle = group == null ? recent.target : group.optString("name");
                    }
                }
                final String finalRecentTitle = recentTitle;
                activity.runOnUiThread(() -> {
                    if (!isCurrent(currentSequence, currentState)) {
                        return;
                    }
                    dataLoaded = true;
                    setCountSpan(R.id.profile_explored, progress.started);
                    setCountSpan(R.id.profile_completed, progress.completed);
                    // A non-empty title selects the recent message with that title. Otherwise
                    // started 0 selects the start message; for example, started 3 with no title
                    // selects continue.
                    showRecent(activity.getString(finalRecentTitle.isEmpty()
                                    ? (progress.started == 0 ? R.string.zz_profile_start : R.string.zz_profile_continue)
                                    : R.string.zz_profile_recent, finalRecentTitle), false,
                            () -> openScreen(ZzForestMiActivity.class));
                });
            } catch (Exception error) {
                // Failures go through the same staleness check, so an old error cannot overwrite
                // newer data.
                activity.runOnUiThread(() -> {
                    if (!isCurrent(currentSequence, currentState)) {
                        return;
                    }
                    dataLoaded = false;
                    showCountsPending();
                    showRecent(activity.getString(R.string.zz_profile_read_error), false,
                            () -> loadRecentProgress());
                });
            }
        });
    }

    /**
     * A change to the session, the user key or the age tier yields a different key and invalidates
     * pending results.
     */
    public final String buildStateKey() {
        return SessionManager.getSessionId() + "|"
                + ProfileStore.currentSession().userKey + "|"
                + SessionManager.getCurrentAgeTier();
    }

    /**
     * A result is applied only if the page is live, the activity is not finishing, no newer load
     * has started and the state matches.
     */
    public final boolean isCurrent(int token, String expectedState) {
        if (released || activity.isFinishing() || token != sequence || !expectedState.equals(buildStateKey())) {
            return false;
        }
        return true;
    }

    public final void bindService(int cardId, int artRes, int titleRes, int noteRes, int actionRes, Runnable action) {
        View card = root.findViewById(cardId);
        ((ImageView) card.findViewById(R.id.profile_service_art)).setImageResource(artRes);
        ((TextView) card.findViewById(R.id.profile_service_title)).setText(titleRes);
        ((TextView) card.findViewById(R.id.profile_service_note)).setText(noteRes);
        ((TextView) card.findViewById(R.id.profile_service_action)).setText(actionRes);
        card.setOnClickListener(view -> action.run());
        // The screen reader reads the title, note and action joined by commas.
        card.setContentDescription(activity.getString(titleRes)
                + "，" + activity.getString(noteRes) + "，" + activity.getString(actionRes));
    }

    public final void showCountsPending() {
        setCountText(R.id.profile_explored, activity.getString(R.string.zz_profile_count_pending));
        setCountText(R.id.profile_completed, activity.getString(R.string.zz_profile_count_pending));
    }

    public final void showRecent(String text, boolean loading, Runnable action) {
        TextView recent = root.findViewById(R.id.profile_recent);
        recent.setText(text);
        // With no action the text is disabled and has no click listener.
        recent.setEnabled(action != null);
        recent.setOnClickListener(action == null ? null : view -> action.run());
        root.findViewById(R.id.profile_loader).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public final void setCountText(int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * The shared guard for every intent launch from this page.
     */
    public final void startActivityOnce(Intent intent) {
        if (!navigating && !released) {
            navigating = true;
            activity.startActivity(intent);
        }
    }

    public final void openScreen(Class<?> screen) {
        startActivityOnce(new Intent(activity, screen));
    }

    /**
     * Text after the first space gets the smaller unit size. If the formatted text were "12
     * items", the span would cover " items", from index 2 to the end; with no space, no span is
     * set.
     */
    public final void setCountSpan(int id, int count) {
        String full = activity.getString(R.string.zz_profile_count, count);
        SpannableString value = new SpannableString(full);
        int split = full.indexOf(' ');
        if (split >= 0) {
            value.setSpan(new AbsoluteSizeSpan(activity.getResources().getDimensionPixelSize(R.dimen.zz_profile_unit)),
                    split, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * Each call appends one row to the tools container, in call order.
     */
    public final void addTool(int icon, int title, Class<?> screen) {
        ViewGroup tools = root.findViewById(R.id.profile_tools);
        View item = activity.getLayoutInflater().inflate(R.layout.zz_profile_tool, tools, false);
        ((ImageView) item.findViewById(R.id.profile_tool_art)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.profile_tool_title)).setText(title);
        item.setOnClickListener(view -> openScreen(screen));
        item.setContentDescription(activity.getString(title));
        tools.addView(item);
    }

    /**
     * Without a user id this opens login; with one, the baby profile.
     */
    public final void openAccountPage() {
        openScreen(SessionManager.getUserId().isEmpty()
                ? ZzLoginActivity.class
                : ZzBabyProfileActivity.class);
    }
}
