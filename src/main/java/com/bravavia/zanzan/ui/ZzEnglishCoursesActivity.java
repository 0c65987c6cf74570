/*
 * Shows the English course catalog for one section ("course", "pig" or "story") as a single
 * RecyclerView: adapter position 0 hosts a swappable header, and the remaining rows come from the
 * items list. Pages of recommendation cards are fetched one after another through SnapshotLoader
 * and deduplicated into entries. CourseCatalog turns them into catalog items, and refreshItems
 * groups them under the current filter and rebuilds the rows. The screen has three levels: the
 * home shelf, browse-all by topic, and one series in detail. seriesName and browsing track the
 * level; applyTopicFilter and openSeries enter a level and onBackPressed leaves it. requestId is
 * bumped on every reset, completion and destroy, so late responses and timeouts from older
 * requests are dropped.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;
import com.bravavia.zanzan.data.RecommendationPage;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.SnapshotLoader;

import androidx.annotation.NonNull;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/** 英语音视频课程浏览：搜索过滤排序 + 年龄档 + 请求取消防旧代覆盖。 */
public class ZzEnglishCoursesActivity extends ZzBaseActivity {

    private final Gson gson = new Gson();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Debounced reload target; the search watcher removes and re-posts it, so only the last
     * keystroke within 180 ms triggers refreshItems.
     */
    private final Runnable reloadRunnable = () -> refreshItems(false);
    private final SnapshotLoader loader = new SnapshotLoader();
    /**
     * Keyed by "type:id", so a card seen again on a later page replaces the earlier value but
     * keeps its first position. Insertion order therefore decides catalog order.
     */
    private final Map<String, RecommendCard> entries = new LinkedHashMap<>();
    /**
     * Rows after the header, in adapter order shifted by one. Each row is a CatalogGroup,
     * ItemGroup, CatalogItem or the LoadMarker state row.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Unit names currently expanded in a list-style series detail; saved and restored across
     * recreation.
     */
    private final Set<String> expandedUnits = new HashSet<>();
    private final CourseAdapter adapter = new CourseAdapter();

    private GridLayoutManager layoutManager;
    private RecyclerView courseList;
    private View toolbar;
    private TextView titleView;
    private View headerView;
    private EditText searchField;
    private CourseCatalog courseOrganization;
    /**
     * Live filter; it is serialized with Gson into the saved state and replaced wholesale by the
     * filter sheet and by topic selection.
     */
    private CourseCatalog.CatalogFilter filter = new CourseCatalog.CatalogFilter();
    /**
     * Copy of the filter taken when entering browse mode, so that back can restore the home filter
     * exactly.
     */
    private CourseCatalog.CatalogFilter homeFilter;
    private List<CourseCatalog.CatalogItem> books = new ArrayList<>();
    private List<CourseCatalog.CatalogGroup> seriesList = new ArrayList<>();
    /**
     * Empty means the root level (home or browse). Otherwise it holds the key of the opened
     * series, which refreshItems looks up again after each reload.
     */
    private String seriesName = "";
    private CourseCatalog.CatalogGroup selectedSeries;
    /**
     * Timeout runnable of the page currently in flight. It is removed when a result arrives or
     * paging resets, so at most one timeout is pending.
     */
    private Runnable pendingTimeout;
    private String accountKey = "";
    /**
     * Unit chosen in a themed or shelf detail. When no unit has this name, refreshItems falls back
     * to the first unit and writes that unit's name back here.
     */
    private String collectionUnit = "";

    /**
     * Generation counter. A callback or timeout counts only if its captured token still equals
     * this value.
     */
    private int requestId;

    /**
     * True from the start of a page request until its result, failure or timeout is handled. It
     * also blocks overlapping requests.
     */
    private boolean loading;

    /**
     * Set when a page fails, times out or makes no progress. It stops auto-paging and switches the
     * state row to retry.
     */
    private boolean failed;

    private boolean endReached;

    /**
     * Offset of the next page; it only advances when the server's offset grows and new cards
     * arrived.
     */
    private int nextOffset;

    /**
     * Browse-all level, entered from a topic tile or the "all" link.
     */
    private boolean browsing;

    /**
     * Flat list of book posters instead of series cards. It is used for browse mode in the shelf
     * sections.
     */
    private boolean feed;

    private BottomSheetDialog filterSheet;
    private int topInset;
    private String section = "course";
    /**
     * Skips the account comparison on the first resume, because onCreate has just read the key.
     */
    private boolean resumedOnce;
    /**
     * Lets the first unit be auto-expanded once per opened series. After a restore it is already
     * true, so saved expansions are kept.
     */
    private boolean unitDefaulted;
    /**
     * Blocks repeated taps from launching the reader twice; it is cleared on the next onResume.
     */
    private boolean openingBook;
    private Parcelable homePosition;
    private Parcelable shelfPosition;
    private Parcelable restoredPosition;

    /**
     * Picks the icon for a topic by indexing a six-entry array with getTopicIndex, so the array
     * order must match that switch. Unknown topics land on index 0, the starter icon.
     */
    private static int getTopicIconRes2(String topic) {
        return new int[]{
                R.drawable.zz_course_topic_starter,
                R.drawable.zz_course_topic_life,
                R.drawable.zz_course_topic_nature,
                R.drawable.zz_course_topic_science,
                R.drawable.zz_course_topic_story,
                R.drawable.zz_course_topic_classic
        }[getTopicIndex(topic)];
    }

