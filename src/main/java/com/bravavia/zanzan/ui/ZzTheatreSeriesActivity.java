/*
 * Shows a browsable catalog of theatre videos with three screens: a home page, a filterable search
 * list and a single-series page. Pages of recommendations arrive through the SnapshotLoader client
 * and are merged by PagerState. Each merge turns the collected entries into cards via
 * TheatreCatalog, and render() rebuilds the flat rows list that ScreenAdapter draws in one
 * span-aware grid. Navigation pushes ScreenState objects onto backStack, which is saved to and
 * restored from the instance Bundle together with the page depth. Request and history tokens plus
 * an owner key (session id and user key) make stale or cross-account callbacks drop out.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.RecommendCard;
import com.bravavia.zanzan.data.RecommendationPage;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.SnapshotLoader;

import androidx.annotation.NonNull;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import androidx.core.graphics.Insets;

import androidx.core.widget.TextViewCompat;

public class ZzTheatreSeriesActivity extends ZzBaseActivity {
    /**
     * Values for ScreenState.mode; they select which rows render() builds and which toolbar and
     * controls refreshFilters() shows.
     */
    public static final int HOME = 0;
    public static final int SEARCH = 1;
    public static final int SERIES = 2;

    /**
     * Row view types for ScreenRow.type; ScreenAdapter picks a layout from them, and the span
     * lookup gives REGULAR and GROUP one column while every other type spans the full width.
     */
    public static final int HERO = 0;
    public static final int RESUME = 1;
    public static final int TOPICS = 2;
    public static final int HEADING = 3;
    public static final int REGULAR = 4;
    public static final int SERIES_CARD = 5;
    public static final int STATE = 6;
    public static final int GROUP = 7;

    public final Gson gson = new Gson();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SnapshotLoader client = new SnapshotLoader();
    public final PagerState pager = new PagerState();
    public final List<ScreenRow> rows = new ArrayList<>();
    public final List<ScreenState> backStack = new ArrayList<>();
    public final ScreenAdapter adapter = new ScreenAdapter();
    /**
     * Debounced target for search typing: it rebuilds the rows for the current query, then checks
     * whether a filtered screen needs more pages.
     */
    public final Runnable refreshTask = () -> {
        if (!isAlive()) return;
        render(false);
        maybeAutoLoad();
    };

    public TheatreCatalog catalog;
    public RecyclerView list;
    public EditText searchBox;
    public GridLayoutManager layoutManager;
    public ScreenState screen = new ScreenState();
    /**
     * Cards built from every page merged so far; each screen filters or groups this list rather
     * than fetching its own data.
     */
    public List<TheatreCatalog.VideoCard> works = new ArrayList<>();
    public List<PlayHistoryDatabase.HistoryItem> history = new ArrayList<>();
    public String ownerKey = "";
    /**
     * The pending 30-second timeout for the request in flight, removed once a result is accepted
     * or a reload starts.
     */
    public Runnable timeoutTask;
    /**
     * Incremented for each request, each accepted result, each reload and on destroy; a result is
     * accepted only when it carries the current value, so late, duplicate or timed-out answers are
     * ignored.
     */
    public int requestToken;
    /**
     * Same guard for the asynchronous play-history query, bumped by each fetch and on destroy.
     */
    public int loadToken;
    public boolean loading;
    public boolean hasError;
    public boolean resumed;
    /**
     * Set while a player launch is under way so a double tap cannot start two; cleared again in
     * onResume.
     */
    public boolean opening;
    /**
     * True only while refreshFilters writes the query into the search box, so that write does not
     * count as user typing.
     */
    public boolean suppressTextChange;
    /**
     * True while a restored screen still needs more pages before its saved scroll position can be
     * reapplied.
     */
    public boolean restoring;
    /**
     * Page offset reached before the state was saved; restoring keeps auto-loading until
     * pager.pageOffset reaches it.
     */
    public int savedOffset;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A missing or unparsable catalog asset does not stop the screen; the catalog is then
        // built from null.
        try (InputStreamReader reader = new InputStreamReader(
                getAssets().open("zz_theatre_organization.json"), StandardCharsets.UTF_8)) {
            catalog = new TheatreCatalog(gson.fromJson(reader, TheatreCatalog.VideoIndex.class));
        } catch (Exception ignored) {
            catalog = new TheatreCatalog(null);
        }
        // Saved navigation is reused only when it belongs to the user now signed in; the Bundle
        // stores just the user key under "owner".
        if (state != null && ProfileStore.currentSession().userKey.equals(state.getString("owner"))) {
            try {
                ScreenState saved = gson.fromJson(state.getString("screen"), ScreenState.class);
                if (saved != null) screen = saved;
                List<ScreenState> back = gson.fromJson(state.getString("back"),
                        new TypeToken<List<ScreenState>>() {}.getType());
                if (back != null) backStack.addAll(back);
                savedOffset = state.getInt("offset");
                // Set last, so a parse failure above leaves restoring false and the fresh screen
                // set in the catch is used.
                restoring = true;
            } catch (RuntimeException ignored) {
                screen = new ScreenState();
                backStack.clear();
            }
        }
        setContentView(R.layout.zz_theatre_page);
        setupViews();
        // ownerKey must be set before reload(), because every request captures it and the result
        // is checked against it.
        ownerKey = currentOwner();
        refreshFilters();
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the player allows another work to be opened.
        opening = false;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(!ThemeHelper.isDarkNow(this));
        getWindow().setStatusBarColor(getColor(R.color.zz_theatre_paper));
        getWindow().setNavigationBarColor(getColor(R.color.zz_theatre_paper));
        // A different account since the last visit starts the screen over.
        if (resumed && !currentOwner().equals(ownerKey)) {
            ownerKey = currentOwner();
            screen = new ScreenState();
            backStack.clear();
            history.clear();
            restoring = false;
            savedOffset = 0;
            refreshFilters();
            reload();
        }
        resumed = true;
        // History is refetched on every resume so the resume card reflects playback done
        // meanwhile.
        fetchHistory();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        // While a restore is pending, the scroll fields read from the Bundle are kept instead of
        // being overwritten by the not-yet-restored list position.
        if (!restoring) saveScrollPosition();
        state.putString("screen", gson.toJson(screen));
        state.putString("back", gson.toJson(backStack));
        // The larger value is kept so a save in the middle of a restore still remembers the deeper
        // page count; for example savedOffset 60 with pageOffset 20 stores 60.
        state.putInt("offset", Math.max(savedOffset, pager.pageOffset));
        state.putString("owner", ProfileStore.currentSession().userKey);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onDestroy() {
        // Bumping both tokens makes any request or history callback that arrives after destruction
        // fail its token check.
        requestToken++;
        loadToken++;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Drops a pending debounced search so it cannot render over the screen being returned to.
        handler.removeCallbacks(refreshTask);
        if (!backStack.isEmpty()) {
            // The popped screen carries the scroll position saved when it was left, which
            // restoreScroll reapplies after the rebuild.
            screen = backStack.remove(backStack.size() - 1);
            refreshFilters();
            render(false);
            restoreScroll();
            return;
        }
        // With no history, any non-home screen falls back to a fresh home screen before the
        // activity itself is closed.
        if (screen.mode != HOME) {
            screen = new ScreenState();
            refreshFilters();
            render(false);
            return;
        }
        super.onBackPressed();
    }

    public void setupViews() {
        list = findViewById(R.id.theatre_list);
        searchBox = findViewById(R.id.theatre_search);
        layoutManager = new GridLayoutManager(this, columnCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions past the current rows (possible during a rebuild) are treated as full
                // width.
                return position < rows.size() && (rows.get(position).type == REGULAR
                        || rows.get(position).type == GROUP)
                        ? 1 : layoutManager.getSpanCount();
            }
        });
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // Without item animations, the full rebuilds done by notifyDataSetChanged do not cause
        // animated flicker.
        list.setItemAnimator(null);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View child,
                    @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(child);
                if (position < 0 || position >= rows.size()
                        || rows.get(position).type != REGULAR && rows.get(position).type != GROUP) {
                    return;
                }
                // Spread the page margins and gaps evenly over the card columns.
                int span = layoutManager.getSpanCount();
                int column = layoutManager.getSpanSizeLookup().getSpanIndex(position, span);
                int outer = dimenPixels(R.dimen.zz_theatre_page);
                int gap = dimenPixels(R.dimen.zz_theatre_gap);
                // Gives each column the same total horizontal inset so cards stay equal in width.
                // Example with 2 columns, outer 16 and gap 8: column 0 gets left 16 and right 4,
                // column 1 gets left 4 and right 16, so each totals 20 and the gap between them is
                // 8.
                outRect.left = outer - column * (outer * 2 - gap) / span;
                outRect.right = (outer * 2 + gap * (span - 1)) / span - outRect.left;
                // Home cards sit closer together vertically than those on the search and series
                // screens.
                outRect.bottom = screen.mode == HOME
                        ? dimenPixels(R.dimen.zz_theatre_small) : gap;
            }
        });
        findViewById(R.id.theatre_back).setOnClickListener(view -> onBackPressed());
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (suppressTextChange) return;
                // The query is stored right away, but rows are rebuilt only 180 ms after the last
                // keystroke, because each new keystroke reposts the task.
                screen.query = value.toString();
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 180L);
                findViewById(R.id.theatre_clear).setVisibility(value.length() == 0
                        ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
        searchBox.setOnEditorActionListener((view, action, event) -> {
            // Pressing the keyboard's search action skips the debounce and filters at once.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            handler.removeCallbacks(refreshTask);
            render(false);
            maybeAutoLoad();
            hideKeyboard();
            return true;
        });
        // Clearing goes through the text watcher, so the query update and debounced render happen
        // as for typing.
        findViewById(R.id.theatre_clear).setOnClickListener(view -> searchBox.setText(""));
        findViewById(R.id.theatre_group).setOnClickListener(view -> {
            // The group button sets expanded to true and the expand button sets it to false;
            // render passes the flag to collapseSeries as its compact argument.
            screen.expanded = true;
            render(false);
        });
        findViewById(R.id.theatre_expand).setOnClickListener(view -> {
            screen.expanded = false;
            render(false);
        });
        View root = findViewById(R.id.theatre_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The root absorbs the top and side system bars; the bottom inset becomes list padding
            // so the last rows can scroll above the navigation bar.
            view.setPadding(bars.left, bars.top, bars.right, 0);
            list.setPadding(0, 0, 0, bars.bottom + dimenPixels(R.dimen.zz_theatre_page));
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Infinite scroll runs on search and series screens only: when scrolling down
                // brings the last visible row within five of the end and no load is running,
                // failed or finished.
                if (screen.mode == HOME || dy < 0
                        || layoutManager.findLastVisibleItemPosition() < rows.size() - 5
                        || loading || hasError || pager.endReached) return;
                requestPage();
            }
        });
    }

    /**
     * Starts paging over from the first page: the token bump voids any request in flight, whose
     * own timeout is removed, and the loaded works are cleared.
     */
    private void reload() {
        requestToken++;
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        pager.reset();
        works.clear();
        loading = false;
        hasError = false;
        requestPage();
    }

    private void requestPage() {
        // At most one page request is in flight; the loading flag is cleared only by an accepted
        // result.
        if (loading || pager.endReached || !isAlive()) return;
        loading = true;
        hasError = false;
        // The token and owner captured here travel with the listener and the timeout and are
        // checked again in onLoadResult.
        final int token = ++requestToken;
        final String owner = ownerKey;
        // A request without an answer after 30 seconds counts as failed.
        timeoutTask = () -> onLoadResult(token, owner, null);
        handler.postDelayed(timeoutTask, 30_000L);
        // Renders at once so the state row shows a progress indicator while the page loads.
        render(true);
        try {
            fetchPage(pager.pageOffset, new PageListener(this, token, owner));
        } catch (RuntimeException ignored) {
            // A call that throws synchronously goes down the same failure path as a timeout.
            onLoadResult(token, owner, null);
        }
    }

    public void fetchPage(int offset, HttpModuleHandleListener listener) {
        client.fetchRecommended("theatre.pig", "", "all", offset, listener);
    }

    /**
     * Static class holding the activity reference; it forwards one result per request to the main
     * thread.
     */
    private static final class PageListener implements HttpModuleHandleListener {
        private final ZzTheatreSeriesActivity activity;
        private final int requestId;
        private final String owner;
        private boolean done;

        private PageListener(ZzTheatreSeriesActivity activity, int requestId, String owner) {
            this.activity = activity;
            this.requestId = requestId;
            this.owner = owner;
        }

        @Override
        public void onComplete(Object request, Object result) {
            activity.runOnUiThread(() -> {
                // done is read and set only inside runOnUiThread, so the first of onComplete or
                // onFail wins and any later callback for the same request is dropped.
                if (done) return;
                done = true;
                // A result that is not a RecommendationPage is reported as null, the same as a
                // failure.
                activity.onLoadResult(requestId, owner, result instanceof RecommendationPage
                        ? (RecommendationPage) result : null);
            });
        }

        @Override
        public void onFail(Object result, String message) {
            activity.runOnUiThread(() -> {
                if (done) return;
                done = true;
                activity.onLoadResult(requestId, owner, null);
            });
        }
    }

    public final void onLoadResult(int requestId, String owner, RecommendationPage page) {
        // Accepts only the answer to the latest request while it is still marked loading; the
        // timeout and the listener share this check, so whichever arrives second is ignored.
        if (requestId != requestToken || !loading || !isAlive()) return;
        // If the account changed while the page loaded, the result is discarded and the screen
        // starts over for the new owner.
        if (!owner.equals(currentOwner())) {
            ownerKey = currentOwner();
            screen = new ScreenState();
            backStack.clear();
            history.clear();
            restoring = false;
            savedOffset = 0;
            refreshFilters();
            reload();
            return;
        }
        // A 409 after the first page restarts loading from the beginning.
        if (page != null && page.code == 409 && pager.pageOffset > 0) {
            reload();
            return;
        }
        // Accepting the result cancels its timeout and bumps the token so no second answer for
        // this request can be applied.
        handler.removeCallbacks(timeoutTask);
        requestToken++;
        loading = false;
        // mergePage reports success as true; a null page from a failure or timeout sets hasError
        // and leaves previously loaded works in place.
        hasError = !pager.mergePage(page);
        works = catalog.toCards(pager.entries.values());
        render(true);
        // A restore ends on an error, or once paging has reached the saved depth or the end; only
        // then is the saved scroll position applied to the fuller list.
        if (restoring) {
            if (hasError) {
                restoring = false;
                restoreScroll();
            } else if (pager.endReached || pager.pageOffset >= savedOffset) {
                restoring = false;
                restoreScroll();
            }
        }
        if (!hasError && !pager.endReached) {
            // Posted rather than called directly so the rebuild just done completes before another
            // page may be requested.
            handler.post(this::maybeAutoLoad);
        }
    }

    private void fetchHistory() {
        final int token = ++loadToken;
        final String owner = ownerKey;
        // Fetches up to 200 play records for the current session; the callback is ignored if the
        // activity is gone, a newer fetch started or the owner changed.
        ProfileStore.getInstance(this).listRecordsAsync(
                ProfileStore.currentSession(), 200, items -> {
                    if (!isAlive() || token != loadToken || !owner.equals(currentOwner())) return;
                    history = items == null ? new ArrayList<>() : items;
                    // Only the home screen shows history-derived content (the resume card), so
                    // other screens skip the rebuild.
                    if (screen.mode == HOME) render(true);
                });
    }

    private void render(boolean preserveScroll) {
        if (list == null) return;
        // The first visible row and its offset below the list's top padding are captured before
        // the rows are cleared, so preserveScroll can put the same row back at the same spot.
        int position = layoutManager.findFirstVisibleItemPosition();
        View first = layoutManager.findViewByPosition(position);
        int distance = first == null ? 0 : first.getTop() - list.getPaddingTop();
        rows.clear();
        // Filtering by topic, query and all-series runs for every mode, as the count label and the
        // empty check also use it.
        List<TheatreCatalog.VideoCard> filtered = catalog.filterCards(
                works, screen.topic, screen.query, screen.allSeries);
        if (screen.mode == HOME) {
            rows.add(new ScreenRow(HERO, null));
            rows.add(new ScreenRow(RESUME, findResumeWork()));
            rows.add(new ScreenRow(TOPICS, null));
            // Home layout: hero, resume card, topic grid, then one row of the first works (column
            // count) under a heading whose action 1 opens all works.
            addHeading(R.string.zz_theatre_stories_title, 1);
            // Keys of works already placed are collected here and handed to each topic section,
            // which adds its own picks to the set.
            Set<String> seen = new LinkedHashSet<>();
            for (TheatreCatalog.VideoCard work : catalog.takeFirst(works, columnCount())) {
                rows.add(new ScreenRow(REGULAR, work));
                seen.add(work.key);
            }
            List<TheatreCatalog.SeriesGroup> series = catalog.groupSeries(works);
            if (!series.isEmpty()) {
                // Up to three series cards; the heading gets its "all series" action (flag 2) only
                // when more than three series exist.
                addHeading(R.string.zz_theatre_series_title, series.size() > 3 ? 2 : 0);
                for (int i = 0; i < Math.min(3, series.size()); i++) {
                    rows.add(new ScreenRow(SERIES_CARD, series.get(i)));
                }
            }
            addTopicSection(R.string.zz_theatre_recommend_nature, "nature", seen);
            addTopicSection(R.string.zz_theatre_recommend_thinking, "thinking", seen);
        } else if (screen.mode == SEARCH) {
            boolean compact = screen.expanded;
            for (Object value : catalog.collapseSeries(filtered, compact)) {
                rows.add(new ScreenRow(value instanceof TheatreCatalog.SeriesGroup
                        ? GROUP : REGULAR, value));
            }
        } else {
            TheatreCatalog.SeriesGroup selected = findSelectedSeries();
            if (selected != null) {
                rows.add(new ScreenRow(SERIES_CARD, selected));
                // Cards with season above 0 come first under a regular heading added once;
                // season-0 cards follow under a special heading, or under a generic items heading
                // when no regular card was shown. Cards with a negative season appear in neither
                // loop.
                int id = 0;
                for (TheatreCatalog.VideoCard work : selected.cards) {
                    if (work.season > 0) {
                        if (id == 0) {
                            addHeading(R.string.zz_theatre_regular, 0);
                            id = 1;
                        }
                        rows.add(new ScreenRow(REGULAR, work));
                    }
                }
                int special = 0;
                for (TheatreCatalog.VideoCard work : selected.cards) {
                    if (work.season == 0) {
                        if (special == 0) {
                            addHeading(id != 0 ? R.string.zz_theatre_special
                                    : R.string.zz_theatre_series_items, 0);
                            special = 1;
                        }
                        rows.add(new ScreenRow(REGULAR, work));
                    }
                }
            }
        }
        // Empty means no works on home, no filtered match on search, or no group for the selected
        // series id on the series screen.
        boolean empty = screen.mode == HOME ? works.isEmpty() : screen.mode == SEARCH
                ? filtered.isEmpty() : findSelectedSeries() == null;
        // The trailing state row is shown while loading, after an error, while more pages remain,
        // or when there is nothing to show; its payload is the empty flag.
        if (loading || hasError || !pager.endReached || empty) {
            rows.add(new ScreenRow(STATE, empty));
        }
        ((TextView) findViewById(R.id.theatre_title)).setText(
                screen.mode == SERIES && findSelectedSeries() != null
                        ? findSelectedSeries().seriesName
                        : getString(screen.mode == SERIES ? R.string.zz_theatre_title
                        : screen.topic.isEmpty() ? screen.allSeries
                        ? R.string.zz_theatre_all_series : R.string.zz_theatre_all_works
                        : topicLabelRes(screen.topic)));
        ((TextView) findViewById(R.id.theatre_count)).setText(getString(pager.endReached
                        ? (screen.query.isEmpty() ? R.string.zz_theatre_count
                        : R.string.zz_theatre_matched_count)
                        : (screen.query.isEmpty() ? R.string.zz_theatre_partial_count
                        : R.string.zz_theatre_partial_match), filtered.size()));
        findViewById(R.id.theatre_group).setSelected(screen.expanded);
        findViewById(R.id.theatre_expand).setSelected(!screen.expanded);
        adapter.notifyDataSetChanged();
        // With preserveScroll off, the list jumps to the top, except during a restore, when
        // restoreScroll will position it later.
        if (preserveScroll && position >= 0) {
            layoutManager.scrollToPositionWithOffset(position, distance);
        } else if (!restoring) {
            list.scrollToPosition(0);
        }
    }

    public final void maybeAutoLoad() {
        // The plain home and search screens only load more on demand.
        if (isAlive() && !loading && !hasError && !pager.endReached
                && (restoring || screen.mode == SERIES
                || !screen.query.trim().isEmpty() || !screen.topic.isEmpty()
                || screen.allSeries
                || (screen.mode == HOME && works.size() < columnCount()))) {
            requestPage();
        }
    }

    public final void restoreScroll() {
        // Posted so the scroll is applied after the layout pass that follows the rebuilt rows.
        if (list != null) list.post(() -> {
            if (isAlive()) layoutManager.scrollToPositionWithOffset(
                    Math.max(0, screen.scrollPos), screen.scrollOffset);
        });
    }

    public final void saveScrollPosition() {
        if (layoutManager == null || list == null) return;
        int position = layoutManager.findFirstVisibleItemPosition();
        // Nothing is saved while no row is laid out, keeping the previous values.
        if (position < 0) return;
        screen.scrollPos = position;
        View first = layoutManager.findViewByPosition(position);
        screen.scrollOffset = first == null ? 0 : first.getTop() - list.getPaddingTop();
    }

    private int columnCount() {
        // Grid columns by width: 900 dp or more gives 4, 600 to 899 gives 3, below that 2; for
        // example 700 dp gives 3.
        return screenWidthDp() >= 900 ? 4 : screenWidthDp() >= 600 ? 3 : 2;
    }

    public final int screenWidthDp() {
        return getResources().getConfiguration().screenWidthDp;
    }

    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    public final int dimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    private int toPx(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public String currentOwner() {
        // Combines session id and user key, so a change in either counts as a different owner and
        // resets the screen.
        return SessionManager.getSessionId() + ":" + ProfileStore.currentSession().userKey;
    }

    private void hideKeyboard() {
        if (searchBox != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            searchBox.clearFocus();
        }
    }

    public final TheatreCatalog.SeriesGroup findSelectedSeries() {
        // Looks the series up among groups rebuilt from the loaded works; null until the page
        // containing it has been merged.
        for (TheatreCatalog.SeriesGroup series : catalog.groupSeries(works)) {
            if (series.seriesId.equals(screen.series)) return series;
        }
        return null;
    }

    public final TheatreCatalog.VideoCard findResumeWork() {
        TheatreCatalog.VideoCard best = null;
        // Starts at -1 so any matching record can win; the candidate becomes best only when its
        // content id matches a loaded work.
        long updated = -1L;
        for (PlayHistoryDatabase.HistoryItem item : history) {
            // Candidates are unfinished drama records at least 5 seconds in; among them the one
            // with the latest update time whose work is loaded is returned.
            if ("drama".equals(item.contentType) && item.finished == 0
                    && item.positionSec >= 5 && item.updateTime > updated) {
                for (TheatreCatalog.VideoCard work : works) {
                    if (work.video.id.equals(item.contentId)) {
                        best = work;
                        updated = item.updateTime;
                        break;
                    }
                }
            }
        }
        return best;
    }

    public final void refreshFilters() {
        if (list == null) return;
        // The toolbar is hidden on home, and the search controls are shown only on the search
        // screen.
        findViewById(R.id.theatre_toolbar).setVisibility(screen.mode == HOME
                ? View.GONE : View.VISIBLE);
        findViewById(R.id.theatre_controls).setVisibility(screen.mode == SEARCH
                ? View.VISIBLE : View.GONE);
        suppressTextChange = true;
        searchBox.setText(screen.query);
        searchBox.setSelection(searchBox.length());
        suppressTextChange = false;
        findViewById(R.id.theatre_clear).setVisibility(screen.query.isEmpty()
                ? View.GONE : View.VISIBLE);
        ViewGroup topics = findViewById(R.id.theatre_filters);
        // The chip row is rebuilt every time so the selected state follows the current screen's
        // topic; the empty key stands for all topics.
        topics.removeAllViews();
        addChip(topics, "", R.string.zz_theatre_all_topics);
        for (String topic : TheatreCatalog.TOPIC_KEYS) {
            addChip(topics, topic, topicLabelRes(topic));
        }
    }

    public final void addChip(ViewGroup parent, String key, int label) {
        TextView chip = (TextView) getLayoutInflater()
                .inflate(R.layout.zz_theatre_chip, parent, false);
        chip.setText(label);
        chip.setTag(key);
        // The tag holds the topic key so the click handler can reselect chips without rebuilding
        // them.
        chip.setSelected(key.equals(screen.topic));
        ViewGroup.MarginLayoutParams params =
                (LinearLayout.LayoutParams) chip.getLayoutParams();
        params.setMarginEnd(dimenPixels(R.dimen.zz_theatre_space));
        parent.addView(chip, params);
        chip.setOnClickListener(view -> {
            screen.topic = key;
            // Updates selection across the existing chips in place, then refilters and loads more
            // if the filter needs it.
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(key.equals(parent.getChildAt(i).getTag()));
            }
            render(false);
            maybeAutoLoad();
        });
    }

    public final void addHeading(int title, int action) {
        ScreenRow row = new ScreenRow(HEADING, null);
        row.titleRes = title;
        // Action flag for the heading's "all" link: 0 hides it, 2 opens all series, 3 opens the
        // row's topic, and any other value opens all works.
        row.flag = action;
        rows.add(row);
    }

    public final void addTopicSection(int title, String topic, Set<String> seen) {
        List<TheatreCatalog.VideoCard> picks = catalog.pickRecommendations(
                works, topic, seen, columnCount());
        // A topic with no picks adds neither a heading nor cards.
        if (picks.isEmpty()) return;
        ScreenRow heading = new ScreenRow(HEADING, topic);
        heading.titleRes = title;
        // Flag 3 makes the heading's "all" link open this topic, which is stored as the row
        // payload.
        heading.flag = 3;
        rows.add(heading);
        for (TheatreCatalog.VideoCard work : picks) {
            rows.add(new ScreenRow(REGULAR, work));
            seen.add(work.key);
        }
    }

    public final void openSearch(String topic, String query, boolean allSeries) {
        ScreenState next = new ScreenState();
        next.mode = SEARCH;
        next.topic = topic;
        next.query = query;
        next.allSeries = allSeries;
        pushScreen(next);
    }

    public final void openTopicScreen(String topic) {
        ScreenState next = new ScreenState();
        next.mode = SEARCH;
        next.topic = topic;
        // Topic screens start in the non-expanded setting, while a plain ScreenState defaults to
        // expanded.
        next.expanded = false;
        pushScreen(next);
    }

    public final void openSeries(TheatreCatalog.SeriesGroup series) {
        ScreenState next = new ScreenState();
        next.mode = SERIES;
        next.series = series.seriesId;
        pushScreen(next);
    }

    /**
     * Saves the current scroll before pushing so returning with back restores it, and cancels any
     * pending search render from the old screen.
     */
    public final void pushScreen(ScreenState next) {
        saveScrollPosition();
        backStack.add(screen);
        screen = next;
        hideKeyboard();
        handler.removeCallbacks(refreshTask);
        refreshFilters();
        render(false);
        maybeAutoLoad();
    }

    public void openWork(TheatreCatalog.VideoCard work, boolean resume) {
        // Ignored while a launch is pending, for a null card, or when the account changed since
        // the screen was built.
        if (opening || work == null || !ownerKey.equals(currentOwner())) return;
        opening = true;
        // The selected video is passed to the routed activity as JSON; a resume launch adds the
        // continue extra.
        Intent intent = ZzWorldActivity.routeIntent(this, "album")
                .putExtra("item", gson.toJson(work.video));
        if (resume) intent.putExtra("zz_world_continue", true);
        startActivity(intent);
    }

    /**
     * Plain fields so Gson can serialize it for the saved Bundle and back stack; scrollPos and
     * scrollOffset hold the first visible row and its pixel offset.
     */
    public static final class ScreenState {
        public int mode;
        public int scrollPos;
        public int scrollOffset;
        public boolean allSeries;
        public String topic = "";
        public String query = "";
        public String series = "";
        public boolean expanded = true;
    }

    /**
     * One grid entry; payload holds a VideoCard, SeriesGroup, topic key or Boolean, depending on
     * type.
     */
    public static final class ScreenRow {
        public int titleRes;
        public int flag;
        public int type;
        public Object payload;

        public ScreenRow(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    public final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // REGULAR and GROUP, and any other type, share the work card layout.
            int layout = type == HERO ? R.layout.zz_theatre_hero
                    : type == RESUME ? R.layout.zz_theatre_utility
                    : type == TOPICS ? R.layout.zz_theatre_topics
                    : type == HEADING ? R.layout.zz_theatre_heading
                    : type == SERIES_CARD ? R.layout.zz_theatre_series
                    : type == STATE ? R.layout.zz_theatre_state
                    : R.layout.zz_theatre_work;
            View view = getLayoutInflater().inflate(layout, parent, false);
            // Binding reads views by id from itemView, so a bare anonymous holder suffices.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScreenRow row = rows.get(position);
            View view = holder.itemView;
            if (row.type == HERO) {
                TextViewCompat.setLineHeight(view.findViewById(R.id.theatre_hero_title),
                        dimenPixels(R.dimen.zz_theatre_hero_leading));
                view.findViewById(R.id.theatre_back).setOnClickListener(item -> onBackPressed());
            } else if (row.type == RESUME) {
                bindHeader(view, (TheatreCatalog.VideoCard) row.payload);
            } else if (row.type == TOPICS) {
                bindTopics(view);
            } else if (row.type == HEADING) {
                // Headings without an action use the shorter line height; those with an "all" link
                // use the touch-target height.
                view.setMinimumHeight(dimenPixels(row.flag == 0
                        ? R.dimen.zz_theatre_heading_line : R.dimen.zz_theatre_touch));
                ((TextView) view.findViewById(R.id.theatre_heading)).setText(row.titleRes);
                View all = view.findViewById(R.id.theatre_all);
                all.setVisibility(row.flag == 0 ? View.GONE : View.VISIBLE);
                // Flag 3 opens the heading's topic, flag 2 all series, otherwise all works.
                all.setOnClickListener(item -> {
                    if (row.flag == 3) openTopicScreen((String) row.payload);
                    else openSearch("", "", row.flag == 2);
                });
            } else if (row.type == REGULAR || row.type == GROUP) {
                bindCard(view, row.payload);
            } else if (row.type == SERIES_CARD) {
                bindSeries(view, (TheatreCatalog.SeriesGroup) row.payload);
            } else if (row.type == STATE) {
                // State rows always carry a Boolean payload built in render, so the unboxing cast
                // is safe from null.
                bindState(view, (Boolean) row.payload);
            }
        }
    }

    /**
     * Binds the home utility row: a resume card when there is one to continue, and a search entry
     * beside it or below it.
     */
    public final void bindHeader(View view, TheatreCatalog.VideoCard resume) {
        view.findViewById(R.id.theatre_resume).setVisibility(resume == null
                ? View.GONE : View.VISIBLE);
        View search = view.findViewById(R.id.theatre_search_entry);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) search.getLayoutParams();
        // From 720 dp the search entry sits beside the resume card and gets a start margin;
        // narrower screens stack it below with a top margin. Either margin is zero when no resume
        // card is shown.
        if (screenWidthDp() >= 720) {
            params.setMarginStart(resume == null ? 0 : dimenPixels(R.dimen.zz_theatre_gap));
        } else {
            params.topMargin = resume == null ? 0 : dimenPixels(R.dimen.zz_theatre_space);
        }
        search.setLayoutParams(params);
        search.setOnClickListener(item -> {
            openSearch("", "", false);
            searchBox.requestFocus();
            // Showing the keyboard is posted so it runs after the new screen and focus are in
            // place.
            searchBox.post(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT));
        });
        if (resume == null) return;
        ((TextView) view.findViewById(R.id.theatre_continue_title)).setText(
                resume.seriesId.isEmpty() ? resume.shortTitle
                        : resume.seriesName.replace("小猪赞赞", "") + " · " + resume.partName);
        loadImage(view.findViewById(R.id.theatre_continue_image),
                resume.video, topicDrawable(resume.topic));
        view.findViewById(R.id.theatre_continue_action)
                .setOnClickListener(item -> openWork(resume, true));
    }

    public final void bindTopics(View view) {
        List<String> topics = Arrays.asList(TheatreCatalog.TOPIC_KEYS);
        view.setVisibility(View.VISIBLE);
        RecyclerView grid = view.findViewById(R.id.theatre_topics);
        float scale = getResources().getConfiguration().fontScale;
        // Topic tile columns: 5 on screens of 600 dp or more and 3 below, dropping to 3 and 2 when
        // the font scale exceeds 1.25.
        int span = screenWidthDp() >= 600 ? (scale > 1.25f ? 3 : 5)
                : (scale > 1.25f ? 2 : 3);
        grid.setLayoutManager(new GridLayoutManager(this, span));
        grid.setItemAnimator(null);
        // The holder can be rebound, so the spacing decoration is added only the first time.
        if (grid.getItemDecorationCount() == 0) {
            grid.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View child,
                        @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    int position = parent.getChildAdapterPosition(child);
                    int columns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
                    int gap = dimenPixels(R.dimen.zz_theatre_topic_gap);
                    int column = position % columns;
                    // Splits the gap so every tile keeps equal width; with 3 columns and gap 12,
                    // columns get left 0, 4, 8 and right 8, 4, 0, leaving 12 between neighbours.
                    outRect.left = gap * column / columns;
                    outRect.right = gap - (gap * (column + 1) / columns);
                    outRect.bottom = screen.mode == HOME
                            ? dimenPixels(R.dimen.zz_theatre_small) : gap;
                }
            });
        }
        grid.setAdapter(new TopicAdapter(topics));
    }

    public final void bindCard(View view, Object payload) {
        // A GROUP row carries a SeriesGroup and shows its first card's image with the series name;
        // a REGULAR row carries a VideoCard.
        TheatreCatalog.SeriesGroup series = payload instanceof TheatreCatalog.SeriesGroup
                ? (TheatreCatalog.SeriesGroup) payload : null;
        TheatreCatalog.VideoCard work = series == null
                ? (TheatreCatalog.VideoCard) payload : series.cards.get(0);
        // An episode in a series is titled by its part name, a standalone work by its short title,
        // and an empty title falls back to a placeholder string.
        String title = series == null ? (work.seriesId.isEmpty()
                ? work.shortTitle : work.partName) : series.seriesName;
        view.findViewById(R.id.theatre_play).setVisibility(series == null
                ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.theatre_name)).setText(
                title.isEmpty() ? getString(R.string.zz_theatre_unnamed) : title);
        view.findViewById(R.id.theatre_meta).setVisibility(screen.mode == HOME
                ? View.GONE : View.VISIBLE);
        view.setBackgroundResource(screen.mode == HOME
                ? R.drawable.zz_theatre_plain_card : R.drawable.zz_theatre_card);
        ((TextView) view.findViewById(R.id.theatre_meta)).setText(series == null
                ? (work.seriesId.isEmpty() ? getString(work.topic.isEmpty()
                ? R.string.zz_theatre_video : topicLabelRes(work.topic)) : work.seriesName)
                : getString(R.string.zz_theatre_series_count, series.cards.size()));
        loadImage(view.findViewById(R.id.theatre_cover), work.video, topicDrawable(work.topic));
        view.setContentDescription(getString(series == null
                ? R.string.zz_theatre_open_work : R.string.zz_theatre_open_series, title));
        view.setOnClickListener(item -> {
            if (series == null) openWork(work, false);
            else openSeries(series);
        });
    }

    public final void bindSeries(View view, TheatreCatalog.SeriesGroup series) {
        ((TextView) view.findViewById(R.id.theatre_series_name)).setText(series.seriesName);
        ImageView cover = view.findViewById(R.id.theatre_series_image);
        // This one series id uses a bundled cover image; every other series uses its first card's
        // image.
        if ("zanzan-treehouse".equals(series.seriesId)) {
            loadCover(cover, "", R.drawable.zz_theatre_series_treehouse);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            loadImage(cover, series.cards.get(0).video, R.drawable.zz_theatre_topic_english);
        }
        ((TextView) view.findViewById(R.id.theatre_series_sub)).setText(
                "zanzan-treehouse".equals(series.seriesId)
                        ? getString(R.string.zz_theatre_series_sub)
                        : getString(R.string.zz_theatre_series_count, series.cards.size()));
        ViewGroup seasons = view.findViewById(R.id.theatre_seasons);
        seasons.removeAllViews();
        if (screen.mode == HOME) {
            // At most five season chips on the home screen.
            int child = 0;
            for (TheatreCatalog.VideoCard work : series.cards) {
                // Only cards with a positive season become chips, and the counter stops after
                // five; it advances only for those cards.
                if (work.season <= 0 || child++ >= 5) continue;
                TextView chip = (TextView) getLayoutInflater()
                        .inflate(R.layout.zz_theatre_chip, seasons, false);
                chip.setText(work.partName);
                chip.setBackgroundResource(R.drawable.zz_theatre_compact_chip);
                chip.setContentDescription(getString(
                        R.string.zz_theatre_open_work, series.seriesName + " " + work.partName));
                chip.setOnClickListener(item -> openWork(work, false));
                ViewGroup.MarginLayoutParams params =
                        (LinearLayout.LayoutParams) chip.getLayoutParams();
                params.setMarginEnd(dimenPixels(R.dimen.zz_theatre_small));
                seasons.addView(chip, params);
            }
        }
        ((View) seasons.getParent()).setVisibility(seasons.getChildCount() > 0
                ? View.VISIBLE : View.GONE);
        TextView action = view.findViewById(R.id.theatre_enter);
        action.setText(screen.mode == SERIES ? R.string.zz_theatre_series_feed
                : R.string.zz_theatre_enter_series);
        // On the series screen the button opens a search for the series name; elsewhere it opens
        // the series screen.
        action.setOnClickListener(item -> {
            if (screen.mode == SERIES) {
                ScreenState next = new ScreenState();
                next.mode = SEARCH;
                next.query = series.seriesName;
                next.expanded = false;
                pushScreen(next);
            } else {
                openSeries(series);
            }
        });
    }

    public final void bindState(View view, boolean empty) {
        TextView title = view.findViewById(R.id.theatre_state_title);
        TextView sub = view.findViewById(R.id.theatre_state_sub);
        TextView action = view.findViewById(R.id.theatre_state_action);
        // The progress indicator and the action button are mutually exclusive, depending on
        // loading.
        view.findViewById(R.id.theatre_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
        action.setVisibility(loading ? View.GONE : View.VISIBLE);
        sub.setVisibility(View.VISIBLE);
        if (loading) {
            // The loading title differs depending on whether any works were loaded yet.
            title.setText(works.isEmpty() ? R.string.zz_theatre_loading
                    : R.string.zz_theatre_loading_more);
            sub.setVisibility(View.GONE);
        } else if (hasError) {
            title.setText(R.string.zz_theatre_error);
            sub.setText(R.string.zz_theatre_error_hint);
            action.setText(R.string.zz_theatre_retry);
            // Retry and load-more both call requestPage, which continues from the current page
            // offset rather than starting over.
            action.setOnClickListener(item -> requestPage());
        } else if (!pager.endReached) {
            title.setText(R.string.zz_theatre_more);
            sub.setVisibility(View.GONE);
            action.setText(R.string.zz_theatre_more);
            action.setOnClickListener(item -> requestPage());
        } else {
            title.setText(screen.mode == HOME ? R.string.zz_theatre_empty_home
                    : screen.mode == SERIES ? R.string.zz_theatre_series_unavailable
                    : R.string.zz_theatre_empty);
            sub.setText(screen.mode == HOME ? R.string.zz_theatre_empty_home_hint
                    : R.string.zz_theatre_empty_hint);
            action.setText(screen.mode == SEARCH ? R.string.zz_theatre_reset
                    : R.string.zz_theatre_retry);
            // On search, the button clears query, topic and all-series filters; on home and series
            // it reloads every page from the start.
            action.setOnClickListener(item -> {
                if (screen.mode == SEARCH) {
                    screen.query = "";
                    screen.topic = "";
                    screen.allSeries = false;
                    refreshFilters();
                    render(false);
                } else {
                    reload();
                }
            });
        }
    }

    public void loadCover(ImageView image, String url, int fallback) {
        // A blank URL clears any earlier Glide request on this view so a late image cannot replace
        // the fallback.
        if (TheatreCatalog.trimOrEmpty(url).isEmpty()) {
            Glide.with(this).clear(image);
            image.setImageResource(fallback);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return;
        }
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundResource(R.drawable.zz_theatre_image_clip);
        image.setClipToOutline(true);
        Glide.with(this).load(url).placeholder(fallback).error(fallback)
                .transform(new CenterCrop(), new RoundedCorners(dimenPixels(R.dimen.zz_theatre_image_radius)))
                .into(image);
    }

    public final void loadImage(ImageView image, RecommendCard card, int fallback) {
        image.setBackgroundResource(R.drawable.zz_theatre_image_clip);
        image.setClipToOutline(true);
        // Both the card's image URL from getCardImageUrl and its imgUrl field are passed, with the
        // fallback drawable and the corner radius.
        ImageLoader.loadImage(image, card.getCardImageUrl(), card.imgUrl, fallback,
                dimenPixels(R.dimen.zz_theatre_image_radius));
    }

    private final class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List topics;

        TopicAdapter(List topics) {
            this.topics = topics;
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = getLayoutInflater().inflate(R.layout.zz_theatre_topic, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Tapping a tile opens a search filtered to that topic.
            String topic = (String) topics.get(position);
            ((TextView) holder.itemView.findViewById(R.id.theatre_topic_name))
                    .setText(topicLabelRes(topic));
            ((ImageView) holder.itemView.findViewById(R.id.theatre_topic_image))
                    .setImageResource(topicDrawable(topic));
            holder.itemView.setContentDescription(getString(topicLabelRes(topic)));
            holder.itemView.setOnClickListener(item -> openSearch(topic, "", false));
        }
    }

    public static int topicLabelRes(String topic) {
        switch (topic) {
            case "life": return R.string.zz_theatre_topic_life;
            case "nature": return R.string.zz_theatre_topic_nature;
            case "friends": return R.string.zz_theatre_topic_friends;
            case "thinking": return R.string.zz_theatre_topic_thinking;
            // Any other key, including the empty one, gets the english label.
            default: return R.string.zz_theatre_topic_english;
        }
    }

    private static int topicDrawable(String topic) {
        switch (topic) {
            case "english": return R.drawable.zz_theatre_topic_english;
            case "life": return R.drawable.zz_theatre_topic_life;
            case "nature": return R.drawable.zz_theatre_topic_nature;
            case "friends": return R.drawable.zz_theatre_topic_friends;
            case "thinking": return R.drawable.zz_theatre_topic_thinking;
            // Unknown keys, including the empty one, get the mascot drawable.
            default: return R.drawable.zz_theatre_mascot;
        }
    }
}
