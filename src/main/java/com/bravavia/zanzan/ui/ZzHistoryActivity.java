/*
 * Shows the signed-in user's watch and listen history as a list grouped by day, newest first, and
 * lets the user clear it. Each reload first reads up to 100 entries from the local database
 * through ProfileStore, renders them, then fetches up to 100 entries from ZanzanApiClient and
 * merges them into the shared records map. Entries loaded locally keep their progress over remote
 * ones, and durations exist only for local entries. Counters requestSeq and generation, plus the
 * account key from currentKey, let every asynchronous callback detect that it is stale and drop
 * its result. Clearing runs a confirm dialog, then repository.scheduleSync, and empties the list
 * only on success.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ContentSummary;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 观看记录页
 */
public class ZzHistoryActivity extends ZzBaseActivity {

    /**
     * Holds alternating day separators and day groups built by renderList; it is hidden whenever
     * the empty or loading state is shown.
     */
    public LinearLayout listContainer;
    public ZzStateView emptyState;
    public ProfileStore repository;
    public ProfileStore.Session session;
    /**
     * The session's displayName, passed as the user id to the remote fetch; when empty, the remote
     * step is skipped and only local entries are shown.
     */
    public String requestKey;
    /**
     * Raised by reload, refresh, startClearRemote and onDestroy; fetch callbacks capture the value
     * they started with and ignore their result once it differs.
     */
    public int requestSeq;
    /**
     * Blocks a second tap from opening two players; onResume resets it.
     */
    public boolean tapped;
    /**
     * Account key the current list belongs to; when currentKey() no longer matches, reload wipes
     * all cached state.
     */
    public String lastKey = "";
    /**
     * Signature of the last rendered list; renderList skips rebuilding views when it is unchanged.
     */
    public String lastSignature = "";
    /**
     * Set after a successful clear; it stops remote fetches and late remote results until local
     * entries show up again or the account changes.
     */
    public boolean cleared = false;
    public boolean clearing;
    public boolean confirming;
    /**
     * Matched by ClearCallback; raising it makes a pending clear result be ignored.
     */
    public int generation;
    /**
     * Keyed by historyKey. Insertion order does not matter because renderList sorts by updateTime.
     */
    public Map<String, ContentSummary> records = new LinkedHashMap<String, ContentSummary>();
    /**
     * Holds the keys of entries that came from the local database in the latest load; those
     * entries keep their progress against remote data and survive the pruning step in the remote
     * callback.
     */
    public final Set<String> remoteKeys = new HashSet<String>();
    /**
     * Duration in seconds per historyKey, filled only from local items; remote-only entries
     * therefore have no duration and show no progress bar.
     */
    public final Map<String, Integer> progressDurations = new LinkedHashMap<String, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_history);
        // Process-wide repository instance that serves both the local read and the clear.
        repository = ProfileStore.getInstance(this);

        ToolbarHelper.showHeader(
                this,
                R.string.zz_profile_sub_history,
                R.string.zz_profile_sub_history_hint);
        ToolbarHelper.createSubButton(
                this,
                R.id.btn_clear,
                getString(R.string.zz_ui_activity_history_btn_clear));
        // Adds bottom padding for the system inset so the last history row is not covered.
        applyBottomInsetPadding(findViewById(R.id.history_scroll));
        listContainer = (LinearLayout) findViewById(R.id.hist_list);
        emptyState = (ZzStateView) findViewById(R.id.hist_empty);
        // Starts on the empty state with an explore action that routes to the library tab; reload
        // switches it to loading.
        emptyState.showState(
                R.string.zz_state_history_title,
                R.string.zz_state_history_body,
                R.string.zz_state_explore,
                new Runnable() {
                    @Override
                    public void run() {
                        startActivity(ZzWorldActivity.routeIntent(ZzHistoryActivity.this, "library"));
                    }
                });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        TextView clearButton = (TextView) findViewById(R.id.btn_clear);
        clearButton.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_touch));
        // The listener is a static nested class that holds the activity explicitly and drives the
        // confirm-then-clear flow.
        clearButton.setOnClickListener(new ClearClickListener(this));
    }

    @Override
    public void onDestroy() {
        // Raising both counters makes every fetch and clear callback still in flight fail its
        // staleness check after destruction.
        requestSeq++;
        generation++;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a player re-enables taps on history rows.
        tapped = false;
        // While a clear is pending for the same account, a reload would refill the list from local
        // storage under the clear, so it is skipped.
        if (clearing && lastKey.equals(currentKey())) {
            return;
        }
        reload();
    }

    public String currentKey() {
        // Combines session id and user key, e.g. "s1:u9"; any change to either means another
        // account or session.
        return SessionManager.getSessionId() + ":" + ProfileStore.currentSession().userKey;
    }

    public final void reload() {
        session = ProfileStore.currentSession();
        requestKey = session.displayName;
        String key = currentKey();
        // On an account change, drop everything from the previous account: pending clears (via
        // generation), cached entries, markers, durations, rendered views and scroll position.
        if (!TextUtils.equals(lastKey, key)) {
            lastKey = key;
            cleared = false;
            clearing = false;
            generation++;
            updateClearButton(false);
            records.clear();
            remoteKeys.clear();
            progressDurations.clear();
            lastSignature = "";
            if (listContainer != null) {
                listContainer.removeAllViews();
                listContainer.setVisibility(View.GONE);
            }
            ScrollView scrollParent = findScrollParent();
            if (scrollParent != null) {
                scrollParent.scrollTo(0, 0);
            }
        }
        // The local copy is captured by the callback; the field moves on with any later request.
        int requestSeq = ++this.requestSeq;
        if (records.isEmpty()) {
            // With nothing cached, show the loading state until local or remote data arrives.
            showEmpty();
        }
        queryHistory(session, createFetchCallback(requestSeq, key));
    }

    public void queryHistory(ProfileStore.Session session, ProfileStore.RecordListCallback callback) {
        // Asks for at most 100 local entries; the callback may run off the UI thread, so
        // createFetchCallback posts to it.
        repository.listRecordsAsync(session, 100, callback);
    }

    // Local records are loaded first, then the remote history is fetched and merged in.
    public final ProfileStore.RecordListCallback createFetchCallback(final int requestSeq, final String key) {
        return new ProfileStore.RecordListCallback() {
            // Keeps one callback from being processed twice if the repository reports more than
            // once.
            private boolean handled;

            @Override
            public void onRecordsLoaded(final List<PlayHistoryDatabase.HistoryItem> localItems) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handled || !isCurrentRequest(requestSeq, key)) return;
                        handled = true;
                        // Markers and durations are rebuilt from this load alone. Records are
                        // kept, so entries from the previous load stay visible until the remote
                        // result prunes them.
                        remoteKeys.clear();
                        progressDurations.clear();
                        if (localItems != null) {
                            for (PlayHistoryDatabase.HistoryItem item : localItems) {
                                if (item == null || !item.hasContentId()) continue;
                                ContentSummary summary = new ContentSummary();
                                // Local items with no type count as "drama", the same default
                                // historyKey uses.
                                summary.contentType = TextUtils.isEmpty(item.contentType) ? "drama" : item.contentType;
                                summary.contentId = item.contentId;
                                summary.title = item.title;
                                summary.coverUrl = item.coverUrl;
                                summary.lastNo = item.chapterIndex;
                                summary.progress = item.positionSec;
                                summary.finished = item.finished;
                                summary.updateTime = item.updateTime;
                                progressDurations.put(historyKey(summary), Math.max(0, item.durationSec));
                                mergeItem(summary, true);
                            }
                        }
                        // Fresh local data means the history is no longer treated as cleared,
                        // which re-enables the remote fetch below.
                        if (localItems != null && !localItems.isEmpty()) {
                            cleared = false;
                        }
                        if (!records.isEmpty()) {
                            // Renders local entries right away so the list appears before the
                            // network responds.
                            renderList();
                        }
                        // Always chained after the local step, so remote data is merged on top of
                        // local entries and not the other way round.
                        fetchHistory(requestSeq, key);
                    }
                });
            }
        };
    }

    public final void fetchHistory(final int requestSeq, final String key) {
        // With no remote step possible, render what is cached; an empty map ends in the empty
        // state, not the loading spinner.
        if (cleared || session == null || !session.loggedIn || TextUtils.isEmpty(requestKey)) {
            renderList();
            return;
        }
        HttpModuleHandleListener listener = createHttpCallback(requestSeq, key);
        try {
            requestHistory(requestKey, listener);
        } catch (Exception e) {
            listener.onFail(null, e.getMessage());
        }
    }

    public void requestHistory(String userId, HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().fetchHistory(userId, 100, listener);
    }

    public final HttpModuleHandleListener createHttpCallback(final int requestSeq, final String key) {
        return new HttpModuleHandleListener() {
            private boolean handled;

            @Override
            public void onComplete(final Object request, final Object response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A clear that finished while this request was in flight sets cleared, so
                        // the old remote list cannot bring back entries.
                        if (handled || cleared || !isCurrentRequest(requestSeq, key)) return;
                        handled = true;
                        // Any response that is not a List is treated as a failure; showErrorState
                        // only shows anything when no records are cached.
                        if (!(response instanceof List)) {
                            showErrorState();
                            return;
                        }
                        // Drop entries that did not come from the local records before merging the remote list
                        Iterator<String> iterator = records.keySet().iterator();
                        while (iterator.hasNext()) {
                            String localKey = iterator.next();
                            if (!remoteKeys.contains(localKey)) {
                                iterator.remove();
                            }
                        }
                        for (Object object : (List<?>) response) {
                            // Non-map elements are skipped. Missing fields become "" through
                            // textOf or 0 through the parse helpers; an entry whose contentId
                            // comes out empty is then dropped by mergeItem.
                            if (!(object instanceof Map)) continue;
                            Map<?, ?> item = (Map<?, ?>) object;
                            ContentSummary summary = new ContentSummary();
                            summary.contentType = textOf(item.get("contentType"));
                            summary.contentId = textOf(item.get("contentId"));
                            summary.title = textOf(item.get("title"));
                            summary.coverUrl = textOf(item.get("coverUrl"));
                            summary.lastNo = parseIntValue(item.get("lastNo"));
                            summary.progress = parseIntValue(item.get("progress"));
                            summary.finished = parseIntValue(item.get("finished"));
                            summary.updateTime = parseLongValue(item.get("updateTime"));
                            // Merged as remote, so it cannot overwrite progress of an entry loaded
                            // locally.
                            mergeItem(summary, false);
                        }
                        renderList();
                    }
                });
            }

            @Override
            public void onFail(Object request, String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Errors after a clear or for a superseded request are dropped silently.
                        if (handled || cleared || !isCurrentRequest(requestSeq, key)) return;
                        handled = true;
                        showErrorState();
                    }
                });
            }
        };
    }

    /**
     * Valid only if the activity is alive, no newer request has started and the account has not
     * changed. All three are needed, because requestSeq alone does not change on an account switch
     * unless reload runs.
     */
    public final boolean isCurrentRequest(int requestSeq, String key) {
        return !isFinishing() && !isDestroyed()
                && requestSeq == this.requestSeq && key.equals(currentKey());
    }

    /**
     * New keys are inserted as-is. For an existing key, a blank title or cover is filled from the
     * incoming entry. Progress fields are replaced when the incoming entry is local, or when the
     * stored entry is not locally marked and the incoming updateTime is at least as new. Example:
     * stored remote entry at 100 and incoming remote at 100 is replaced (ties go to the later
     * one); stored local entry vs. incoming remote at 200 is kept.
     */
    public final void mergeItem(ContentSummary summary, boolean local) {
        if (summary == null || TextUtils.isEmpty(summary.contentId)) return;
        String key = historyKey(summary);
        ContentSummary current = records.get(key);
        if (current == null) {
            records.put(key, summary);
            if (local) remoteKeys.add(key);
            return;
        }
        if (TextUtils.isEmpty(current.title) && !TextUtils.isEmpty(summary.title)) {
            current.title = summary.title;
        }
        if (TextUtils.isEmpty(current.coverUrl) && !TextUtils.isEmpty(summary.coverUrl)) {
            current.coverUrl = summary.coverUrl;
        }
        boolean currentRemote = remoteKeys.contains(key);
        if (local || (!currentRemote && summary.updateTime >= current.updateTime)) {
            current.lastNo = summary.lastNo;
            current.progress = summary.progress;
            current.finished = summary.finished;
            current.updateTime = summary.updateTime;
            if (local) remoteKeys.add(key);
        }
    }

    /**
     * Missing type defaults to "drama", e.g. type "" and id "42" give "drama|42", so untyped local
     * and remote rows for the same content merge.
     */
    public final String historyKey(ContentSummary item) {
        String type = TextUtils.isEmpty(item.contentType) ? "drama" : item.contentType;
        return type + "|" + item.contentId;
    }

    /**
     * Shows the loading indicator rather than the empty message; the real empty message comes from
     * showEmptyState.
     */
    public void showEmpty() {
        if (emptyState == null) return;
        emptyState.setVisibility(View.VISIBLE);
        emptyState.showLoading();
    }

    public final void showEmptyIfNoRecords() {
        if (records.isEmpty()) showEmpty();
    }

    /**
     * The error view with its retry action appears only when there is nothing to show; with cached
     * entries the failure stays silent.
     */
    public void showErrorState() {
        if (records.isEmpty() && emptyState != null) {
            emptyState.setVisibility(View.VISIBLE);
            emptyState.showError(new Runnable() {
                @Override
                public void run() { refresh(); }
            });
        }
    }

    /**
     * Re-runs only the remote step; local entries stay as they are from the last load.
     */
    public final void refresh() {
        int requestSeq = ++this.requestSeq;
        showEmptyIfNoRecords();
        fetchHistory(requestSeq, currentKey());
    }

    public final void startClearRemote(String key) {
        // Ignores a second request while one is running, a request after the account changed since
        // the dialog opened, and a clear with nothing listed.
        if (clearing || isFinishing() || isDestroyed() || !key.equals(currentKey()) || records.isEmpty()) {
            return;
        }
        int clearGeneration = ++generation;
        // Invalidates any fetch still in flight so its result cannot repopulate the list during or
        // after the clear.
        requestSeq++;
        clearing = true;
        updateClearButton(true);
        ProfileStore.Session current = session;
        ProfileStore.ResultCallback callback = new ClearCallback(this, clearGeneration, key);
        try {
            clearRemote(current, callback);
        } catch (Exception error) {
            callback.onResult(false);
        }
    }

    public void clearRemote(ProfileStore.Session session, ProfileStore.ResultCallback callback) {
        // The clear goes through repository.scheduleSync with the session captured at start; the
        // callback reports success or failure.
        repository.scheduleSync(session, callback);
    }

    public void updateClearButton(boolean loading) {
        TextView button = (TextView) findViewById(R.id.btn_clear);
        if (button == null) return;
        button.setEnabled(!loading);
        // While the clear is running the button is disabled, dimmed to 55% and relabelled; false
        // restores it.
        button.setAlpha(loading ? 0.55f : 1f);
        button.setText(loading ? "清空中…" : "清空");
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public final ScrollView findScrollParent() {
        // Walks up from the list to the nearest ScrollView ancestor; returns null if the list is
        // not inside one or has not been bound yet.
        for (ViewParent parent = listContainer == null ? null : listContainer.getParent();
                parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
        }
        return null;
    }

    public void renderList() {
        // Stale posts or callbacks can reach this after finish; building views then is pointless.
        if (isFinishing() || isDestroyed()) return;
        List<ContentSummary> displays = new ArrayList<ContentSummary>();
        for (ContentSummary item : records.values()) {
            // Entries without a title are kept in records but never displayed; if none have one,
            // the page shows the empty state.
            if (!TextUtils.isEmpty(item.title)) displays.add(item);
        }
        if (displays.isEmpty()) {
            lastSignature = "";
            showEmptyState();
            return;
        }
        Collections.sort(displays, new Comparator<ContentSummary>() {
            @Override
            public int compare(ContentSummary left, ContentSummary right) {
                // Arguments are swapped so larger updateTime comes first, i.e. newest at the top.
                return Long.compare(right.updateTime, left.updateTime);
            }
        });
        final String signature = buildSignature(displays);
        emptyState.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        // Visibility is fixed before this check so a list that went back from empty to an
        // unchanged one still becomes visible.
        if (signature.equals(lastSignature)) return;

        lastSignature = signature;
        final ScrollView scrollParent = findScrollParent();
        // Rebuilding the views resets the scroll offset; it is saved here and restored after
        // layout through post.
        final int scrollY = scrollParent == null ? 0 : scrollParent.getScrollY();
        listContainer.removeAllViews();
        if (scrollParent != null) {
            listContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Only restore if no newer rebuild happened meanwhile, so a stale offset is
                    // never applied to a different list.
                    if (!isFinishing() && !isDestroyed() && signature.equals(lastSignature)) {
                        scrollParent.scrollTo(0, scrollY);
                    }
                }
            });
        }
        listContainer.setBackgroundResource(0);
        listContainer.setPadding(0, 0, 0, 0);

        // Long.MIN_VALUE can never equal a real day start, so the first item always opens a new
        // group.
        long currentDay = Long.MIN_VALUE;
        LinearLayout group = null;
        for (int i = 0; i < displays.size(); i++) {
            ContentSummary item = displays.get(i);
            long day = startOfDay(item.updateTime);
            // Because the list is sorted, all items of one day are contiguous and each day gets
            // exactly one separator and group.
            if (day != currentDay) {
                listContainer.addView(createDaySeparator(formatDayLabel(item.updateTime)));
                group = createDayGroup();
                listContainer.addView(group);
                currentDay = day;
            }
            if (group != null) group.addView(createItemView(item));
        }
    }

    public final String buildSignature(List<ContentSummary> items) {
        StringBuilder value = new StringBuilder();
        // Today's start is part of the signature, so labels like today and yesterday are rebuilt
        // after midnight even if the data did not change.
        value.append(startOfDay(System.currentTimeMillis()));
        for (ContentSummary item : items) {
            String[] fields = {
                    item.contentType,
                    item.contentId,
                    item.title,
                    item.coverUrl,
                    String.valueOf(item.lastNo),
                    String.valueOf(item.progress),
                    String.valueOf(durationOf(item)),
                    String.valueOf(item.finished),
                    String.valueOf(item.updateTime)
            };
            // Length-prefixed so that field boundaries stay unambiguous
            for (int i = 0; i < fields.length; i++) {
                String text = fields[i] == null ? "" : fields[i];
                // Each field is written as "|length:text", e.g. title "ab" becomes "|2:ab"; null
                // fields count as empty.
                value.append('|').append(text.length()).append(':').append(text);
            }
        }
        return value.toString();
    }

    public final long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        // A time of zero or less counts as now, so entries with no timestamp are grouped under
        // today.
        calendar.setTimeInMillis(time > 0 ? time : System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private String formatDayLabel(long updateTime) {
        long today = startOfDay(System.currentTimeMillis());
        long day = startOfDay(updateTime);
        if (day == today) return "今天";
        // Yesterday is today's midnight minus 24 hours in milliseconds; other days get a month-day
        // label.
        if (day == today - 24L * 60L * 60L * 1000L) {
            return "昨天";
        }
        Calendar item = Calendar.getInstance();
        item.setTimeInMillis(day);
        Calendar current = Calendar.getInstance();
        int month = item.get(Calendar.MONTH) + 1;
        int date = item.get(Calendar.DAY_OF_MONTH);
        // The year is left out for dates in the current year and added for earlier ones.
        if (item.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
            return month + "月" + date + "日";
        }
        return item.get(Calendar.YEAR) + "年" + month + "月" + date + "日";
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 10dp at density 1.5 gives 15 + 0.5 = 15.5, truncated
        // to 15.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final View createDaySeparator(String label) {
        TextView separator = new TextView(this, null, 0, R.style.ZzProfileSubSection);
        separator.setText(label);
        // The leaf icon is optional; without it the separator is plain text with the same margins.
        Drawable leaf = ContextCompat.getDrawable(this, R.drawable.zz_profile_leaf);
        if (leaf != null) {
            int size = getResources().getDimensionPixelSize(R.dimen.zz_profile_leaf_size);
            leaf.setBounds(0, 0, size, size);
            separator.setCompoundDrawables(leaf, null, null, null);
            separator.setCompoundDrawablePadding(getResources()
                    .getDimensionPixelSize(R.dimen.zz_profile_books_card_inset));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same gap above and below separates consecutive day blocks evenly.
        int gap = getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_gap);
        params.topMargin = gap;
        params.bottomMargin = gap;
        separator.setLayoutParams(params);
        return separator;
    }

    /**
     * Vertical container for one day's items, filled by renderList.
     */
    public final LinearLayout createDayGroup() {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return group;
    }

    public final View createItemView(final ContentSummary item) {
        View itemView = getLayoutInflater().inflate(
                R.layout.zz_profile_books_history_item, listContainer, false);
        ImageView cover = (ImageView) itemView.findViewById(R.id.books_history_cover);
        // Audio covers are made square by copying the layout height into the width; video covers
        // keep the layout's shape.
        if (item.isAudio()) {
            ViewGroup.LayoutParams params = cover.getLayoutParams();
            params.width = params.height;
            cover.setLayoutParams(params);
        }
        int fallback = item.isAudio()
                ? R.drawable.zz_cover_default_story : R.drawable.zz_cover_default_video;
        // An empty URL is passed as null, so Glide shows the audio or video fallback drawable
        // instead of trying to load "".
        Glide.with(this).load(TextUtils.isEmpty(item.coverUrl) ? null : item.coverUrl)
                .centerCrop().placeholder(fallback).error(fallback).into(cover);
        TextView title = (TextView) itemView.findViewById(R.id.books_history_title);
        title.setText(TextUtils.isEmpty(item.title)
                ? getString(R.string.zz_profile_books_unknown) : item.title);
        TextView subtitle = (TextView) itemView.findViewById(R.id.books_history_subtitle);
        subtitle.setText(buildSubtitle(item));
        int duration = durationOf(item);
        int progress = Math.max(0, item.progress);
        ProgressBar bar = (ProgressBar) itemView.findViewById(R.id.books_history_progress);
        TextView time = (TextView) itemView.findViewById(R.id.books_history_time);
        if (duration > 0) {
            // Progress in per-mille, capped at 1000. Example: 90 s of 600 s gives 90*1000/600 =
            // 150, and the content description reports 15 percent.
            int value = (int) Math.min(1000L, progress * 1000L / duration);
            bar.setProgress(value);
            bar.setContentDescription(getString(R.string.zz_profile_books_progress, value / 10));
            time.setText(getString(R.string.zz_profile_books_duration,
                    formatDuration(Math.min(progress, duration)), formatDuration(duration)));
        } else {
            bar.setVisibility(View.GONE);
            // Without a known duration the bar is hidden, and the elapsed time appears only if
            // some progress exists.
            time.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
            time.setText(getString(R.string.zz_profile_books_elapsed, formatDuration(progress)));
        }
        // The spoken description joins title, subtitle and, if visible, the time text, so screen
        // readers get the full row.
        itemView.setContentDescription(getString(R.string.zz_profile_books_continue, title.getText())
                + "，" + buildSubtitle(item)
                + (time.getVisibility() == View.VISIBLE ? "，" + time.getText() : ""));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openItem(item); }
        });
        return itemView;
    }

    public final int durationOf(ContentSummary item) {
        // Returns 0 for entries with no local duration, which createItemView and buildSignature
        // treat as unknown.
        Integer value = progressDurations.get(historyKey(item));
        return value == null ? 0 : value;
    }

    public final String formatDuration(int seconds) {
        int total = Math.max(0, seconds);
        // Minutes are not wrapped into hours, e.g. 125 gives "2:05" and 3725 gives "62:05";
        // negative input is clamped to "0:00".
        return String.format(Locale.getDefault(), "%d:%02d", total / 60, total % 60);
    }

    public final String buildSubtitle(ContentSummary item) {
        String state;
        // finished equal to 1 marks the entry done; otherwise a positive lastNo names the chapter
        // (audio) or episode (video) reached, and anything else is shown as not started.
        if (item.finished == 1) {
            state = item.isAudio() ? "已听完" : "已看完";
        } else if (item.lastNo > 0) {
            state = (item.isAudio() ? "听到第 " : "看到第 ") + item.lastNo
                    + (item.isAudio() ? " 章" : " 集");
        } else {
            state = "未开始";
        }
        return (item.isAudio() ? "故事" : "短剧") + " · " + state;
    }

    public final void openItem(ContentSummary item) {
        // Ignores double taps, entries without an id, and taps on a list built for an account that
        // is no longer current.
        if (tapped || TextUtils.isEmpty(item.contentId)
                || !lastKey.equals(currentKey())) return;
        tapped = true;
        // Audio entries open the audio player with albumId; everything else opens the video player
        // with dramaId. Both get a non-null title.
        if (item.isAudio()) {
            Intent playerIntent = new Intent(this, ZzAudioPlayerActivity.class);
            playerIntent.putExtra("albumId", item.contentId);
            playerIntent.putExtra("title",
                    item.title != null ? item.title : "");
            startActivity(playerIntent);
        } else {
            Intent playerIntent = new Intent(this, ZzPlayerActivity.class);
            playerIntent.putExtra("dramaId", item.contentId);
            playerIntent.putExtra("title",
                    item.title != null ? item.title : "");
            startActivity(playerIntent);
        }
    }

    public final int parseIntValue(Object v) {
        // Numbers are truncated, e.g. "12.7" gives 12; null, which becomes "null", or any text
        // that does not parse yields 0.
        if (v instanceof Number) return ((Number) v).intValue();
        try { return (int) Double.parseDouble(String.valueOf(v)); } catch (Exception e) { return 0; }
    }

    public final long parseLongValue(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        // Same rules as parseIntValue, but keeps the long range needed for millisecond timestamps.
        try { return (long) Double.parseDouble(String.valueOf(v)); } catch (Exception e) { return 0L; }
    }

    private String textOf(Object value) {
        // Null becomes "", so blank checks on title and cover treat missing fields as empty.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Shows a toast when there is nothing to clear, otherwise a confirmation dialog; confirming
     * blocks a second dialog until this one is dismissed.
     */
    private static final class ClearClickListener implements View.OnClickListener {
        private final ZzHistoryActivity activity;
        ClearClickListener(ZzHistoryActivity activity) { this.activity = activity; }
        @Override
        public void onClick(View view) {
            if (activity.clearing || activity.confirming) return;
            if (activity.records == null || activity.records.isEmpty()) {
                Toast.makeText(activity, "暂无观看记录", Toast.LENGTH_SHORT).show();
                return;
            }
            // The account key is captured now, so confirming after an account switch is rejected
            // by startClearRemote.
            final String key = activity.currentKey();
            activity.confirming = true;
            final ClearClickListener listener = this;
            new CustomDialog.Builder(activity)
                    .setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(android.content.DialogInterface dialog) {
                            // Reset on any dismissal, whether cancelled or confirmed, so the
                            // button works again.
                            listener.activity.confirming = false;
                        }
                    })
                    .setTitle("清空观看记录")
                    .setMessage("确定清空全部观看记录吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清空", new ClearConfirmListener(this, key))
                    .show();
        }
    }

    /**
     * Passes the key captured when the dialog opened to startClearRemote.
     */
    private static final class ClearConfirmListener implements android.content.DialogInterface.OnClickListener {
        private final ClearClickListener clickListener;
        private final String key;
        ClearConfirmListener(ClearClickListener listener, String key) {
            this.clickListener = listener;
            this.key = key;
        }
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            clickListener.activity.startClearRemote(key);
        }
    }

    /**
     * Its requestSeq field holds the generation value from startClearRemote; any later clear,
     * reload with an account change, or destroy raises generation and makes this result be
     * ignored.
     */
    private static final class ClearCallback implements ProfileStore.ResultCallback {
        private final ZzHistoryActivity activity;
        private final int requestSeq;
        private final String key;
        /**
         * One-shot guard so repeated results are processed only once.
         */
        private boolean cleared;
        ClearCallback(ZzHistoryActivity activity, int requestSeq, String key) {
            this.activity = activity;
            this.requestSeq = requestSeq;
            this.key = key;
        }
        @Override
        public void onResult(final boolean success) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cleared || requestSeq != activity.generation || !key.equals(activity.currentKey())
                            || activity.isFinishing() || activity.isDestroyed()) return;
                    cleared = true;
                    // The button is restored before checking success, so a failed clear can be
                    // retried.
                    activity.clearing = false;
                    activity.updateClearButton(false);
                    if (!success) {
                        activity.showToast("未能清空，请重试");
                        return;
                    }
                    // On success the list is emptied locally and cleared blocks remote results
                    // that could bring entries back.
                    activity.cleared = true;
                    activity.records.clear();
                    activity.remoteKeys.clear();
                    activity.progressDurations.clear();
                    // With empty records, renderList ends in showEmptyState.
                    activity.renderList();
                    activity.showToast("已清空");
                }
            });
        }
    }

    /**
     * Unlike showEmpty, this shows the real empty message with the explore action, and removes any
     * rows still in the list.
     */
    public final void showEmptyState() {
        listContainer.removeAllViews();
        listContainer.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
        emptyState.showState(
                R.string.zz_state_history_title,
                R.string.zz_state_history_body,
                R.string.zz_state_explore,
                new Runnable() {
                    @Override
                    public void run() {
                        startActivity(ZzWorldActivity.routeIntent(ZzHistoryActivity.this, "library"));
                    }
                });
    }

}