    /**
     * Same index scheme as getTopicIconRes2, returning the tile background for the topic.
     */
    private static int getTopicBackgroundRes2(String topic) {
        return new int[]{
                R.drawable.zz_course_bg_starter,
                R.drawable.zz_course_bg_life,
                R.drawable.zz_course_bg_nature,
                R.drawable.zz_course_bg_science,
                R.drawable.zz_course_bg_story,
                R.drawable.zz_course_bg_classic
        }[getTopicIndex(topic)];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only "pig" and "story" are accepted from the intent; anything else, including a missing
        // extra, keeps the default "course" section.
        String requestedSection = getIntent().getStringExtra("entry");
        if ("pig".equals(requestedSection) || "story".equals(requestedSection)) section = requestedSection;
        // The catalog layout is a bundled JSON asset. Without it the screen cannot group anything,
        // so any read or parse error becomes an IllegalStateException that aborts creation.
        try (InputStreamReader reader = new InputStreamReader(getAssets().open("zz_course_organization.json"), StandardCharsets.UTF_8)) {
            courseOrganization = new CourseCatalog(gson.fromJson(reader, CourseCatalog.Catalog.class),section);
        } catch (Exception error) {
            throw new IllegalStateException("Missing course organization resource", error);
        }
        // Restores navigation state before the header is built, because rebuildHeader picks its
        // layout from seriesName and browsing. A filter that fails to parse silently keeps the
        // default filter.
        if (savedInstanceState != null) {
            try {
                CourseCatalog.CatalogFilter restored =
                        gson.fromJson(savedInstanceState.getString("filter"), CourseCatalog.CatalogFilter.class);
                if (restored != null) filter = restored;
            } catch (RuntimeException ignored) {
            }
            browsing = savedInstanceState.getBoolean("browsing", false);
            feed = savedInstanceState.getBoolean("feed", false);
            homePosition = savedInstanceState.getParcelable("homePosition");
            try { homeFilter = gson.fromJson(savedInstanceState.getString("homeFilter"), CourseCatalog.CatalogFilter.class); } catch (RuntimeException ignored) {}
            collectionUnit = savedInstanceState.getString("collectionUnit", "");
            seriesName = savedInstanceState.getString("series", "");
            ArrayList<String> units = savedInstanceState.getStringArrayList("expanded");
            if (units != null) expandedUnits.addAll(units);
            // Marks the default expansion as done, so the restored expandedUnits set is not
            // extended with the first unit.
            unitDefaulted = true;
            shelfPosition = savedInstanceState.getParcelable("shelfPosition");
            // Held back until paging stops; onFeedLoaded applies it once the list is complete or
            // failed, so the scroll offset lands on real rows.
            restoredPosition = savedInstanceState.getParcelable("position");
        }
        setContentView(R.layout.zz_course_page);
        courseList = findViewById(R.id.course_list);
        toolbar = findViewById(R.id.course_toolbar);
        titleView = findViewById(R.id.course_title);
        // The span count depends on feed and selectedSeries through isPosterMode, and refreshItems
        // resets it on every rebuild.
        layoutManager = new GridLayoutManager(this, getSpanCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Adapter position 0 is the header and items start at position 1, hence position -
                // 1. The header and out-of-range positions take layoutManager.getSpanCount().
                if (position <= 0 || position > items.size()) return layoutManager.getSpanCount();
                Object item = items.get(position - 1);
                // Series cards always take one column. Books take one column only in poster mode
                // (feed, a themed series, or any shelf section), and every other row spans the
                // full width.
                boolean cardMode = item instanceof CourseCatalog.CatalogGroup
                        || item instanceof CourseCatalog.CatalogItem
                        && (feed || selectedSeries != null && (selectedSeries.themed || isShelf()));
                return cardMode ? 1 : layoutManager.getSpanCount();
            }
        });
        courseList.setLayoutManager(layoutManager);
        courseList.setAdapter(adapter);
        courseList.setItemAnimator(null);
        findViewById(R.id.course_back).setOnClickListener(v -> onBackPressed());
        topInset = getStatusBarHeight();
        rebuildHeader();
        // The toolbar and header are padded by the status bar and cutout top inset. The list
        // bottom gets 24 dp plus the navigation bar, so the last row can scroll clear of it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.course_root), (view, insets) -> {
            topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top;
            toolbar.setPadding(dp(8), topInset, dp(8), 0);
            applyHeaderPadding();
            courseList.setPadding(
                    courseList.getPaddingLeft(),
                    0,
                    courseList.getPaddingRight(),
                    dp(24) + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(findViewById(R.id.course_root));
        // 仅宽度变化时重排列表和工具栏宽度
        findViewById(R.id.course_root).addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Width changes come from rotation or window resizing; height-only changes, such as
            // the keyboard appearing, are ignored.
            if (right - left != oldRight - oldLeft) syncCardWidths();
        });
        courseList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                refreshChrome();
            }
        });
        // The key is captured before the first request so that responses can be matched to the
        // account that asked for them.
        accountKey = getAccountKey();
        resetPaging();
    }

    @Override
    protected void onDestroy() {
        // Invalidates any in-flight request token, so a callback arriving after destroy is ignored
        // by onFeedLoaded.
        requestId++;
        handler.removeCallbacksAndMessages(null);
        if (filterSheet != null) filterSheet.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables opening a book once the user comes back from the reader.
        openingBook = false;
        // Signing into a different account while away drops every piece of navigation and filter
        // state and reloads from offset 0, so the previous account's catalog is never shown.
        if (resumedOnce && !getAccountKey().equals(accountKey)) {
            accountKey = getAccountKey();
            seriesName = "";
            browsing = false;
            feed = false;
            homeFilter = null;
            homePosition = null;
            expandedUnits.clear();
            filter = new CourseCatalog.CatalogFilter();
            shelfPosition = null;
            restoredPosition = null;
            rebuildHeader();
            resetPaging();
        }
        resumedOnce = true;
        getWindow().setNavigationBarColor(getColor(R.color.zz_course_paper));
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
        refreshChrome();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("feed", feed);
        outState.putString("collectionUnit", collectionUnit);
        outState.putBoolean("browsing", browsing);
        outState.putString("homeFilter", gson.toJson(homeFilter));
        outState.putParcelable("homePosition", homePosition);
        outState.putString("filter", gson.toJson(filter));
        outState.putString("series", seriesName);
        outState.putStringArrayList("expanded", new ArrayList<>(expandedUnits));
        outState.putParcelable("shelfPosition", shelfPosition);
        // The live scroll position is stored under "position" and later reapplied only after
        // paging finishes.
        outState.putParcelable("position", layoutManager.onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    public String getAccountKey() {
        // The key combines the session id and the profile's user key. A change in either makes
        // onResume reset the screen and makes pending responses stale.
        return SessionManager.getSessionId() + ":" + ProfileStore.currentSession().userKey;
    }

    private int getSpanCount() {
        // In poster mode the column count comes from CoverLoader.toPixels with the screen width
        // and font scale; otherwise it is two columns at 600 dp or wider and one column below.
        if (isPosterMode()) {
            return CoverLoader.toPixels(getResources().getConfiguration().screenWidthDp, getResources().getConfiguration().fontScale);
        }
        return getResources().getConfiguration().screenWidthDp >= 600 ? 2 : 1;
    }

    private boolean isPosterMode() {
        // Same condition the span lookup and the adapter use to choose one-column book posters.
        return feed || selectedSeries != null && (selectedSeries.themed || isShelf());
    }

    /**
     * Starts a fresh load from offset 0. The bumped requestId and the removed timeout make any
     * earlier request's result irrelevant before loadNextPage issues a new one.
     */
    private void resetPaging() {
        requestId++;
        if (pendingTimeout != null) handler.removeCallbacks(pendingTimeout);
        entries.clear();
        books.clear();
        nextOffset = 0;
        failed = false;
        endReached = false;
        loading = false;
        loadNextPage();
    }

    private void loadNextPage() {
        // Guards against overlapping pages and against asking past the last page.
        if (loading || endReached) return;
        loading = true;
        failed = false;
        // The token, offset and account are captured per request, so the timeout and both
        // callbacks report against the values current when this page was asked for.
        int currentRequest = ++requestId;
        int offset = nextOffset;
        String accountAtRequest = accountKey;
        // Rebuilds rows with loading already true, so the state row shows progress.
        refreshItems(false);
        pendingTimeout = () -> onFeedLoaded(currentRequest, accountAtRequest, null, offset);
        // After 30 seconds the page is treated like a failure: onFeedLoaded receives a null page
        // with the same token.
        handler.postDelayed(pendingTimeout, 30_000L);
        fetchCoursePage(offset, new HttpModuleHandleListener() {
            // The listener may report both completion and failure; done makes only the first one
            // reach onFeedLoaded.
            private boolean done;

            @Override
            public void onComplete(Object requestId, Object data) {
                runOnUiThread(() -> {
                    if (done) return;
                    done = true;
                    onFeedLoaded(currentRequest, accountAtRequest, data instanceof RecommendationPage ? (RecommendationPage) data : null, offset);
                });
            }

            @Override
            public void onFail(Object requestId, String message) {
                runOnUiThread(() -> {
                    if (done) return;
                    done = true;
                    onFeedLoaded(currentRequest, accountAtRequest, null, offset);
                });
            }
        });
    }

    public void fetchCoursePage(int offset, HttpModuleHandleListener callback) {
        // Each section maps to its own recommendation channel, e.g. "english.pig" for the pig
        // section.
        loader.fetchRecommended("english." + section, "", "all", offset, callback);
    }

    private void onFeedLoaded(int token, String tokenAccount, RecommendationPage page, int offset) {
        // Drops results from superseded requests, results that arrive after loading was reset or
        // the activity is going away, and results fetched for a different account.
        if (token != requestId || !loading || isFinishing() || isDestroyed()
                || !tokenAccount.equals(getAccountKey())) return;
        if (pendingTimeout != null) handler.removeCallbacks(pendingTimeout);
        loading = false;
        // Advances the generation, so the other callback or the timeout for this same request is
        // rejected if it fires later.
        requestId++;
        // A null page (failure or timeout) or code 409 lands here. A 409 on a later page restarts
        // paging; a 409 on the first page, or any null page, marks the load as failed.
        if (page == null || page.code == 409) {
            // 分页过程中内容版本变了：旧游标已不可信，从头再来
            if (page != null && offset > 0) {
                resetPaging();
                return;
            }
            failed = true;
            refreshItems(false);
            return;
        }
        if (page.code != 200) {
            failed = true;
            refreshItems(false);
            return;
        }
        // The entry count before merging tells whether this page added anything new.
        int before = entries.size();
        if (page.datas != null) {
            for (RecommendCard card : page.datas) {
                // Cards without an id are skipped; the rest are merged by "type:id", so duplicates
                // across pages collapse into one entry.
                if (card != null && !CourseCatalog.nullToEmpty(card.id).isEmpty()) {
                    entries.put(card.type + ":" + card.id, card);
                }
            }
        }
        // The whole catalog is rebuilt from all entries so far, not only from this page.
        books = courseOrganization.toCatalogItems(entries.values());
        endReached = !page.hasMore;
        if (page.hasMore) {
            // Paging advances only when the server's offset moves forward and the page contributed
            // new cards. For example, a page requested at offset 20 that answers nextOffset 20, or
            // that only repeats known cards, sets failed, which stops auto-paging.
            if (page.nextOffset > offset && entries.size() != before) nextOffset = page.nextOffset;
            else failed = true;
        }
        refreshItems(false);
        // Posting rather than calling directly lets this frame finish before the next page starts.
        // Pages keep chaining until the end or a failure.
        if (!failed && !endReached) handler.post(this::loadNextPage);
        // A restored scroll position is applied only once no more pages will arrive, so the list
        // is as long as it will get.
        if (restoredPosition != null && (endReached || failed)) {
            layoutManager.onRestoreInstanceState(restoredPosition);
            restoredPosition = null;
        }
    }

    private void refreshItems(boolean structureChanged) {
        // headerView is null only before rebuildHeader runs in onCreate; the adapter reports zero
        // rows in that case as well.
        if (headerView == null) return;
        // Grouping is recomputed on every refresh, so filter, search and newly loaded books all
        // take effect here.
        seriesList = courseOrganization.groupItems(books, filter);
        int oldCount = items.size();
        items.clear();
        if (!seriesName.isEmpty()) {
            // The series is looked up by key in the fresh grouping. If a filter or reload removed
            // it, selectedSeries stays null and the empty state row is shown.
            selectedSeries = null;
            for (CourseCatalog.CatalogGroup group : seriesList) {
                if (group.key.equals(seriesName)) {
                    selectedSeries = group;
                    break;
                }
            }
            if (selectedSeries != null) {
                bindSeriesView(headerView, selectedSeries, true);
                List<CourseCatalog.ItemGroup> units = courseOrganization.buildGroups(selectedSeries,getString(R.string.zz_course_other_unit));
                // Themed and shelf series show one unit at a time, chosen through the radio
                // picker; other series list every unit as a header row with its books beneath when
                // expanded.
                if (selectedSeries.themed || isShelf()) {
                    CourseCatalog.ItemGroup selected = null;
                    for (CourseCatalog.ItemGroup unit : units) {
                        if (unit.name.equals(collectionUnit)) selected = unit;
                    }
                    if (selected == null && !units.isEmpty()) selected = units.get(0);
                    if (selected != null) {
                        collectionUnit = selected.name;
                        items.addAll(selected.items);
                    }
                    bindUnitPicker(units, selected);
                } else {
                    headerView.findViewById(R.id.course_unit_picker).setVisibility(View.GONE);
                    if (!unitDefaulted && !units.isEmpty()) {
                        expandedUnits.add(units.get(0).name);
                        unitDefaulted = true;
                    }
                    for (CourseCatalog.ItemGroup unit : units) {
                        items.add(unit);
                        if (expandedUnits.contains(unit.name)) items.addAll(unit.items);
                    }
                }
            }
        } else {
            selectedSeries = null;
            if (feed) {
                // In feed mode only books that survived grouping under the filter are shown, kept
                // in the catalog's own order.
                java.util.Set<CourseCatalog.CatalogItem> visibleItems = new java.util.HashSet<>();
                for (CourseCatalog.CatalogGroup seriesGroup : seriesList) visibleItems.addAll(seriesGroup.items);
                for (CourseCatalog.CatalogItem book : this.books) {
                    if (visibleItems.contains(book)) items.add(book);
                }
            } else {
                // The home shelf shows only two rows of series. For example, a span count of 2
                // caps it at 4 cards, while browse mode shows every series.
                items.addAll(browsing ? seriesList : seriesList.subList(0, Math.min(seriesList.size(), getSpanCount() * 2)));
            }
            updateFilterSummary();
        }
        // The state row is appended while loading, after a failure, or when nothing matches (no
        // series at root, or the opened series not found).
        if (loading || failed || (seriesName.isEmpty() ? seriesList.isEmpty() : selectedSeries == null))
            items.add(LoadMarker.INSTANCE);
        layoutManager.setSpanCount(getSpanCount());
        // Poster mode pads the list by the poster inset minus half the gap, so outer cards line up
        // with the inset once each card adds its own half gap.
        int horizontalPadding = isPosterMode()
                ? getResources().getDimensionPixelSize(R.dimen.zz_poster_inset)
                - getResources().getDimensionPixelSize(R.dimen.zz_poster_half_gap)
                : 0;
        courseList.setPadding(
                horizontalPadding,
                courseList.getPaddingTop(),
                horizontalPadding,
                courseList.getPaddingBottom());
        // Structural changes redraw everything. Otherwise all old rows after the header are
        // reported removed and the new ones inserted, starting at adapter position 1.
        if (structureChanged) adapter.notifyDataSetChanged();
        else {
            if (oldCount > 0) adapter.notifyItemRangeRemoved(1, oldCount);
            adapter.notifyItemRangeInserted(1, items.size());
        }
        refreshChrome();
    }

    private void rebuildHeader() {
        // Three header layouts exist: the home shelf header, the browse-all header and the series
        // detail header.
        boolean rootMode = seriesName.isEmpty();
        headerView = inflate2(rootMode
                ? (browsing ? R.layout.zz_course_all_header : R.layout.zz_course_shelf_header)
                : R.layout.zz_course_detail_header, courseList);
        if (rootMode) {
            searchField = headerView.findViewById(R.id.course_search);
            // Setting the saved query before the watcher is attached keeps this from scheduling a
            // reload.
            searchField.setText(filter.query);
            if (isShelf()) {
                searchField.setHint(R.string.zz_shelf_search);
                TextView eyebrow = headerView.findViewById(R.id.course_hero_heading);
                if (eyebrow != null) eyebrow.setText("pig".equals(section)?R.string.zz_shelf_pig_hero:R.string.zz_shelf_story_hero);
                TextView statement = headerView.findViewById(R.id.course_hero_caption);
                if (statement != null) statement.setText("pig".equals(section)?R.string.zz_english_section_pig_hint:R.string.zz_english_section_story_hint);
                TextView heading = headerView.findViewById(R.id.course_section_heading);
                if (heading != null) heading.setText(R.string.zz_shelf_series_heading);
            }
            searchField.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing updates the filter at once but reloads only after a 180 ms pause,
                    // restarting the delay on each change.
                    filter.query = s.toString();
                    handler.removeCallbacks(reloadRunnable);
                    handler.postDelayed(reloadRunnable, 180L);
                }
                @Override public void afterTextChanged(Editable editable) {}
            });
            // The keyboard action cancels the pending debounce and refreshes immediately.
            searchField.setOnEditorActionListener((v, actionId, event) -> {
                hideKeyboard();
                handler.removeCallbacks(reloadRunnable);
                refreshItems(false);
                return true;
            });
            // Clearing the text goes through the watcher, so the query reset is also debounced.
            headerView.findViewById(R.id.course_clear).setOnClickListener(v -> searchField.setText(""));
            headerView.findViewById(R.id.course_age).setOnClickListener(this::showAgeMenu);
            headerView.findViewById(R.id.course_filters).setOnClickListener(v -> showFilterSheet());
            View all = headerView.findViewById(R.id.course_all);
            if (all != null) all.setOnClickListener(v->applyTopicFilter(""));
        } else {
            searchField = null;
            if (isShelf()) ((TextView)headerView.findViewById(R.id.course_directory_heading)).setText(R.string.zz_shelf_directory);
        }
        applyHeaderPadding();
        // Reapplies the widths for the new header; this has no effect until the root has been
        // measured.
        syncCardWidths();
        adapter.notifyDataSetChanged();
        refreshChrome();
    }

    // 列表和工具栏宽度跟随根布局，贴顶水平居中
    private void syncCardWidths() {
        View host = findViewById(R.id.course_root);
        // Before the first layout the root width is zero, and the later width-change listener
        // covers that case.
        if (host == null || host.getWidth() == 0) return;
        int width = host.getWidth();
        for (View card : new View[]{courseList, toolbar}) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
            // Layout params are set only when they differ, which avoids a relayout loop with the
            // width-change listener.
            if (params.width != width || params.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
                params.width = width;
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                card.setLayoutParams(params);
            }
        }
    }

    private void applyHeaderPadding() {
        if (headerView == null) return;
        // The browse header pads its whole view below the toolbar. The home and detail headers pad
        // only an inner view, so their hero or cover area can extend under the status bar.
        if (seriesName.isEmpty() && browsing) {
            headerView.setPadding(
                    dp(16),
                    topInset + dp(64),
                    dp(16),
                    0
            );
            return;
        }
        if (seriesName.isEmpty()) {
            View hero=headerView.findViewById(R.id.course_hero_text);
            hero.setPadding(dp(16), getResources().getDimensionPixelSize(R.dimen.zz_course_hero_text_top) + topInset, getResources().getDimensionPixelSize(R.dimen.zz_course_hero_text_end), dp(24));
        } else {
            View body=headerView.findViewById(R.id.course_detail_body);
            body.setPadding(dp(16), topInset + dp(56), dp(16), 0);
        }
    }

    private int getHeaderTitle() {
        if ("pig".equals(section)) return R.string.zz_shelf_all_pig;
        if ("story".equals(section)) return R.string.zz_shelf_all_stories;
        return R.string.zz_course_all_catalog;
    }

    // 当前主题的名称；未选主题时用分区的全部目录标题
    private String getCatalogHeading() {
        // Resolves the selected theme key; an empty or unknown key gives null and falls back to
        // the section-wide title.
        CourseCatalog.Theme theme = courseOrganization.findTheme(filter.theme);
        if (theme == null) return getString(getHeaderTitle());
        return theme.label;
    }

    private static int getTopicIndex(String topic) {
        // Unknown topic keys, including the empty key of "all", map to index 0.
        switch (topic) {
            case "life": return 1;
            case "nature": return 2;
            case "science": return 3;
            case "story": return 4;
            case "classic": return 5;
            default: return 0;
        }
    }

    private void updateFilterSummary() {
        ((TextView) headerView.findViewById(R.id.course_age)).setText(
                filter.ageTier.isEmpty()
                        ? getString(R.string.zz_course_all_age)
                        : filter.ageTier + getString(R.string.zz_course_age_suffix));
        ((TextView) headerView.findViewById(R.id.course_filters)).setText(
                filter.countActiveFilters() == 0
                        ? getString(R.string.zz_course_more)
                        : getString(R.string.zz_course_filter_count, filter.countActiveFilters()));
        // The total counts books across the filtered series, not the number of loaded entries.
        int count = 0;
        for (CourseCatalog.CatalogGroup group : seriesList) count += group.items.size();
        ((TextView) headerView.findViewById(R.id.course_count)).setText(
                feed ? getString(R.string.zz_shelf_feed_count, count)
                        : getString(filter.query.isEmpty()
                        ? R.string.zz_course_series_count
                        : R.string.zz_course_query_result, seriesList.size(), count));
        headerView.findViewById(R.id.course_clear).setVisibility(
                filter.query.isEmpty() ? View.GONE : View.VISIBLE);
        List<CourseCatalog.Theme> visibleThemes=new ArrayList<>(courseOrganization.getThemes());
        // Shelf sections hide topic tiles for which no loaded book has that theme, so a tap never
        // leads to an empty topic.
        if(isShelf()){
                java.util.Set<String> availableThemes=new java.util.HashSet<>();
                for(CourseCatalog.CatalogItem book:books)availableThemes.add(book.themeKey);
                visibleThemes.removeIf(theme->!availableThemes.contains(theme.key));
        }
        TextView catalogHeading=headerView.findViewById(R.id.course_catalog_heading);if(catalogHeading!=null)catalogHeading.setText(getCatalogHeading());
        RecyclerView topics = headerView.findViewById(R.id.course_topics);
        if (topics == null) return;
        Configuration configuration=getResources().getConfiguration();
        // Large text on a narrow screen gives two topic columns; otherwise three.
        int columns=configuration.fontScale>1.25f&&configuration.screenWidthDp<600?2:3;
        // Three columns use a six-span grid so that a short last row can be stretched; two columns
        // use a plain two-span grid.
        GridLayoutManager topicLayout = new GridLayoutManager(this, columns==3?6:2);
        final int visibleTopics=visibleThemes.size();
        final int topicColumns=columns;
        topicLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
            if(topicColumns==2)return 1;
                // Leftover tiles in the last row share all six spans. For example, 5 topics leave
                // 2, which take 3 spans each; 4 topics leave 1, which takes all 6.
                int columns=visibleTopics%3;
                return columns>0&&position>=visibleTopics-columns?6/columns:2;
            }
        });
        topics.setLayoutManager(topicLayout);
        topics.setAdapter(new TopicAdapter(visibleThemes));
        topics.setVisibility(visibleThemes.isEmpty()?View.GONE:View.VISIBLE);
    }

    private void showAgeMenu(View button) {
        hideKeyboard();
        PopupMenu menu = new PopupMenu(new ContextThemeWrapper(this, R.style.ZzCoursePopup), button);
        String[] labels = getResources().getStringArray(R.array.zz_course_ages);
        // Menu item ids are indexes into this array, so the click handler maps the chosen item
        // back to its age tier.
        String[] values = {"", "2-3", "4-6", "7-9", "10-12"};
        for (int i = 0; i < labels.length; i++) {
            menu.getMenu().add(0, i, i, labels[i]).setCheckable(true).setChecked(values[i].equals(filter.ageTier));
        }
        // Makes the group exclusive, so only the current tier shows as checked.
        menu.getMenu().setGroupCheckable(0, true, true);
        menu.setOnMenuItemClickListener(item -> {
            filter.ageTier = values[item.getItemId()];
            refreshItems(false);
            return true;
        });
        menu.show();
    }

    private void showFilterSheet() {
        hideKeyboard();
        // A second tap while the sheet is open is ignored, so no second sheet is stacked.
        if (filterSheet != null && filterSheet.isShowing()) return;
        filterSheet = CourseFilterSheet.showCourseFilter(this, filter, result -> {
            filter = result;
            refreshItems(false);
        });
    }

    private boolean isShelf(){return !"course".equals(section);}
    private String getSectionTitle(){return getString("pig".equals(section)?R.string.zz_english_section_pig:"story".equals(section)?R.string.zz_english_section_story:R.string.zz_course_title);}

    /**
     * Saves the home scroll position and a copy of the home filter for back. "All" starts from an
     * empty filter, while a topic keeps the other filter fields and only sets the theme. Shelf
     * sections switch to the flat feed.
     */
    private void applyTopicFilter(String theme){hideKeyboard();handler.removeCallbacks(reloadRunnable);homePosition=layoutManager.onSaveInstanceState();homeFilter=filter.copy();filter=theme.isEmpty()?new CourseCatalog.CatalogFilter():filter.copy();filter.theme=theme;browsing=true;feed=isShelf();seriesName="";selectedSeries=null;rebuildHeader();refreshItems(true);courseList.scrollToPosition(0);refreshChrome();}

    private void openSeries(CourseCatalog.CatalogGroup group) {
        hideKeyboard();
        handler.removeCallbacks(reloadRunnable);
        // The root-level scroll position is saved so that back from the detail returns to the same
        // place.
        shelfPosition = layoutManager.onSaveInstanceState();
        seriesName = group.key;
        selectedSeries = group;
        collectionUnit = "";
        expandedUnits.clear();
        // Resetting this makes the first unit of the new series start expanded.
        unitDefaulted = false;
        rebuildHeader();
        refreshItems(true);
        courseList.scrollToPosition(0);
    }

    private void bindSeriesView(View view, CourseCatalog.CatalogGroup group, boolean detail) {
        ((TextView) view.findViewById(R.id.course_name)).setText(getSeriesTitle(group));
        TextView alias = view.findViewById(R.id.course_sub);
        // Themed groups show a generic collection subtitle instead of a series name; an empty
        // subtitle hides the line.
        alias.setText(group.themed ? getString(isShelf()?R.string.zz_shelf_collection_sub:R.string.zz_course_collection_sub) : group.series);
        alias.setVisibility(alias.getText().length() == 0 ? View.GONE : View.VISIBLE);
        boolean audio = false;
        boolean video = false;
        for (CourseCatalog.CatalogItem item : group.items) {
            audio |= item.source.isAudio();
            video |= item.source.isVideo();
        }
        ((TextView) view.findViewById(R.id.course_meta)).setText(getString(audio && video ? R.string.zz_course_mixed : audio ? R.string.zz_course_audio : R.string.zz_course_video) +
                " · " + getString(R.string.zz_course_books, group.items.size()));
        TextView kind = view.findViewById(R.id.course_kind);
        if (kind != null) kind.setText(group.themed?R.string.zz_course_collection:isShelf()?R.string.zz_shelf_series:R.string.zz_course_series);
        ImageView image = view.findViewById(R.id.course_image);
        String coverUrl = "";
        // The cover is the first item image that is not empty. With none, Glide loads an empty
        // path and shows the topic icon through the error drawable.
        for (CourseCatalog.CatalogItem item : group.items) {
            if (!CourseCatalog.nullToEmpty(item.source.imgUrl).isEmpty()) {
                coverUrl = item.source.imgUrl;
                break;
            }
        }
        Glide.with(this).load(coverUrl)
                .placeholder(getTopicIconRes2(group.theme))
                .error(getTopicIconRes2(group.theme))
                .transform(new CenterCrop(), new RoundedCorners(dp(12)))
                .into(image);
        // The detail header reuses this binding but must not reopen the series, so only list cards
        // get the click and description.
        if (!detail) {
            View card = view.findViewById(R.id.course_card);
            card.setOnClickListener(v -> openSeries(group));
            card.setContentDescription(getSeriesTitle(group) + "，" +
                    getString(R.string.zz_course_books, group.items.size()));
        }
    }

    private void bindUnitPicker(List<CourseCatalog.ItemGroup> units, CourseCatalog.ItemGroup selected) {
        // With a single unit there is nothing to choose, so the picker is hidden.
        headerView.findViewById(R.id.course_unit_picker).setVisibility(units.size() > 1 ? View.VISIBLE : View.GONE);
        ViewGroup choices = headerView.findViewById(R.id.course_unit_choices);
        choices.removeAllViews();
        ((TextView) headerView.findViewById(R.id.course_unit_hint)).setText(
                getString(R.string.zz_course_choose_group, units.size()));
        ((TextView)headerView.findViewById(R.id.course_directory_heading)).setText(selected==null?getString(R.string.zz_course_directory):isShelf()&&units.size()==1?getString(R.string.zz_shelf_detail_count,selected.items.size()):getString(R.string.zz_course_selected_group,selected.name,selected.items.size()));
        for (CourseCatalog.ItemGroup unit : units) {
            RadioButton choice = (RadioButton) inflate2(R.layout.zz_course_group_choice, choices);
            choice.setText(unit.name);
            choice.setChecked(unit == selected);
            choice.setContentDescription(getString(R.string.zz_course_unit_count, unit.name, unit.items.size()));
            choice.setOnClickListener(v -> {
                // Switching units redraws everything and jumps to the top, since the row set is
                // replaced.
                collectionUnit = unit.name;
                refreshItems(true);
                courseList.scrollToPosition(0);
            });
            choices.addView(choice);
        }
    }

    private String getSeriesTitle(CourseCatalog.CatalogGroup group) {
        return group.title.isEmpty()
                ? getString(isShelf()?R.string.zz_shelf_unknown:R.string.zz_course_unknown)
                : group.title;
    }

    private int getLessonIcon(CourseCatalog.CatalogItem item) {
        // Specific lesson titles, after normalizing for search, get their own icon; all others use
        // their topic's icon.
        String title = CourseCatalog.normalizeForSearch(item.source.title);
        switch (title) {
            case "my family": return R.drawable.zz_course_lesson_family;
            case "my clothes": return R.drawable.zz_course_lesson_clothes;
            case "my body": return R.drawable.zz_course_lesson_body;
            case "my room": return R.drawable.zz_course_lesson_room;
            case "my house": return R.drawable.zz_course_lesson_house;
            default: return getTopicIconRes2(item.themeKey);
        }
    }

    private View inflate2(int layout, ViewGroup parent) {
        // Inflates with the parent for layout params but without attaching; callers add the view
        // themselves.
        return getLayoutInflater().inflate(layout, parent, false);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void openBookReader(CourseCatalog.CatalogItem item) {
        if (openingBook) return;
        openingBook = true;
        // The book is handed to the reader as its source card in JSON.
        startActivity(ZzWorldActivity.routeIntent(this, "album").putExtra("item", gson.toJson(item.source)));
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(courseList.getWindowToken(), 0);
        if (searchField != null) searchField.clearFocus();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one level at a time. A series detail returns to the home or browse list at
        // its saved position, browse returns home with the saved filter, and only the home level
        // leaves the screen.
        if (!seriesName.isEmpty()) {
            seriesName = "";
            selectedSeries = null;
            expandedUnits.clear();
            rebuildHeader();
            refreshItems(true);
            if (shelfPosition != null) layoutManager.onRestoreInstanceState(shelfPosition);
            refreshChrome();
        } else if (browsing) {
            hideKeyboard();
            handler.removeCallbacks(reloadRunnable);
            browsing = false;feed=false;filter=homeFilter==null?new CourseCatalog.CatalogFilter():homeFilter;homeFilter=null;
            rebuildHeader();
            refreshItems(true);
            if(homePosition!=null)layoutManager.onRestoreInstanceState(homePosition);
            refreshChrome();
        } else {
            super.onBackPressed();
        }
    }

    private void refreshChrome() {
        if (toolbar == null) return;
        // The toolbar turns opaque with dark status icons in browse mode, once the header has
        // scrolled off, or after scrolling 140 dp.
        boolean detail = browsing && seriesName.isEmpty()
                || layoutManager.findFirstVisibleItemPosition() > 0
                || courseList.computeVerticalScrollOffset() > dp(140);
        toolbar.setBackgroundColor(detail ? getColor(R.color.zz_course_paper) : Color.TRANSPARENT);
        titleView.setTextColor(getColor(detail ? R.color.zz_course_ink : R.color.zz_course_white));
        // The title is the series name in detail, the topic heading while browsing, and the
        // section name on home.
        titleView.setText(selectedSeries==null?(browsing?getCatalogHeading():getSectionTitle()):getSeriesTitle(selectedSeries));
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(detail);
    }

    private static final class CourseViewHolder extends RecyclerView.ViewHolder {
        CourseViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Each header layout gets its own view type: 0 for home, 6 for browse, 5 for detail.
            // Each header swap therefore creates a fresh host instead of reusing one.
            if (position == 0) return seriesName.isEmpty()?browsing?6:0:5;
            Object item = items.get(position - 1);
            if (item instanceof CourseCatalog.CatalogGroup) return 1;
            if (item instanceof CourseCatalog.ItemGroup) return 2;
            if (item instanceof CourseCatalog.CatalogItem)
                return feed || selectedSeries != null && (selectedSeries.themed || isShelf()) ? 7 : 3;
            // Anything else in items is the LoadMarker state row.
            return 4;
        }

        @Override
        public int getItemCount() {return headerView==null?0:items.size()+1;}

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 0 || viewType==5||viewType==6 ? R.layout.zz_course_header_host
                    : viewType == 1 ? R.layout.zz_course_series_item
                    : viewType == 2 ? R.layout.zz_course_unit_item
                    : viewType == 3 ? R.layout.zz_course_lesson_item
                    : viewType==7?R.layout.zz_course_collection_book
                    : R.layout.zz_course_state_item;
            return new CourseViewHolder(inflate2(layout, parent));
        }

        @Override
        public void onBindViewHolder(CourseViewHolder holder, int position) {
            View view = holder.itemView;
            if (position == 0) {
                ViewGroup host = (ViewGroup) view;
                // headerView is a single instance that may still sit in an old host, so it is
                // detached before being moved into this one.
                if (headerView.getParent() != host) {
                    if (headerView.getParent() != null) {
                        ((ViewGroup) headerView.getParent()).removeView(headerView);
                    }
                    host.removeAllViews();
                    host.addView(headerView);
                }
                return;
            }
            Object item = items.get(position - 1);
            if (item instanceof CourseCatalog.CatalogGroup) {
                bindSeriesView(view, (CourseCatalog.CatalogGroup) item, false);
                return;
            }
            TextView label = view.findViewById(R.id.course_name);
            if (item instanceof CourseCatalog.ItemGroup) {
                CourseCatalog.ItemGroup unit = (CourseCatalog.ItemGroup) item;
                // Expansion is looked up by unit name, so it survives rebuilding the groups.
                boolean expanded = expandedUnits.contains(unit.name);
                label.setText(getString(R.string.zz_course_unit_count, unit.name, unit.items.size()));
                view.findViewById(R.id.course_card).setSelected(expanded);
                // The displayed number is the unit's 1-based rank among unit rows in items. For
                // example, the third unit shows "03" whether or not earlier units are expanded.
                int unitNumber=0;for(Object groupItem:items){if(groupItem instanceof CourseCatalog.ItemGroup)unitNumber++;if(groupItem==unit)break;}
                ((TextView)view.findViewById(R.id.course_unit_number)).setText(String.format(java.util.Locale.ROOT,"%02d",unitNumber));
                label.setSelected(expanded);
                label.setContentDescription(getString(expanded?R.string.zz_course_collapse:R.string.zz_course_expand,unit.name));
                label.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        expanded ? R.drawable.zz_course_ic_up : R.drawable.zz_course_ic_down, 0);
                view.findViewById(R.id.course_card).setOnClickListener(v -> {
                    // Toggles expansion: remove returns false when the unit was collapsed, and
                    // then it is added.
                    if (!expandedUnits.remove(unit.name)) expandedUnits.add(unit.name);
                    refreshItems(false);
                });
                return;
            }
            if (item instanceof CourseCatalog.CatalogItem) {
                CourseCatalog.CatalogItem book = (CourseCatalog.CatalogItem) item;
                boolean themed = selectedSeries != null && selectedSeries.themed;
                boolean poster = feed || themed || isShelf();
                label.setText(themed ? CourseCatalog.getEpisodeTitle(book) : book.source.title);
                ImageView image = view.findViewById(R.id.course_image);
                if (poster) {
                    // In poster mode the label ends up as the cleaned source title, with the
                    // episode badge shown only when CoverLoader supplies one.
                    label.setText(HtmlUtil.cleanTitle(book.source.title));
                    CoverLoader.loadCardCover(image, book.source);
                    TextView count = view.findViewById(R.id.zz_poster_episode_count);
                    String badge = CoverLoader.posterCountLabel(ZzEnglishCoursesActivity.this, book.source);
                    count.setText(badge);
                    count.setVisibility(badge.isEmpty() ? View.GONE : View.VISIBLE);
                } else image.setImageResource(getLessonIcon(book));
                String meta = getString(book.source.isAudio() ? R.string.zz_course_audio : R.string.zz_course_video);
                if (!book.level.isEmpty()) meta += " · " + book.level;
                TextView metaView=view.findViewById(R.id.course_meta);
                // Feed rows append the group title. Course-section rows get an "E<n>" prefix in
                // themed series (when the episode number is 0 or more), or a whole-book suffix in
                // other series. Shelf rows keep only the media and level.
                if(feed)meta+=book.groupTitle.isEmpty()?"":" · "+book.groupTitle;
                else if(!isShelf())meta=themed?(CourseCatalog.getEpisodeNo(book)>=0?"E"+CourseCatalog.getEpisodeNo(book)+" · "+meta:meta):meta+" · "+getString(R.string.zz_course_whole_book);
                metaView.setText(meta);
                View card=view.findViewById(R.id.course_card);
                // items.get(position) is the row after this one, because rows are shifted by the
                // header. So a book is activated when it is the last in a run of books.
                card.setActivated(position>=items.size()||!(items.get(position) instanceof CourseCatalog.CatalogItem));
                card.setOnClickListener(v -> openBookReader(book));
                card.setContentDescription(getString(R.string.zz_course_open_book, book.source.title));
                return;
            }
            view.findViewById(R.id.course_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
            TextView retry = view.findViewById(R.id.course_retry);
            // An empty state at root means no series matched; in detail it means the opened series
            // vanished.
            boolean empty = seriesName.isEmpty()
                    ? seriesList.isEmpty()
                    : selectedSeries == null;
            view.findViewById(R.id.course_empty_art).setVisibility(
                    empty && !loading ? View.VISIBLE : View.GONE);
            // The message depends on the state: loading, a failure (full or partial, depending on
            // whether any entries exist), an empty catalog, no match for the filter or topic, or
            // otherwise an encouragement line.
            label.setText(loading ? R.string.zz_course_loading
                    : failed ? (entries.isEmpty() ? R.string.zz_course_error : R.string.zz_course_partial)
                    : empty ? (books.isEmpty()?(isShelf() ? R.string.zz_shelf_empty_catalog : R.string.zz_course_empty_catalog):filter.theme.isEmpty() ? (isShelf() ? R.string.zz_shelf_empty : R.string.zz_course_empty) :
                    isShelf() ? R.string.zz_shelf_theme_empty : R.string.zz_course_theme_empty)
                    : R.string.zz_course_encourage_sub);
            retry.setVisibility(loading ? View.GONE : View.VISIBLE);
            retry.setText(failed ? R.string.zz_course_retry
                    : empty && !books.isEmpty()
                    ? (filter.theme.isEmpty() ? R.string.zz_course_clear_filters : getHeaderTitle())
                    : R.string.zz_course_refresh);
            retry.setOnClickListener(v -> {
                // A failure resumes from nextOffset without discarding loaded entries. An empty
                // filtered result clears the filter and returns to the root list; otherwise the
                // whole catalog is reloaded.
                if (failed) loadNextPage();
                else if (empty && !books.isEmpty()) {
                    filter = new CourseCatalog.CatalogFilter();
                    seriesName = "";
                    selectedSeries = null;
                    feed = isShelf() && browsing;
                    rebuildHeader();
                    refreshItems(true);
                } else resetPaging();
            });
        }

    }

    private final class TopicAdapter extends RecyclerView.Adapter<CourseViewHolder> {
        private final List<CourseCatalog.Theme> items;
        TopicAdapter(List<CourseCatalog.Theme> items) { this.items = items; }
        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CourseViewHolder(inflate2(R.layout.zz_course_topic_item, parent));
        }
        @Override
        public void onBindViewHolder(CourseViewHolder holder, int position) {
            CourseCatalog.Theme theme = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.course_name)).setText(theme.label);
            ((ImageView) holder.itemView.findViewById(R.id.course_image))
                    .setImageResource(getTopicIconRes2(theme.key));
            holder.itemView.setBackgroundResource(getTopicBackgroundRes2(theme.key));
            // The tile of the active theme is shown as selected.
            holder.itemView.setSelected(theme.key.equals(filter.theme));
            holder.itemView.setContentDescription(theme.label);
            holder.itemView.setOnClickListener(v->applyTopicFilter(theme.key));
        }
        @Override public int getItemCount() { return items.size(); }
    }

    /**
     * Single sentinel object appended to items to stand for the loading, error or empty row.
     */
    private enum LoadMarker { INSTANCE }
}
