/*
 * Drives a multi-purpose catalog screen whose content is chosen by the "route" intent extra.
 * onCreate picks a layout and set-up for the route and then does one of three things: builds a
 * static page (topics, mine, queue, rest), loads one album or drama detail (album), or calls
 * reload to request the first catalog page from the server. Requests carry a generation number and
 * a session key, and the listener objects built by firstPageListener, morePageListener,
 * detailListener and similar factories receive them. The static accessors at the end expose the
 * fields those listeners may read or set. Loaded items are kept in loadedItems, filtered by
 * visibleItems, turned into AlbumAdapter rows by showCatalog or showDetail, and pushed to the
 * adapters by render. Each generation counter is bumped when a newer request starts, on an account
 * switch and in onDestroy, so callbacks from older requests find a mismatch and are ignored.
 */
package com.bravavia.zanzan.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.Account;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.AudioStory;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.CategoryResponse;
import com.bravavia.zanzan.data.DramaDetailResponse;
import com.bravavia.zanzan.data.DramaRecord;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.ParentPassword;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.RecommendCard;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.SnapshotLoader;
import com.bravavia.zanzan.data.ZanzanApiClient;

import app.audio.AudioPlayer;
import network.HttpConnections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * One activity class serves every route except "match", which onCreate hands to ZzMatchActivity.
 * All mutable state lives in the public fields below, so the listener classes and pages that hold
 * a reference to the activity can read and update it.
 */
public class ZzWorldActivity extends ZzBaseActivity {
    /**
     * Extra telling a player which episode number to open; playerIntent omits it when continuing
     * playback.
     */
    public static final String EXTRA_EPISODE = "zz_world_episode";
    /**
     * Extra set to true instead of an episode number when the player should resume where the
     * viewer stopped.
     */
    public static final String EXTRA_CONTINUE = "zz_world_continue";
    public static final String EXTRA_RESUME_EPISODE = "zz_resume_episode";
    /**
     * Rotation offset for the daily suggestions and the match pick; both index the item list
     * modulo its size, so any non-negative value is valid. It survives recreation under the key
     * "offset".
     */
    public int pageOffset;
    /**
     * Bumped by each loadRecentProgress call and in onDestroy; a history callback whose captured
     * value differs is dropped.
     */
    public int recordGeneration;
    /**
     * Server offset for the next catalog page. reload resets it to 0, and the page listeners move
     * it forward through setServerOffset.
     */
    public int serverOffset;
    /**
     * Guards loadSections replies; exposed to listeners as getCatalogRequestId.
     */
    public int categoryGeneration;
    /**
     * Total item count reported by the server; the english summary shows it when no search is
     * active.
     */
    public int totalCount;
    /**
     * Shared by the two progress reads that loadEpisodeProgress starts, so both go stale together
     * when a newer read or an account switch bumps it.
     */
    public int resumeGeneration;
    /**
     * True while the server reports more pages; it gates loadMore, the "more" row and
     * restorePages.
     */
    public boolean hasMore;
    /**
     * True while a follow-up page is in flight; loadMore refuses to start a second one.
     */
    public boolean loadingMore;
    /**
     * Scroll state waiting to be applied. render restores it once after a successful load and then
     * clears it; any filter change nulls it so the list starts from the top.
     */
    public Parcelable listState;
    /**
     * The server "load more" row currently in rows, kept so updateMoreRow can change it in place
     * without rebuilding the list. showCatalog clears it before each rebuild.
     */
    public AlbumAdapter.ItemData moreRow;
    public View statusView;
    /**
     * Set by launch before starting an activity and cleared in onResume or on launch failure, so
     * rapid double taps start one screen only.
     */
    public boolean navigating;
    public boolean introExpanded;
    /**
     * Once the catalog has been drawn, showStatus shows the overlay status view over the existing
     * rows instead of replacing them.
     */
    public boolean catalogShown;
    public CustomDialog vipDialog;
    private Dialog gateDialog;
    public AlbumResponse.AlbumData albumDetail;
    /**
     * Server offset the catalog had reached before the activity was recreated. restorePages
     * requests pages until serverOffset catches up, then sets it back to 0. It is non-zero only
     * during such a restore.
     */
    public int catalogServerOffset;
    /**
     * True from reload until the first page is handled; showCatalog does nothing while it or
     * loadError is set.
     */
    public boolean loading;
    public boolean loadError;
    /**
     * False until the end of the first onResume, so account-switch detection and the refresh logic
     * only run on later resumes.
     */
    public boolean resumed;
    /**
     * Set at the end of onCreate. Until then widget listeners that fire while the views are being
     * filled in do not reload or post a search.
     */
    public boolean ready;
    /**
     * True while a favorite toggle request is outstanding. The button shows an ellipsis and has no
     * action, and loadFavoriteStatus is skipped so its reply cannot overwrite the pending change.
     */
    public boolean favoritePending;
    public boolean nightMode;
    /**
     * Action to run after the parent gate passes. It is set by verifyParent or openParentCenter
     * and consumed once by runPendingAction.
     */
    public Runnable pendingAction;
    /**
     * Account captured when the parent gate opened. Gate answers and pending actions are honoured
     * only while this same account is still current.
     */
    public Account authSession;
    public FilterDialog filterDialog;
    /**
     * The play/action row of the detail page, not the header. bindPlayButton and
     * updateFavoriteButton change it in place.
     */
    public AlbumAdapter.ItemData heroRow;
    public RecommendCard currentItem;
    /**
     * Episode sort order on the detail page; saved under "albumDescending".
     */
    public boolean descending;
    /**
     * True when the album page shows two panes. render then splits the header and play rows from
     * the rest.
     */
    public boolean columnsEnabled;
    public DramaDetailResponse dramaDetail;
    /**
     * Most recent history record for the open item. It decides the play button's resume target and
     * the highlighted episode.
     */
    public PlayHistoryDatabase.HistoryItem lastProgress;
    /**
     * Set through setReloadPending when the section entries fail to load; showCatalog then adds a
     * retry row.
     */
    public boolean sectionsFailed;
    public RecentProgressPanel progressPanel;
    public MiniPlayerController miniPlayer;
    public ProfilePage profilePage;
    public ProfileQueuePage queuePage;
    /**
     * Page selector from the intent; onCreate uses "library" when the extra is absent.
     */
    public String route;
    public boolean favoriteSelected;
    /**
     * Bumped on each status request and on each toggle, so a status reply that arrives during or
     * after a toggle is ignored.
     */
    public int favoriteStatusGeneration;
    public int favoriteToggleGeneration;
    /**
     * Identifies the latest catalog or detail request; isCurrentRequest compares against it.
     */
    public int requestGeneration;
    /**
     * Per-episode history keyed by chapter index, filled by loadEpisodeProgress and read by
     * bindEpisodeRow.
     */
    public final Map<Integer, PlayHistoryDatabase.HistoryItem> progressMap = new HashMap<>();
    /**
     * Main list adapter. In two-pane mode it holds only the episode-side rows.
     */
    public final AlbumAdapter listAdapter = new AlbumAdapter();
    /**
     * Second-pane adapter, used only when columnsEnabled.
     */
    public final AlbumAdapter overviewAdapter = new AlbumAdapter();
    /**
     * Every item fetched for the current filters, de-duplicated by type and id. Local filtering
     * happens later in visibleItems.
     */
    public final List<RecommendCard> loadedItems = new ArrayList<>();
    /**
     * Rows for the current page, rebuilt from scratch by each show method and handed to the
     * adapters by render.
     */
    public final List<AlbumAdapter.ItemData> rows = new ArrayList<>();
    /**
     * Sub-section entries for section routes. Listeners fill it through getSectionEntries; it is
     * shown as an entries row or as poster buttons.
     */
    public final List<CategoryResponse.CategoryItem> sectionEntries = new ArrayList<>();
    public String sectionName = "";
    public String sectionSubtitle = "";
    public String topic = "";
    public String age = "";
    public String language = "";
    public String type = "all";
    public String query = "";
    public String scene = "daily";
    public String englishSection = "";
    public final SnapshotLoader catalogApi = new SnapshotLoader();
    /**
     * Number of loaded items drawn. Each "more" tap adds 24, and filter changes set it back to 24.
     */
    public int visibleLimit = 24;
    /**
     * JSON of the filters saved with catalogServerOffset. reload drops the restore when the
     * current filters give a different key.
     */
    public String filterKey = "";
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Debounced search. It runs a delay after the last keystroke and does nothing if the activity
     * is going away by then.
     */
    public final Runnable searchRunnable;
    public String accountKey;
    public final Gson gson;
    /**
     * Recent history for the whole session, keyed "audio:<id>" or "drama:<id>".
     */
    public final Map<String, PlayHistoryDatabase.HistoryItem> progressByKey;
    /**
     * Profile user key seen at creation or at the last switch. onResume compares it, with
     * accountKey, to spot an account or profile change.
     */
    public String ownerKey;
    public String posterSort;
    public String introText;

    public ZzWorldActivity() {
        // The runnable is posted with a delay, so it rechecks the activity state before it touches
        // views.
        searchRunnable = () -> {
            if (!isFinishing() && !isDestroyed()) {
                applySearch();
            }
        };
        accountKey = "";
        gson = new Gson();
        progressByKey = new HashMap<>();
        ownerKey = "";
        posterSort = "recommended";
        introText = "";
    }

    /**
     * "match" opens its own activity; every other target reopens this class with the route extra.
     * onCreate redirects "match" again as a second path to the same screen.
     */
    public static Intent routeIntent(Context context, String target) {
        return new Intent(context, "match".equals(target) ? ZzMatchActivity.class : ZzWorldActivity.class)
                .putExtra("route", target);
    }

    /**
     * The value is trimmed and lower-cased before lookup and null counts as "". For example " EN"
     * matches "en", while "cn" does not match.
     */
    public static boolean isEnglishLanguage(String value) {
        return Arrays.asList("en", "english", "英文", "bi", "bilingual", "双语")
                .contains(nullToEmpty(value).trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The checks run in order. On the english route, the album loaded in the audio player counts
     * when its id matches and its language is English. The story route accepts any audio and the
     * theatre route any drama. Every other case, including english-route content that is not that
     * album, needs a matching type and id among the loaded items.
     */
    public static boolean matchesRoute(String route, List<RecommendCard> loaded, String contentType, String contentId,
            AlbumResponse.AlbumInfo currentAlbum) {
        if ("english".equals(route) && "audio".equals(contentType) && currentAlbum != null && contentId != null
                && contentId.equals(currentAlbum.albumId) && isEnglishLanguage(currentAlbum.lang)) {
            return true;
        }
        if ("story".equals(route)) {
            return "audio".equals(contentType);
        }
        if ("theatre".equals(route)) {
            return "drama".equals(contentType);
        }
        for (RecommendCard loadedItem : loaded) {
            if (nullToEmpty(loadedItem.id).equals(contentId)
                    && (loadedItem.isAudio() ? "audio" : "drama").equals(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * View type 2 is the plain action row used throughout this class.
     */
    private void addButton(int titleRes, Runnable action) {
        addRow(2, text(titleRes), "", action);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Negative input shows as "00:00". Minutes are not wrapped at 60, so 125 gives "02:05" and
     * 3700 gives "61:40".
     */
    public static String formatTime(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60);
    }

    /**
     * Audio goes to the audio player with "albumId", and everything else to the video player with
     * "dramaId". A continue request sets the continue flag and sends no episode, leaving the
     * player to find the position.
     */
    public static Intent playerIntent(Context context, RecommendCard item, int episode, boolean continuePlay) {
        Intent intent = new Intent(context, item.isAudio() ? ZzAudioPlayerActivity.class : ZzPlayerActivity.class)
                .putExtra(item.isAudio() ? "albumId" : "dramaId", item.id).putExtra("title", item.title);
        if (continuePlay) {
            intent.putExtra(EXTRA_CONTINUE, true);
            return intent;
        }
        intent.putExtra(EXTRA_EPISODE, episode);
        return intent;
    }

    /**
     * Only story, theatre and english have a progress panel. The callback checks the captured
     * generation and user key, so a reply for an older call or for a profile that has since
     * changed is dropped. Up to 200 records are requested.
     */
    private void loadRecentProgress() {
        if (!hasProgressPanel()) {
            return;
        }
        int generation = ++recordGeneration;
        ProfileStore.Session session = ProfileStore.currentSession();
        ProfileStore.getInstance(this).listRecordsAsync(session, 200, items -> {
            if (!isFinishing() && !isDestroyed() && generation == recordGeneration
                    && session.userKey.equals(ProfileStore.currentSession().userKey)) {
                // The map is rebuilt from the reply rather than merged, so records missing from
                // the reply disappear from the panel.
                progressByKey.clear();
                for (PlayHistoryDatabase.HistoryItem item : items) {
                    progressByKey.put(item.contentType + ":" + item.contentId, item);
                }
                if (progressPanel != null) {
                    progressPanel.setRecords(progressByKey.values());
                }
                if (miniPlayer != null) {
                    miniPlayer.pickResumeCandidate(progressByKey.values());
                }
            }
        });
    }

    /**
     * Each staggered column reports its own first position, with a negative value when it is
     * empty. The smallest non-negative one wins; for example [5, -1] gives 5, and all-negative
     * gives -1.
     */
    public static int firstVisiblePosition(StaggeredGridLayoutManager manager) {
        int[] positions = manager.findFirstVisibleItemPositions(null);
        int result = Integer.MAX_VALUE;
        for (int position : positions) {
            if (position >= 0) {
                result = Math.min(result, position);
            }
        }
        if (result == Integer.MAX_VALUE) {
            return -1;
        }
        return result;
    }

    /**
     * "bi" maps to the bilingual label, "cn" or "zh" to Chinese, "en" to English. Any other code
     * is shown as given, and null becomes "".
     */
    public final String languageLabel(String lang) {
        if ("bi".equalsIgnoreCase(lang)) {
            return "中英双语";
        }
        if (!"cn".equalsIgnoreCase(lang) && !"zh".equalsIgnoreCase(lang)) {
            if ("en".equalsIgnoreCase(lang)) {
                return "英文";
            }
            return nullToEmpty(lang);
        }
        return "中文";
    }

    /**
     * && binds tighter than ||, so this is true for the poster page, for a section route with a
     * chosen section, when no topic is set, or when the topic is a lower-case slug. Only a
     * free-text topic such as a Chinese name leaves filtering to filterItems on the client.
     */
    public final boolean usesServerFilter() {
        return isPosterPage() || isSectionRoute() && !englishSection.isEmpty() || topic.isEmpty()
                || topic.matches("[a-z][a-z0-9_]*");
    }

    /**
     * An unknown value gives -1, which is raised to 0 so the first option is selected.
     */
    public final int indexIn(int arrayRes, String value) {
        return Math.max(0, Arrays.asList(getResources().getStringArray(arrayRes)).indexOf(value));
    }

    public final void setFavoriteSelected(boolean selected) {
        this.favoriteSelected = selected;
        updateFavoriteButton();
    }

    /**
     * Builds the topic chips for the story page; chip 0 stands for "any topic" and carries "" as
     * its value.
     */
    public final void setupCottage() {
        ViewGroup chips = (LinearLayout) findViewById(R.id.zz_cottage_chips);
        String[] categories = getResources().getStringArray(R.array.zz_cottage_categories);
        for (int index = 0; index < categories.length; index++) {
            String value = index == 0 ? "" : categories[index];
            TextView chip = (TextView) getLayoutInflater().inflate(R.layout.zz_cottage_chip, chips, false);
            chip.setText(categories[index]);
            chip.setTag(value);
            chip.setSelected(topic.equals(value));
            // Tapping the selected chip again does nothing. A new topic clears the saved scroll
            // and the visible limit before reloading, so the list starts at the top.
            chip.setOnClickListener(v -> {
                if (topic.equals(value)) {
                    return;
                }
                topic = value;
                listState = null;
                visibleLimit = 24;
                syncChipSelection();
                hideKeyboard();
                reload();
            });
            chips.addView(chip);
        }
        findViewById(R.id.zz_world_map).setOnClickListener(v -> showFilterDialog());
        findViewById(R.id.zz_filter_summary).setOnClickListener(v -> showFilterDialog());
        // The stored query is set before the watcher is attached, so restoring the text does not
        // count as a user edit.
        TextView search = (EditText) findViewById(R.id.zz_world_search);
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // resetCatalog runs on every change so a restore in progress is dropped. The
                // search itself waits 250 ms after the last keystroke, and before ready no search
                // is posted at all.
                String next = s.toString().trim();
                if (!next.equals(query)) {
                    query = next;
                    resetCatalog();
                    handler.removeCallbacks(searchRunnable);
                    if (ready) {
                        handler.postDelayed(searchRunnable, 250L);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            // The search key cancels the pending debounce and searches at once, then scrolls to
            // the top so the first result is visible.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            handler.removeCallbacks(searchRunnable);
            applySearch();
            hideKeyboard();
            ((RecyclerView) findViewById(R.id.zz_world_list)).scrollToPosition(0);
            return true;
        });
    }

    /**
     * Library and match routes get spinners for type, age and language plus a search box.
     */
    public final void setupFilters() {
        TextView summary = (TextView) findViewById(R.id.zz_filter_summary);
        summary.setVisibility(View.GONE);
        updateFilterSummary();
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.zz_catalog_appbar);
        summary.setPadding(getResources().getDimensionPixelSize(R.dimen.zz_world_space), 0,
                getResources().getDimensionPixelSize(R.dimen.zz_world_space), 0);
        findViewById(R.id.zz_world_filters).setVisibility(View.VISIBLE);
        // The listener compares against the current value, so the selection callback that the
        // initial setSelection triggers changes nothing and does not reload.
        setupSpinner(R.id.zz_world_type,
                new String[]{text(R.string.zz_world_all), text(R.string.zz_world_video), text(R.string.zz_world_audio)},
                Arrays.asList("all", "video", "audio").indexOf(type), position -> {
            String value = (new String[]{"all", "video", "audio"})[position];
            if (!value.equals(type)) {
                type = value;
                if (ready) {
                    reload();
                }
            }
        });
        // Position 0 is the "any age" option and maps to ""; other positions take the array label
        // as the filter value.
        setupSpinner(R.id.zz_world_age, getResources().getStringArray(R.array.zz_world_ages),
                indexIn(R.array.zz_world_ages, age), position -> {
            String value = position == 0 ? "" : getResources().getStringArray(R.array.zz_world_ages)[position];
            if (!value.equals(age)) {
                age = value;
                if (ready) {
                    reload();
                }
            }
        });
        setupSpinner(R.id.zz_world_lang, getResources().getStringArray(R.array.zz_world_languages),
                indexIn(R.array.zz_world_languages, language), position -> {
            // A language change goes through applySearch. When usesServerFilter is false,
            // showCatalog re-filters the loaded items without a network call.
            String value = position == 0 ? "" : getResources().getStringArray(R.array.zz_world_languages)[position];
            if (!value.equals(language)) {
                language = value;
                resetCatalog();
                if (ready) {
                    applySearch();
                }
            }
        });
        TextView search = (EditText) findViewById(R.id.zz_world_search);
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String next = s.toString().trim();
                if (!next.equals(query)) {
                    query = next;
                    resetCatalog();
                    handler.removeCallbacks(searchRunnable);
                    if (ready) {
                        handler.postDelayed(searchRunnable, 250L);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            handler.removeCallbacks(searchRunnable);
            applySearch();
            hideKeyboard();
            ((RecyclerView) findViewById(R.id.zz_world_list)).scrollToPosition(0);
            return true;
        });
    }

    /**
     * Looks the episode number up in the drama episodes first, then in the album chapters. Returns
     * 0 when neither has it. Callers treat any value other than 1 as locked unless the user is
     * VIP.
     */
    public final int freeFlag(int episode) {
        DramaDetailResponse drama = dramaDetail;
        if (drama != null) {
            List<DramaDetailResponse.Episode> episodes = drama.episodes;
            if (episodes != null) {
                for (DramaDetailResponse.Episode item : episodes) {
                    if (item.epNo == episode) {
                        return item.isFree;
                    }
                }
            }
        }
        AlbumResponse.AlbumData album = albumDetail;
        if (album != null) {
            List<AlbumResponse.ChapterInfo> chapters = album.chapters;
            if (chapters != null) {
                for (AlbumResponse.ChapterInfo item : chapters) {
                    if (item.no == episode) {
                        return item.isFree;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The side padding is the poster inset minus half the card gap, so the outer cards line up
     * with the inset once their own half gap is added.
     */
    public final void setupPoster() {
        View list = findViewById(R.id.zz_world_list);
        int inset = getResources().getDimensionPixelSize(R.dimen.zz_poster_inset)
                - getResources().getDimensionPixelSize(R.dimen.zz_poster_half_gap);
        list.setPadding(inset, list.getPaddingTop(), inset, list.getPaddingBottom());
        int[] ids = {R.id.zz_poster_sort_recommended, R.id.zz_poster_sort_hot, R.id.zz_poster_sort_new};
        String[] values = {"recommended", "hot", "new"};
        for (int index = 0; index < 3; index++) {
            String value = values[index];
            // Choosing the active sort again does nothing. A new sort drops any restore, updates
            // the highlight and reloads from offset 0.
            findViewById(ids[index]).setOnClickListener(v -> {
                if (value.equals(posterSort)) {
                    return;
                }
                posterSort = value;
                resetCatalog();
                updatePosterControls();
                reload();
            });
        }
        findViewById(R.id.zz_poster_age).setOnClickListener(v -> showFilterDialog());
        findViewById(R.id.zz_poster_filter).setOnClickListener(v -> showFilterDialog());
        TextView search = (EditText) findViewById(R.id.zz_poster_search);
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This watcher does not compare with the old query. Every change resets the
                // catalog and restarts the 350 ms debounce.
                query = s.toString().trim();
                resetCatalog();
                handler.removeCallbacks(searchRunnable);
                if (ready) {
                    handler.postDelayed(searchRunnable, 350L);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            // On the poster page the search key always reloads from the server instead of going
            // through applySearch.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            handler.removeCallbacks(searchRunnable);
            hideKeyboard();
            resetCatalog();
            reload();
            return true;
        });
        CoverLoader.bindEntryButtons(this, sectionEntries, this::openSection);
        updatePosterControls();
    }

    /**
     * Passed to the mini player as its filter: true when the playing content belongs on this page,
     * by the rules in matchesRoute.
     */
    public boolean isShownHere(String contentType, String contentId) {
        return matchesRoute(route, loadedItems, contentType, contentId, AudioPlayer.getInstance(this).getAlbum());
    }

    /**
     * Skips null or blank parts and trims the rest. For example ("3-6", "", " cn ") gives "3-6 ·
     * cn".
     */
    public final String joinParts(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(" · ");
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }

    /**
     * Shares the item's title, subtitle, the intro text last shown by showDetail, and its image,
     * tagged with the content type.
     */
    public final void shareCurrent() {
        RecommendCard item = currentItem;
        if (item == null) {
            return;
        }
        SharePoster.share(this, item.title, item.sub, introText, item.imgUrl, item.isAudio() ? "audio" : "drama",
                currentItem.id);
    }

    /**
     * Maps a spinner label back to a code by position: label 1 gives "cn", label 2 gives "en", and
     * any other label, including the "any" label, gives "bi". The array must hold at least three
     * entries.
     */
    public final String languageCode(String label) {
        String[] labels = getResources().getStringArray(R.array.zz_world_languages);
        if (label.equals(labels[1])) {
            return "cn";
        }
        if (label.equals(labels[2])) {
            return "en";
        }
        return "bi";
    }

    /**
     * Only one filter dialog can be open. The callback reloads only when the age or language
     * actually changed, and then clears scroll and limit first.
     */
    public final void showFilterDialog() {
        if (!isFinishing() && !isDestroyed()) {
            Dialog dialog = filterDialog;
            if (dialog == null || !dialog.isShowing()) {
                hideKeyboard();
                (filterDialog = new FilterDialog(this, age, language, (selectedAge, selectedLanguage) -> {
                    if (!isFinishing() && !isDestroyed()
                            && (!age.equals(selectedAge) || !language.equals(selectedLanguage))) {
                        age = selectedAge;
                        language = selectedLanguage;
                        listState = null;
                        visibleLimit = 24;
                        updateFilterSummary();
                        reload();
                    }
                })).show();
            }
        }
    }

    public final void addButtonWithHint(int titleRes, int hintRes, Runnable action) {
        addRow(2, text(titleRes), text(hintRes), action);
    }

    /**
     * A restore saved under other filters is abandoned so no pages from a different query are
     * replayed. Paging state is then cleared, and bumping requestGeneration makes any reply still
     * in flight fail isCurrentRequest.
     */
    public void reload() {
        if (catalogServerOffset > 0 && !filterKey.equals(buildFilterKey())) {
            resetCatalog();
        }
        loading = true;
        loadError = false;
        serverOffset = 0;
        totalCount = 0;
        hasMore = false;
        loadingMore = false;
        // With a pending scroll restore the visible limit is kept, so enough rows exist for the
        // restored position.
        if (listState == null) {
            visibleLimit = 24;
        }
        int generation = ++requestGeneration;
        showStatus(R.string.zz_world_loading, R.string.zz_world_invite_sub, null);
        if (!route.equals("theatre")) {
            route.equals("story");
        }
        // Always starts at server offset 0. The first-page listener receives the generation and
        // session it has to match.
        requestPage(0, firstPageListener(generation, sessionKey()));
    }

    public final void showReflectionDialog() {
        new CustomDialog.Builder(this).setTitle(R.string.zz_daily_reflection_dialog_title)
                .setMessage(R.string.zz_daily_reflection_dialog_message)
                .setNegativeButton(R.string.zz_daily_reflection_later, null)
                .setPositiveButton(R.string.zz_daily_reflection_confirm, (dialog, which) -> {
            // The day is marked done before the catalog is redrawn, so the daily card built next
            // reads the updated state.
            DailyLoopTracker.markCompletedToday(this);
            showCatalog();
        }).show();
    }

    /**
     * Without an item, for example when the "item" extra failed to parse, the page shows an error
     * whose action closes it.
     */
    public final void loadDetail() {
        if (currentItem == null) {
            showStatus(R.string.zz_world_error, R.string.zz_world_back, () -> finish());
            return;
        }
        // Old detail and progress are cleared before the new request, so the rows built meanwhile
        // do not mix two items.
        dramaDetail = null;
        albumDetail = null;
        lastProgress = null;
        progressMap.clear();
        showDetailLoading();
        // The favorite state and episode progress are requested at the same time as the detail.
        // Their callbacks only redraw rows when a detail is already present.
        loadFavoriteStatus();
        loadEpisodeProgress();
        // The listener receives the new generation, the session and the content key. A reply for
        // another item or an older request can then be told apart.
        HttpModuleHandleListener listener = detailListener(++requestGeneration, sessionKey(), contentKey());
        if (currentItem.isAudio()) {
            ZanzanApiClient.getInstance().fetchAudioPlay(currentItem.id, listener);
            return;
        }
        ZanzanApiClient.getInstance().fetchDramaDetail(currentItem.id, false, listener);
    }

    /**
     * Builds the profile menu as rows: a baby banner first, then backpack and family-service
     * entries.
     */
    public final void showMine() {
        rows.clear();
        String name = SessionManager.getBabyName();
        addBanner(name.isEmpty() ? text(R.string.zz_home_baby_default) : name,
                SessionManager.getCurrentAgeTier().isEmpty() ? text(R.string.zz_home_choose_age) : SessionManager.getCurrentAgeTier(),
                R.drawable.zz_world_soft, null);
        // The banner is the first row added after clearing, so index 0 is that banner.
        rows.get(0).isBaby = true;
        rows.get(0).avatarUrl = SessionManager.getBabyAvatar(SessionManager.getBabyId());
        // Without a signed-in user the banner opens login, otherwise baby management. The target
        // is decided at tap time.
        rows.get(0).primaryAction = () -> open(SessionManager.getUserId().isEmpty() ? ZzLoginActivity.class
                : ZzBabyManageActivity.class);
        addHeading(R.string.zz_profile_backpack);
        addMenuRow(R.string.zz_world_saved, R.string.zz_world_saved_hint, R.drawable.zz_world_icon_heart,
                R.drawable.zz_world_purple, true, () -> open(ZzFavoritesActivity.class));
        addMenuRow(R.string.zz_world_history, R.string.zz_world_history_hint, R.drawable.zz_world_icon_history,
                R.drawable.zz_world_leaf, true, () -> open(ZzHistoryActivity.class));
        addMenuRow(R.string.zz_world_downloads, R.string.zz_world_download_hint, R.drawable.zz_world_icon_download,
                R.drawable.zz_world_soft, true, () -> open(ZzDownloadActivity.class));
        addMenuRow(R.string.zz_world_queue, R.string.zz_world_queue_card_hint, R.drawable.zz_world_icon_queue,
                R.drawable.zz_world_gold, true, () -> openRoute("queue"));
        addMenuRow(R.string.zz_world_growth, 0, R.drawable.zz_world_topic_2, R.drawable.zz_world_card, false,
                () -> open(ZzReportActivity.class));
        addHeading(R.string.zz_world_family_services);
        addMenuRow(R.string.zz_world_parent, R.string.zz_world_parent_hint, R.drawable.zz_world_icon_lock,
                R.drawable.zz_world_card, false, () -> openParentCenter());
        addMenuRow(R.string.zz_world_vip, R.string.zz_world_member_hint, R.drawable.zz_world_topic_1,
                R.drawable.zz_world_gold, false, () -> open(ZzVipCenterActivity.class));
        addMenuRow(R.string.zz_world_profile, 0, R.drawable.zz_world_icon_profile, R.drawable.zz_world_card, false,
                () -> open(ZzBabyProfileActivity.class));
        addMenuRow(R.string.zz_world_messages, 0, R.drawable.zz_world_icon_message, R.drawable.zz_world_card, false,
                () -> open(ZzNotifyActivity.class));
        addMenuRow(R.string.zz_world_settings, 0, R.drawable.zz_world_icon_settings, R.drawable.zz_world_card, false,
                () -> open(ZzSettingsActivity.class));
        addMenuRow(R.string.zz_world_help, 0, R.drawable.zz_world_icon_help, R.drawable.zz_world_card, false,
                () -> open(ZzHelpActivity.class));
        render();
    }

    public final void open(Class<?> target) {
        launch(new Intent(this, target));
    }

    /**
     * Hops to the UI thread and fetches only if no newer request has started in the meantime.
     */
    public final void loadDaily(int generation, String format, HttpModuleHandleListener listener) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed() && generation == requestGeneration) {
                ZanzanApiClient.getInstance().fetchZzLibrary("daily", format, age, 0, listener);
            }
        });
    }

    /**
     * Reads the saved queue and builds rows. Each action changes the list captured here, saves it
     * and rebuilds the page.
     */
    public final void showQueue() {
        rows.clear();
        List<RecommendCard> items = readQueue();
        Runnable footerAction;
        int footerText;
        if (items.isEmpty()) {
            addBanner(text(R.string.zz_world_queue_empty), text(R.string.zz_world_queue_hint),
                    R.drawable.zz_world_soft, null);
            footerAction = () -> backToDaily();
            footerText = R.string.zz_world_daily;
        } else {
            // Starts with the first queued item, episode 0, through the normal play path.
            addButton(R.string.zz_world_start_queue, () -> play(items.get(0), 0));
            for (int index = 0; index < items.size(); index++) {
                addItemRow(items.get(index));
                int position = index;
                if (index > 0) {
                    // The first item gets no "up" button. For example, "up" on B in [A, B, C]
                    // swaps it with A, giving [B, A, C].
                    addButton(R.string.zz_world_up, () -> {
                        Collections.swap(items, position, position - 1);
                        saveQueue(items);
                        showQueue();
                    });
                }
                addButton(R.string.zz_world_remove, () -> {
                    items.remove(position);
                    saveQueue(items);
                    showQueue();
                });
            }
            // Clearing stores an empty list rather than removing the key, so hasSavedQueue still
            // reports a saved queue.
            footerAction = () -> {
                saveQueue(new ArrayList<>());
                showQueue();
            };
            footerText = R.string.zz_world_clear_queue;
        }
        addButton(footerText, footerAction);
        render();
    }

    public final void addRow(int viewType, String title, String subtitle, Runnable action) {
        rows.add(new AlbumAdapter.ItemData(viewType, title, subtitle, action));
    }

    /**
     * Starts a new generation before the request, so a reply to an earlier loadSections call is
     * recognised as stale.
     */
    public final void loadSections() {
        sectionsFailed = false;
        int generation = ++categoryGeneration;
        ZanzanApiClient.getInstance().fetchChannelEntry(route, new KeyListListener(this, generation));
    }

    public final void showRest() {
        rows.clear();
        addBanner(text(R.string.zz_world_rest), text(R.string.zz_world_rest_sub), R.drawable.zz_world_leaf, null);
        addButton(R.string.zz_world_map,
                () -> launch(new Intent(this, ZzHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        addButton(R.string.zz_world_parent, () -> openParentCenter());
        render();
    }

    /**
     * A missing or non-positive number is replaced by the next position in the list. For example,
     * with two episode rows already added the row becomes episode 3.
     */
    public final void addEpisodeRow(int episode, String title, int duration, int free, String cover) {
        if (episode <= 0) {
            episode = nextEpisodeNumber();
        }
        String name = getString(R.string.zz_album_episode_name, episode, nullToEmpty(title));
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ALBUM_EPISODE, name, "", null);
        row.extraValue = episode;
        row.extraCount = Math.max(0, duration);
        row.isVideo = currentItem.isVideo();
        // The episode cover is used when present, otherwise the detail or item cover from
        // coverUrl.
        row.coverUrl = nullToEmpty(cover).isEmpty() ? coverUrl() : cover;
        bindEpisodeRow(row);
        rows.add(row);
    }

    /**
     * Runs only when idle, without an error and with pages left. The current generation is reused
     * rather than bumped, so a reload started meanwhile makes this reply stale.
     */
    public final void loadMore() {
        if (!loading && !loadError && !loadingMore && hasMore) {
            loadingMore = true;
            updateMoreRow(false);
            int generation = requestGeneration;
            int offset = serverOffset;
            requestPage(offset, morePageListener(generation, offset, sessionKey()));
        }
    }

    /**
     * captions is indexed in step with names, so it must have at least as many entries.
     */
    public final void showTopics() {
        rows.clear();
        String[] names = getResources().getStringArray(R.array.zz_world_topics);
        String[] captions = getResources().getStringArray(R.array.zz_topic_captions);
        addHeading(R.string.zz_room_topics_label);
        for (int index = 0; index < names.length; index++) {
            String name = names[index];
            AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_WORLD_TOPIC, name, captions[index], () -> openTopic(name));
            row.iconRes = RoomTheme.topicIconAt(index);
            rows.add(row);
        }
        addButton(R.string.zz_world_library, () -> openRoute("library"));
        render();
    }

    /**
     * Topics open their detail screen by id. Other items open the album route with the item as
     * JSON, which onCreate parses back into currentItem.
     */
    public final void openItem(RecommendCard item) {
        Intent intent;
        String key;
        String value;
        if (item.isTopic()) {
            intent = new Intent(this, ZzTopicDetailActivity.class).putExtra("topicId", item.id);
            key = "title";
            value = item.title;
        } else {
            intent = routeIntent(this, "album");
            value = gson.toJson(item);
            key = "item";
        }
        launch(intent.putExtra(key, value));
    }

    /**
     * Primary entries use view type 5, the others type 2. A subtitle resource of 0 means no
     * subtitle.
     */
    public final void addMenuRow(int titleRes, int subtitleRes, int iconRes, int backgroundRes, boolean primary,
            Runnable action) {
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(primary ? 5 : 2, text(titleRes),
                subtitleRes == 0 ? "" : text(subtitleRes), action);
        row.iconRes = iconRes;
        row.backgroundRes = backgroundRes;
        rows.add(row);
    }

    /**
     * Once a catalog is on screen, the overlay status view is shown instead, so the list stays
     * visible. Its spinner follows loading, its retry button appears only when an action is given,
     * and the adapter is re-enabled.
     */
    public void showStatus(int titleRes, int subtitleRes, Runnable action) {
        if (statusView != null && catalogShown && !rows.isEmpty()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.findViewById(R.id.zz_room_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
            ((TextView) statusView.findViewById(R.id.zz_world_sub)).setText(titleRes);
            View retry = statusView.findViewById(R.id.zz_room_retry);
            retry.setVisibility(action == null ? View.GONE : View.VISIBLE);
            retry.setOnClickListener(action == null ? null : v -> action.run());
            listAdapter.setEnabled(true);
            return;
        }
        rows.clear();
        // When a load error coincides with a blocked proxy, both title and subtitle switch to the
        // proxy message. A loading state always uses the loading hint, whatever subtitle was
        // passed.
        String title = text(titleRes == R.string.zz_world_error && HttpConnections.isProxyBlocked()
                ? R.string.zz_proxy_title : titleRes);
        if (titleRes == R.string.zz_world_error && HttpConnections.isProxyBlocked()) {
            subtitleRes = R.string.zz_proxy_blocked;
        } else if (titleRes == R.string.zz_world_loading) {
            subtitleRes = R.string.zz_room_loading_hint;
        }
        String subtitle = text(subtitleRes);
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ROOM_STATE, title, subtitle, action);
        row.isLoading = titleRes == R.string.zz_world_loading;
        rows.add(row);
        render();
    }

    public final HttpModuleHandleListener detailListener(int generation, String session, String content) {
        return new DetailLoadListener(this, generation, session, content);
    }

    public final HttpModuleHandleListener morePageListener(int generation, int offset, String session) {
        return new FeedPageListener(this, generation, session, offset);
    }

    /**
     * Redraws the play row and episode rows after progress arrives. It returns early without a
     * play row or without any episodes or chapters.
     */
    public final void refreshProgressRows() {
        if (heroRow != null) {
            AlbumResponse.AlbumData album = albumDetail;
            List<AlbumResponse.ChapterInfo> chapters;
            if (album == null || (chapters = album.chapters) == null || chapters.isEmpty()) {
                DramaDetailResponse drama = dramaDetail;
                if (drama == null) {
                    return;
                }
                List<DramaDetailResponse.Episode> episodes = drama.episodes;
                if (episodes == null || episodes.isEmpty()) {
                    return;
                }
            }
            // The play row's text is noted before rebinding, and the row is refreshed only when
            // the title or subtitle changed.
            AlbumAdapter.ItemData hero = heroRow;
            String title = hero.title;
            String subtitle = hero.subtitle;
            bindPlayButton(hero);
            if (!TextUtils.equals(title, heroRow.title) || !TextUtils.equals(subtitle, heroRow.subtitle)) {
                updateRow(heroRow);
            }
            // Each episode row is compared field by field before and after rebinding, and only
            // rows that changed are refreshed. This keeps redraws small when one chapter's
            // progress updates.
            for (AlbumAdapter.ItemData row : rows) {
                if (row.viewType == AlbumAdapter.VIEW_TYPE_ALBUM_EPISODE) {
                    boolean locked = row.isLocked;
                    boolean current = row.isHighlighted;
                    boolean finished = row.isChecked;
                    int progress = row.progress;
                    String detail = row.subtitle;
                    bindEpisodeRow(row);
                    if (locked == row.isLocked && current == row.isHighlighted && finished == row.isChecked
                            && progress == row.progress && TextUtils.equals(detail, row.subtitle)) {
                        continue;
                    }
                    updateRow(row);
                }
            }
        }
    }

    /**
     * The album cover comes first, then the drama cover, then the image of the card that opened
     * the page. currentItem must be set.
     */
    public final String coverUrl() {
        AlbumResponse.AlbumData album = albumDetail;
        if (album != null) {
            AlbumResponse.AlbumInfo info = album.album;
            if (info != null && !nullToEmpty(info.coverUrl).isEmpty()) {
                return albumDetail.album.coverUrl;
            }
        }
        DramaDetailResponse drama = dramaDetail;
        if (drama != null) {
            DramaDetailResponse.Drama info = drama.drama;
            if (info != null && !nullToEmpty(info.coverUrl).isEmpty()) {
                return dramaDetail.drama.coverUrl;
            }
        }
        return currentItem.imgUrl;
    }

    /**
     * At most one launch runs until onResume clears navigating. When no activity can handle the
     * intent, the flag is released at once and a short error is shown.
     */
    public final void launch(Intent intent) {
        if (!navigating && !isFinishing() && !isDestroyed()) {
            navigating = true;
            try {
                super.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                navigating = false;
                Toast.makeText(this, R.string.zz_world_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each chip's tag holds its topic value, "" for the first chip.
     */
    public final void syncChipSelection() {
        ViewGroup chips = (LinearLayout) findViewById(R.id.zz_cottage_chips);
        for (int index = 0; index < chips.getChildCount(); index++) {
            chips.getChildAt(index).setSelected(topic.equals(chips.getChildAt(index).getTag()));
        }
    }

    /**
     * Builds the detail header from the card first and then overrides it with detail data when
     * that has arrived.
     */
    public final void addHeaderRow() {
        RecommendCard item;
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ALBUM_HERO, (item = currentItem).title, item.sub, null);
        String subtitle = row.subtitle;
        if (subtitle != null) {
            // Removes a leading type word with its separator and any trailing separator. For
            // example "故事 · 3-6 · " becomes "3-6".
            row.subtitle = subtitle.replaceFirst("^(动画|视频|故事|音频)\\s*·\\s*", "")
                    .replaceAll("\\s*·\\s*$", "");
        }
        row.isVideo = currentItem.isVideo();
        row.coverUrl = currentItem.imgUrl;
        // With album data the subtitle is rebuilt from age tier, language label and chapter count.
        // The drama block runs after it, so drama data wins if both are present.
        AlbumResponse.AlbumData album = albumDetail;
        if (album != null) {
            AlbumResponse.AlbumInfo info = album.album;
            if (info != null) {
                row.title = nullToEmpty(info.title).isEmpty() ? currentItem.title : info.title;
                row.coverUrl = nullToEmpty(info.coverUrl).isEmpty() ? currentItem.imgUrl : info.coverUrl;
                String ageTier = info.ageTier;
                String lang = languageLabel(info.lang);
                List<AlbumResponse.ChapterInfo> chapters = albumDetail.chapters;
                row.subtitle = joinParts(ageTier, lang,
                        getString(R.string.zz_album_count, chapters == null ? 0 : chapters.size()));
            }
        }
        DramaDetailResponse drama = dramaDetail;
        if (drama != null) {
            DramaDetailResponse.Drama info = drama.drama;
            if (info != null) {
                row.title = nullToEmpty(info.title).isEmpty() ? currentItem.title : info.title;
                row.coverUrl = nullToEmpty(info.coverUrl).isEmpty() ? currentItem.imgUrl : info.coverUrl;
                String ageTier = info.ageTier;
                String lang = languageLabel(info.lang);
                List<DramaDetailResponse.Episode> episodes = dramaDetail.episodes;
                row.subtitle = joinParts(ageTier, lang,
                        getString(R.string.zz_album_count, episodes == null ? 0 : episodes.size()));
            }
        }
        // Video items also take the banner of their topic record.
        if (currentItem.isVideo() && currentItem.getTopic() != null) {
            row.bannerUrl = currentItem.getTopic().bannerUrl;
        }
        row.secondaryAction = () -> shareCurrent();
        rows.add(row);
    }

    /**
     * Counts the episode rows already in rows and adds one; used to number rows whose own number
     * is missing.
     */
    public final int nextEpisodeNumber() {
        int count = 0;
        for (AlbumAdapter.ItemData row : rows) {
            if (row.viewType == AlbumAdapter.VIEW_TYPE_ALBUM_EPISODE) {
                count++;
            }
        }
        count++;
        return count;
    }

    /**
     * Applies only when a sub-section is open. The hint is picked by route first, then by section
     * key, and a subtitle passed in the intent replaces it.
     */
    public final void bindSectionHeader() {
        if (isSectionRoute() && !englishSection.isEmpty()) {
            ((TextView) findViewById(R.id.zz_room_caption)).setText(sectionTitle());
            int hintRes = "story".equals(route) ? R.string.zz_story_entry_subheading
                    : "theatre".equals(route) ? R.string.zz_theatre_entry_subheading
                    : "pig".equals(englishSection) ? R.string.zz_english_section_pig_hint
                    : "course".equals(englishSection) ? R.string.zz_english_section_course_hint
                    : "song".equals(englishSection) ? R.string.zz_english_section_song_hint
                    : R.string.zz_english_section_story_hint;
            ((TextView) findViewById(R.id.zz_room_hint))
                    .setText(sectionSubtitle.isEmpty() ? text(hintRes) : sectionSubtitle);
        }
    }

    /**
     * Callback for the single-record resume read. It runs its body once and only while generation,
     * session and content still match.
     */
    public final ProfileStore.RecordCallback resumeCallback(int generation, String expectedSession,
            String expectedContent) {
        return new ProfileStore.RecordCallback() {
            public boolean delivered;

            @Override
            public void onRecordLoaded(PlayHistoryDatabase.HistoryItem record) {
                if (!delivered && generation == resumeGeneration && !isFinishing() && !isDestroyed()
                        && expectedSession.equals(ZzWorldActivity.this.sessionKey())
                        && expectedContent.equals(ZzWorldActivity.this.contentKey())) {
                    delivered = true;
                    lastProgress = record;
                    // Without a detail there are no rows to update; showDetail later binds from
                    // lastProgress when the detail arrives.
                    if (dramaDetail != null || albumDetail != null) {
                        refreshProgressRows();
                    }
                }
            }
        };
    }

    /**
     * Exits without a redraw when the label, the selected state and the presence of an action all
     * already match. While a toggle is pending the action is null, so the button cannot start a
     * second toggle.
     */
    public final void updateFavoriteButton() {
        if (heroRow != null) {
            String label = text(favoriteSelected ? R.string.zz_world_favorite_selected : R.string.zz_world_favorite)
                    + (favoritePending ? "…" : "");
            if (TextUtils.equals(label, heroRow.secondaryText)) {
                AlbumAdapter.ItemData row = heroRow;
                if (row.isSelected == favoriteSelected && (row.secondaryAction == null) == favoritePending) {
                    return;
                }
            }
            AlbumAdapter.ItemData row = heroRow;
            row.secondaryText = label;
            row.isSelected = favoriteSelected;
            Runnable action;
            if (favoritePending) {
                action = null;
            } else {
                action = () -> toggleFavorite();
            }
            row.secondaryAction = action;
            updateRow(heroRow);
        }
    }

    /**
     * Opening the queue from the daily page marks the intent, so backToDaily can just finish
     * instead of opening a second daily page.
     */
    public final void openRoute(String target) {
        Intent intent = routeIntent(this, target);
        if ("daily".equals(route) && "queue".equals(target)) {
            intent.putExtra("fromDaily", true);
        }
        launch(intent);
    }

    /**
     * The poster page has its own controls. The other routes write a summary line or hide it.
     */
    public final void updateFilterSummary() {
        if (isPosterPage()) {
            updatePosterControls();
            return;
        }
        if ("english".equals(route)) {
            TextView summary = (TextView) findViewById(R.id.zz_filter_summary);
            summary.setVisibility(!englishSection.isEmpty() ? View.VISIBLE : View.GONE);
            if (!englishSection.isEmpty()) {
                // While loading only the title is shown. With an empty query the count is the
                // larger of the server total and the visible items, because the server total can
                // exceed what has been loaded; during a search it is the visible count.
                summary.setText(loading ? sectionTitle()
                        : getString(R.string.zz_english_section_count, sectionTitle(),
                        query.isEmpty() ? Math.max(totalCount, visibleItems().size()) : visibleItems().size()));
            }
        } else if ("story".equals(route)) {
            TextView summary = (TextView) findViewById(R.id.zz_filter_summary);
            summary.setText(getString(R.string.zz_cottage_filter_selected,
                    age.isEmpty() ? text(R.string.zz_filter_any_age) : age,
                    language.isEmpty() ? text(R.string.zz_filter_any_language) : language));
            // The story summary is hidden when neither age nor language is set.
            summary.setVisibility(age.isEmpty() && language.isEmpty() ? View.GONE : View.VISIBLE);
        } else if ("library".equals(route) || "match".equals(route)) {
            findViewById(R.id.zz_filter_summary).setVisibility(View.GONE);
        }
    }

    /**
     * The first page replaces the list and later pages append. Items are keyed "type:id", and
     * entries with a blank id or a key already present are skipped. For example, with "drama:7"
     * loaded, a batch of drama 7 and audio 7 adds only audio 7.
     */
    public final void mergeItems(List<RecommendCard> batch, boolean firstPage) {
        if (firstPage) {
            loadedItems.clear();
        }
        HashSet<String> seen = new HashSet<>();
        for (RecommendCard item : loadedItems) {
            if (item != null) {
                seen.add(nullToEmpty(item.type) + ":" + nullToEmpty(item.id));
            }
        }
        if (batch != null) {
            for (RecommendCard item : batch) {
                if (item != null && !nullToEmpty(item.id).trim().isEmpty()
                        && seen.add(nullToEmpty(item.type) + ":" + item.id)) {
                    loadedItems.add(item);
                }
            }
        }
    }

    /**
     * Two entries open dedicated screens: the theatre "pig" entry and the english course, pig and
     * story entries. Any other entry reopens this route with the section key, name and subtitle as
     * extras.
     */
    public final void openSection(CategoryResponse.CategoryItem item) {
        if ("theatre".equals(route) && "pig".equals(item.key)) {
            launch(new Intent(this, ZzTheatreSeriesActivity.class));
            return;
        }
        if ("english".equals(route) && ("course".equals(item.key) || "pig".equals(item.key) || "story".equals(item.key))) {
            launch(new Intent(this, ZzEnglishCoursesActivity.class).putExtra("entry", item.key));
            return;
        }
        launch(routeIntent(this, route).putExtra("englishSection", item.key).putExtra("englishSectionName", item.name)
                .putExtra("englishSectionSubtitle", item.subtitle));
    }

    /**
     * The title shows loading, retry after a failure, or "more". The row is tappable only when no
     * page is loading.
     */
    public void updateMoreRow(boolean failed) {
        AlbumAdapter.ItemData row = moreRow;
        if (row == null) {
            return;
        }
        row.title = text(loadingMore ? R.string.zz_world_loading
                : failed ? R.string.zz_world_retry : R.string.zz_list_more);
        AlbumAdapter.ItemData current = moreRow;
        Runnable action;
        if (current.isLoading = loadingMore) {
            action = null;
        } else {
            action = () -> loadMore();
        }
        current.primaryAction = action;
        listAdapter.refreshItem(moreRow);
    }

    /**
     * Server-side filters need a fresh request; otherwise showCatalog re-filters the items already
     * loaded.
     */
    public final void applySearch() {
        if (usesServerFilter()) {
            reload();
            return;
        }
        showCatalog();
    }

    /**
     * The english route carries englishOnly along, so the library page also keeps only English
     * items.
     */
    public final void openTopic(String name) {
        launch(routeIntent(this, "library").putExtra("topic", name).putExtra("englishOnly", route.equals("english")));
    }

    public final void updatePosterControls() {
        findViewById(R.id.zz_poster_sort_recommended).setSelected("recommended".equals(posterSort));
        findViewById(R.id.zz_poster_sort_hot).setSelected("hot".equals(posterSort));
        findViewById(R.id.zz_poster_sort_new).setSelected("new".equals(posterSort));
        ((TextView) findViewById(R.id.zz_poster_age)).setText(age.isEmpty() ? text(R.string.zz_poster_age) : age);
        ((TextView) findViewById(R.id.zz_poster_filter)).setText(age.isEmpty() && language.isEmpty()
                ? R.string.zz_poster_filter : R.string.zz_poster_filter_active);
    }

    /**
     * An existing saved queue is never overwritten here; the queue page opens in either case.
     */
    public final void saveQueueAndOpen(List<RecommendCard> items) {
        if (!hasSavedQueue() && !items.isEmpty()) {
            saveQueue(items);
        }
        openRoute("queue");
    }

    /**
     * After the parent gate, the center opens directly when a password exists. Otherwise the
     * set-password screen runs first, and the center opens from onActivityResult on success.
     */
    public final void openParentCenter() {
        verifyParent(() -> {
            if (ParentPassword.hasPassword(this)) {
                open(ZzParentCenterActivity.class);
                return;
            }
            pendingAction = () -> open(ZzParentCenterActivity.class);
            startActivityForResult(ZzParentPwdInputActivity.createIntent(this, "set"), 703);
        });
    }

    /**
     * The options are cloned so the resource array is left untouched when entry 0 is replaced by
     * the short label of this spinner. A negative selection becomes 0.
     */
    public final void setupSpinner(int id, String[] options, int selected, SelectionListener listener) {
        String[] labels = options.clone();
        labels[0] = text(id == R.id.zz_world_type ? R.string.zz_compact_type
                : id == R.id.zz_world_age ? R.string.zz_compact_age : R.string.zz_compact_lang);
        Spinner spinner = (Spinner) findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.zz_world_spinner_item, labels);
        adapter.setDropDownViewResource(R.layout.zz_world_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, selected));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                listener.onSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Without a current account the login screen opens and the action is dropped. With a parent
     * password, the password screen (request 702) decides; otherwise an arithmetic question is
     * shown.
     */
    public final void verifyParent(Runnable action) {
        if (!(authSession = Account.current()).isCurrent()) {
            open(ZzLoginActivity.class);
            return;
        }
        pendingAction = action;
        if (ParentPassword.hasPassword(this)) {
            startActivityForResult(ZzParentPwdInputActivity.createIntent(this, "verify"), 702);
            return;
        }
        Account session = authSession;
        // Each operand is 3 to 10, so the answer is 6 to 20. The wrong choices are the answer plus
        // or minus 1 and plus or minus 2. For example, 4 + 7 shows 11 together with 10 or 12 and 9
        // or 13.
        int first = new Random().nextInt(8) + 3;
        int second = new Random().nextInt(8) + 3;
        int answer = first + second;
        View view = getLayoutInflater().inflate(R.layout.zz_dialog_parent_verify, null);
        ((TextView) view.findViewById(R.id.verify_q)).setText(first + " + " + second + " = ?");
        int near = (new Random().nextBoolean() ? 1 : -1) + answer;
        int far = (new Random().nextBoolean() ? 2 : -2) + answer;
        int[] answers = {answer, near, far};
        // shuffle the three answer choices
        for (int index = 2; index > 0; index--) {
            // Fisher–Yates over three slots: index 2 swaps with any of 0..2, then index 1 with
            // 0..1.
            int swap = new Random().nextInt(index + 1);
            int value = answers[index];
            answers[index] = answers[swap];
            answers[swap] = value;
        }
        // Kept in gateDialog so onDestroy can dismiss it.
        Dialog dialog = gateDialog = new Dialog(this);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        TextView[] buttons = {(TextView) view.findViewById(R.id.verify_a0),
                (TextView) view.findViewById(R.id.verify_a1),
                (TextView) view.findViewById(R.id.verify_a2)};
        for (int index = 0; index < 3; index++) {
            int value = answers[index];
            buttons[index].setText(String.valueOf(value));
            buttons[index].setOnClickListener(button -> {
                // If the account changed while the dialog was open, any tap just closes it. A
                // right answer closes it and runs the pending action; a wrong one shakes the
                // button and shows a hint.
                if (session == authSession && session.isCurrent()) {
                    if (value == answer) {
                        dialog.dismiss();
                        runPendingAction();
                        return;
                    }
                    button.animate().translationXBy(10.0F).setDuration(60L)
                            .withEndAction(() -> button.animate().translationX(0.0F).setDuration(90L).start()).start();
                    Toast.makeText(this, R.string.zz_world_gate_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
            });
        }
        view.findViewById(R.id.verify_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnShowListener(shown -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setDimAmount(0.55F);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // The width is the screen width minus a margin dimension, capped at the maximum
                // form width; the height wraps the content.
                window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels
                        - getResources().getDimensionPixelSize(R.dimen.zz_ui_32dp),
                        getResources().getDimensionPixelSize(R.dimen.zz_content_form_max)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    /**
     * Builds a catalog card row. The subtitle is derived from the "·"-separated parts of item.sub.
     */
    public final void addItemRow(RecommendCard item) {
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_WORLD_CARD, item.title, item.sub, () -> openItem(item));
        String[] parts = nullToEmpty(item.sub).split("·");
        String separator = " · ";
        // With four or more parts, the third and fourth are kept. For example "a · b · c · d"
        // becomes "c · d".
        if (parts.length >= 4) {
            row.subtitle = parts[2].trim() + " · " + parts[3].trim();
        }
        String ageTier = "";
        // On the english route the subtitle becomes category plus level, where the level is the
        // last part. The category is the open section title, or the item's own category when no
        // section is open.
        if ("english".equals(route)) {
            String level = parts.length == 0 ? "" : parts[parts.length - 1].trim();
            String category = englishSection.isEmpty() ? nullToEmpty(item.cat).trim() : sectionTitle();
            row.subtitle = category + (level.isEmpty() ? "" : (category.isEmpty() ? "" : separator) + level);
        }
        boolean video = row.isVideo = item.isVideo();
        row.coverUrl = item.imgUrl;
        if (video) {
            row.bannerUrl = item.getBannerUrl();
            row.logoUrl = item.cardImageUrl;
        }
        // Poster cards take their cover from CoverLoader. The subtitle joins the episode code
        // found in the title, or the category when there is none, with the topic age tier, falling
        // back to the last sub part.
        if (isPosterStyle()) {
            row.coverUrl = CoverLoader.coverUrlOf(item);
            boolean audio = item.isAudio();
            DramaRecord record = null;
            row.subject = audio ? null : item.imgUrl;
            if (item.isVideo()) {
                record = item.getTopic();
            }
            String code = HtmlUtil.extractEpisodeCode(item.title);
            if (record != null) {
                ageTier = nullToEmpty(record.ageTier);
            }
            String level = ageTier.isEmpty() && parts.length > 0 ? parts[parts.length - 1].trim() : ageTier;
            row.subtitle = joinParts(code.isEmpty() ? nullToEmpty(item.cat) : code, level);
            row.metaText = CoverLoader.posterCountLabel(this, item);
        }
        rows.add(row);
    }

    public final void play(RecommendCard item, int episode) {
        launch(playerIntent(this, item, episode, false));
    }

    public final HttpModuleHandleListener firstPageListener(int generation, String session) {
        return new FirstPageListener(this, generation, session);
    }

    /**
     * Plays through the VIP check without the continue flag.
     */
    public final void playChecked(RecommendCard item, int episode, int free) {
        playIfAllowed(item, episode, free, false);
    }

    /**
     * A reply counts only if the activity is alive, no newer request has started and the signed-in
     * session is the same.
     */
    public final boolean isCurrentRequest(int generation, String session) {
        return !isFinishing() && !isDestroyed() && generation == requestGeneration && session.equals(sessionKey());
    }

    /**
     * Anything not marked free needs VIP. Without it one VIP dialog is shown, and taps while it is
     * open do nothing.
     */
    public final void playIfAllowed(RecommendCard item, int episode, int free, boolean continuePlay) {
        if (free != 1 && !MockVipManager.isVip()) {
            Dialog dialog = vipDialog;
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            vipDialog = new CustomDialog.Builder(this).setTitle(R.string.zz_world_vip)
                    .setMessage(R.string.zz_album_vip_required)
                    .setPositiveButton(R.string.zz_album_open_vip, (d, which) -> open(ZzVipCenterActivity.class))
                    .setNegativeButton(android.R.string.cancel, null).show();
            return;
        }
        launch(playerIntent(this, item, episode, continuePlay));
    }

    /**
     * All eight filter values go into one JSON array, so any change to any of them gives a
     * different key.
     */
    public final String buildFilterKey() {
        return gson.toJson(new String[]{route, topic, age, type, language, query, englishSection, posterSort});
    }

    /**
     * Session id plus profile user key; request listeners use it to spot an account or profile
     * switch.
     */
    public String sessionKey() {
        return SessionManager.getSessionId() + ":" + ProfileStore.currentSession().userKey;
    }

    /**
     * The episode is the unfinished chapter from lastProgress, at least 1, or else the first
     * episode. If that one is locked for this user, the first playable episode replaces it and
     * resume is off.
     */
    public final void bindPlayButton(AlbumAdapter.ItemData row) {
        PlayHistoryDatabase.HistoryItem progress = lastProgress;
        int episode;
        if (progress != null && progress.hasContentId() && lastProgress.finished == 0) {
            episode = Math.max(1, lastProgress.chapterIndex);
        } else {
            episode = firstEpisode();
        }
        boolean playable = freeFlag(episode) == 1 || MockVipManager.isVip();
        if (!playable) {
            episode = firstPlayableEpisode();
        }
        // Resume needs an unfinished record at 5 s or more. For example chapter 3 at 42 s, when
        // free, gives the continue label with episode 3 at "00:42"; at 3 s it shows the start
        // label for chapter 3.
        boolean resume = playable && lastProgress != null && lastProgress.hasContentId() && lastProgress.finished == 0
                && lastProgress.positionSec >= 5;
        boolean audio = currentItem.isAudio();
        String title = text(resume
                ? audio ? R.string.zz_album_continue_audio : R.string.zz_album_continue_video
                : audio ? R.string.zz_album_start_audio : R.string.zz_album_start_video);
        row.subtitle = resume ? getString(R.string.zz_album_resume_position, episode,
                formatTime(lastProgress.positionSec)) : "";
        row.title = title;
        int target = episode;
        boolean continuePlay = resume;
        // freeFlag is checked again at tap time, so VIP changes after binding still apply.
        row.primaryAction = () -> playIfAllowed(currentItem, target, freeFlag(target), continuePlay);
        // The favorite text and action are rebound here too, matching what updateFavoriteButton
        // would set.
        row.secondaryText = text(favoriteSelected ? R.string.zz_world_favorite_selected : R.string.zz_world_favorite)
                + (favoritePending ? "…" : "");
        row.isSelected = favoriteSelected;
        Runnable action;
        if (favoritePending) {
            action = null;
        } else {
            action = () -> toggleFavorite();
        }
        row.secondaryAction = action;
    }

    /**
     * Sets the flags before showStatus, so the overlay status view hides its spinner; the retry
     * action calls reload.
     */
    public final void showLoadError() {
        loading = false;
        loadError = true;
        showStatus(R.string.zz_world_error, R.string.zz_world_retry, () -> reload());
    }

    /**
     * Uses the chapter's own record, or lastProgress when that is for the same chapter and newer.
     */
    public final void bindEpisodeRow(AlbumAdapter.ItemData row) {
        PlayHistoryDatabase.HistoryItem record = progressMap.get(row.extraValue);
        PlayHistoryDatabase.HistoryItem latest = lastProgress;
        if (latest != null && latest.chapterIndex == row.extraValue && (record == null || latest.updateTime > record.updateTime)) {
            record = latest;
        }
        row.isLocked = freeFlag(row.extraValue) != 1 && !MockVipManager.isVip();
        int duration;
        // The record's duration is used when positive, otherwise the duration from the detail.
        if (record == null || (duration = record.durationSec) <= 0) {
            duration = row.extraCount;
        }
        // A chapter is finished when flagged or when the position reached the duration. Progress
        // is in thousandths, capped at 1000. For example 90 s of 300 s gives 300.
        boolean finished = record != null && (record.finished == 1 || duration > 0 && record.positionSec >= duration);
        row.isChecked = finished;
        boolean started = record != null && record.positionSec > 0 && !finished;
        PlayHistoryDatabase.HistoryItem currentProgress = lastProgress;
        row.isHighlighted = currentProgress != null && currentProgress.chapterIndex == row.extraValue && !finished;
        row.progress = started && duration > 0 ? (int) Math.min(1000L, record.positionSec * 1000L / duration) : 0;
        String subtitle;
        if (started) {
            subtitle = getString(row.isVideo ? R.string.zz_album_video_progress : R.string.zz_album_audio_progress,
                    formatTime(record.positionSec), duration > 0 ? formatTime(duration) : "—");
        } else {
            subtitle = joinParts(duration > 0 ? formatTime(duration) : "",
                    text(row.isChecked
                    ? row.isVideo ? R.string.zz_album_watched : R.string.zz_album_heard
                    : row.isVideo ? R.string.zz_album_unwatched : R.string.zz_album_unheard));
        }
        row.subtitle = subtitle;
        // Locked rows append the VIP tag. Tapping one goes through playChecked, which shows the
        // VIP dialog instead of playing.
        if (row.isLocked) {
            row.subtitle = joinParts(subtitle, text(R.string.zz_album_vip));
        }
        row.primaryAction = () -> {
            if (row.isLocked) {
                RecommendCard item = currentItem;
                int episode = row.extraValue;
                playChecked(item, episode, freeFlag(episode));
                return;
            }
            // A started chapter opens with the continue flag and the resume-episode extra; others
            // open at their episode number.
            Intent intent = playerIntent(this, currentItem, row.extraValue, started);
            if (started) {
                intent.putExtra(EXTRA_RESUME_EPISODE, row.extraValue);
            }
            launch(intent);
        };
    }

    /**
     * Both adapters are told, because in two-pane mode a row may live in either one.
     */
    public final void updateRow(AlbumAdapter.ItemData row) {
        listAdapter.refreshItem(row);
        overviewAdapter.refreshItem(row);
    }

    public final boolean isPosterStyle() {
        return "theatre".equals(route) || "english".equals(route) || "story".equals(route) || "library".equals(route)
                || "daily".equals(route) || "match".equals(route);
    }

    /**
     * Clears the box on whichever page is shown. The watcher may react as well, and applySearch
     * then applies the empty query at once.
     */
    public final void clearSearch() {
        ((EditText) findViewById(isPosterPage() ? R.id.zz_poster_search : R.id.zz_world_search)).setText("");
        query = "";
        visibleLimit = 24;
        handler.removeCallbacks(searchRunnable);
        hideKeyboard();
        applySearch();
    }

    /** Matches a record against the current type filter and search text. */
    public final boolean matchesCurrentFilter(String category, String text) {
        // A null, empty or "all" type accepts every category. The search is a case-sensitive
        // substring test, and null text fails any non-empty search.
        boolean typeMatches = type == null || type.isEmpty() || "all".equals(type) || type.equals(category);
        String search = query == null ? "" : query.trim();
        return typeMatches && (search.isEmpty() || (text != null && text.contains(search)));
    }

    /**
     * Whether this is the poster page is decided by CoverLoader from the activity.
     */
    public final boolean isPosterPage() {
        return CoverLoader.isTheatreIntent(this);
    }

    /**
     * The summary is refreshed first, because its count depends on state the show methods just
     * changed.
     */
    public final void render() {
        updateFilterSummary();
        if (columnsEnabled) {
            List<AlbumAdapter.ItemData> overview = new ArrayList<>();
            List<AlbumAdapter.ItemData> episodes = new ArrayList<>();
            for (AlbumAdapter.ItemData row : rows) {
                int viewType = row.viewType;
                // In two-column mode the header and play rows go to the overview pane and
                // everything else to the episode list. In one-column mode a single list shows all
                // rows.
                if (viewType != AlbumAdapter.VIEW_TYPE_ALBUM_HERO && viewType != AlbumAdapter.VIEW_TYPE_ALBUM_ACTION) {
                    episodes.add(row);
                    continue;
                }
                overview.add(row);
            }
            overviewAdapter.setItems(overview);
            listAdapter.setItems(episodes);
        } else {
            listAdapter.setItems(rows);
        }
        // A pending scroll position is applied only after a successful load, when the rows it
        // refers to exist, and then dropped.
        if (listState != null && !loading && !loadError) {
            ((RecyclerView) findViewById(R.id.zz_world_list)).getLayoutManager().onRestoreInstanceState(listState);
            listState = null;
        }
    }

    public final boolean hasProgressPanel() {
        return "story".equals(route) || "theatre".equals(route) || "english".equals(route);
    }

    /**
     * Counts as compact below 680 dp of height or with font scale above 1.2.
     */
    public final boolean isCompactScreen() {
        return getResources().getConfiguration().screenHeightDp < 680
                || getResources().getConfiguration().fontScale > 1.2F;
    }

    /**
     * The queue is stored as JSON under a key per user and baby. Any parse error yields an empty
     * list, and the result is mutable so callers can reorder it.
     */
    public final List<RecommendCard> readQueue() {
        try {
            RecommendCard[] items = gson.fromJson(getSharedPreferences("zz_world", MODE_PRIVATE)
                    .getString(queueKey(), "[]"), RecommendCard[].class);
            return new ArrayList<>(Arrays.asList(items));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * The key is captured when the dialog opens. If the user or baby changed before confirming,
     * the confirm does nothing.
     */
    public final void confirmReplaceQueue(List<RecommendCard> items) {
        String key = queueKey();
        new CustomDialog.Builder(this).setTitle(R.string.zz_queue_replace_title)
                .setMessage(R.string.zz_queue_replace_message)
                .setNegativeButton(R.string.zz_queue_keep, null)
                .setPositiveButton(R.string.zz_queue_replace_confirm, (dialog, which) -> {
            if (!key.equals(queueKey())) {
                return;
            }
            saveQueue(items);
            openRoute("queue");
        }).show();
    }

    /**
     * For example user "u1" and baby "b2" give "queue_u1_b2".
     */
    public final String queueKey() {
        return "queue_" + SessionManager.getUserId() + "_" + SessionManager.getBabyId();
    }

    public final boolean isCurrentTarget(String user, String content) {
        return !isFinishing() && !isDestroyed() && user.equals(userKey()) && content.equals(contentKey());
    }

    /**
     * Starts two reads under one generation: the latest record for the item, which feeds the play
     * button, and all chapter records, which feed the episode rows.
     */
    public final void loadEpisodeProgress() {
        if (currentItem == null) {
            return;
        }
        int generation = resumeGeneration + 1;
        resumeGeneration = generation;
        String session = sessionKey();
        String content = contentKey();
        ProfileStore.Session current = ProfileStore.currentSession();
        loadResumeRecord(current, currentItem.isAudio() ? "audio" : "drama", currentItem.id,
                resumeCallback(generation, session, content));
        ProfileStore manager = ProfileStore.getInstance(this);
        String contentType = currentItem.isAudio() ? "audio" : "drama";
        manager.queryRecordsAsync(current, contentType, currentItem.id, items -> {
            if (generation == resumeGeneration && !isFinishing() && !isDestroyed() && session.equals(sessionKey())
                    && content.equals(contentKey())) {
                // The map is replaced, not merged, so chapters missing from the reply lose their
                // progress.
                progressMap.clear();
                for (PlayHistoryDatabase.HistoryItem item : items) {
                    progressMap.put(item.chapterIndex, item);
                }
                if (dramaDetail != null || albumDetail != null) {
                    refreshProgressRows();
                }
            }
        });
    }

    /**
     * A name passed in the intent wins over the built-in title for the section key.
     */
    public final String sectionTitle() {
        if (sectionName.isEmpty()) {
            return text(sectionTitleRes());
        }
        return sectionName;
    }

    /**
     * Skipped while a toggle is pending. When signed out it shows "not favorite" without a
     * request, and the bumped generation still makes any earlier reply stale.
     */
    public final void loadFavoriteStatus() {
        if (currentItem != null && !favoritePending) {
            int generation = ++favoriteStatusGeneration;
            if (SessionManager.getUserId().isEmpty()) {
                setFavoriteSelected(false);
                return;
            }
            String user = userKey();
            String content = contentKey();
            requestFavoriteStatus(SessionManager.getBabyId(), currentItem.isAudio() ? "audio" : "drama", currentItem.id,
                    new FavedStatusListener(this, generation, user, content));
        }
    }

    /**
     * The story route maps the same section keys to its own titles; every other route uses the
     * english titles.
     */
    public final int sectionTitleRes() {
        if ("story".equals(route)) {
            switch (englishSection) {
                case "course":
                    return R.string.zz_story_entry_bedtime;
                case "pig":
                    return R.string.zz_story_entry_growth;
                case "song":
                    return R.string.zz_story_entry_classics;
                case "story":
                    return R.string.zz_story_entry_science;
                default:
                    return R.string.zz_world_story;
            }
        }
        switch (englishSection) {
            case "course":
                return R.string.zz_english_section_course;
            case "pig":
                return R.string.zz_english_section_pig;
            case "song":
                return R.string.zz_english_section_song;
            case "story":
                return R.string.zz_english_section_story;
            default:
                return R.string.zz_world_english;
        }
    }

    public final boolean isSectionRoute() {
        return "english".equals(route) || "theatre".equals(route) || "story".equals(route);
    }

    /**
     * Stores the current scroll so render can put it back after the next rebuild.
     */
    public void saveListState() {
        listState = ((RecyclerView) findViewById(R.id.zz_world_list)).getLayoutManager().onSaveInstanceState();
    }

    /**
     * When signed out, login opens instead. The status generation is bumped too, so a status reply
     * still in flight cannot overwrite the toggle. The request asks for the opposite of the
     * current state.
     */
    public final void toggleFavorite() {
        if (!favoritePending && currentItem != null && !isFinishing() && !isDestroyed()) {
            if (SessionManager.getUserId().isEmpty()) {
                open(ZzLoginActivity.class);
                return;
            }
            String user = userKey();
            String content = contentKey();
            int generation = ++favoriteToggleGeneration;
            favoriteStatusGeneration++;
            favoritePending = true;
            updateFavoriteButton();
            requestFavoriteToggle(SessionManager.getBabyId(), currentItem.isAudio() ? "audio" : "drama", currentItem.id,
                    !favoriteSelected, new FavoriteToggleListener(this, generation, user, content));
        }
    }

    /**
     * Rows come in this order: header, play row (kept as heroRow), intro, episode heading with the
     * sort toggle, the sorted episodes, and an empty-state row when there are none.
     */
    public void showDetail() {
        rows.clear();
        addHeaderRow();
        AlbumAdapter.ItemData playRow = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ALBUM_ACTION, "", "", null);
        bindPlayButton(playRow);
        rows.add(playRow);
        heroRow = playRow;
        DramaDetailResponse drama = dramaDetail;
        DramaDetailResponse.Drama dramaInfo;
        String intro;
        if (drama != null && (dramaInfo = drama.drama) != null) {
            intro = nullToEmpty(dramaInfo.intro);
            String[] parts = new String[3];
            DramaDetailResponse.Drama info = dramaDetail.drama;
            parts[0] = info.ageTier;
            parts[1] = languageLabel(info.lang);
            parts[2] = dramaDetail.drama.cat;
            joinParts(parts);
        } else {
            intro = "";
        }
        AlbumResponse.AlbumData album = albumDetail;
        if (album != null) {
            AlbumResponse.AlbumInfo albumInfo = album.album;
            if (albumInfo != null) {
                // Album data replaces the drama intro when both are present.
                intro = nullToEmpty(albumInfo.intro);
                String[] parts = new String[3];
                AlbumResponse.AlbumInfo info = albumDetail.album;
                parts[0] = info.ageTier;
                parts[1] = languageLabel(info.lang);
                parts[2] = albumDetail.album.cat;
                joinParts(parts);
            }
        }
        introText = intro;
        String introTitle = text(R.string.zz_album_intro_title);
        String introBody = intro.isEmpty() ? text(R.string.zz_album_intro_empty) : intro;
        AlbumAdapter.ItemData introRow = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ALBUM_INTRO, introTitle, introBody, null);
        introRow.metaText = "";
        introRow.isExpanded = introExpanded;
        // The tap handler copies the row's expanded flag into introExpanded, so it survives
        // rebuilds and is saved in the bundle.
        introRow.primaryAction = () -> {
            introExpanded = introRow.isExpanded;
        };
        rows.add(introRow);
        DramaDetailResponse dramaForCount = dramaDetail;
        List<DramaDetailResponse.Episode> episodes;
        int size;
        if (dramaForCount != null && (episodes = dramaForCount.episodes) != null) {
            size = episodes.size();
        } else {
            AlbumResponse.AlbumData albumForCount = albumDetail;
            if (albumForCount != null) {
                List<AlbumResponse.ChapterInfo> chapters = albumForCount.chapters;
                if (chapters != null) {
                    size = chapters.size();
                } else {
                    size = 0;
                }
            } else {
                size = 0;
            }
        }
        String episodesTitle = text(R.string.zz_world_episodes);
        String count = getString(R.string.zz_album_count, size);
        AlbumAdapter.ItemData episodesRow = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ALBUM_HEADING, episodesTitle, count, null);
        episodesRow.secondaryText = text(descending ? R.string.zz_album_order_desc : R.string.zz_album_order_asc);
        // With fewer than two episodes the order toggle has no action. The toggle saves the scroll
        // position before rebuilding so the list stays in place.
        episodesRow.secondaryAction = size < 2 ? null : () -> {
            listState = ((RecyclerView) findViewById(R.id.zz_world_list)).getLayoutManager().onSaveInstanceState();
            descending ^= true;
            showDetail();
        };
        rows.add(episodesRow);
        DramaDetailResponse dramaEpisodes = dramaDetail;
        if (dramaEpisodes != null) {
            List<DramaDetailResponse.Episode> items = dramaEpisodes.episodes;
            if (items != null) {
                for (DramaDetailResponse.Episode item : items) {
                    addEpisodeRow(item.epNo, item.title, item.duration, item.isFree, item.coverUrl);
                }
            }
        }
        AlbumResponse.AlbumData albumChapters = albumDetail;
        if (albumChapters != null) {
            List<AlbumResponse.ChapterInfo> chapters = albumChapters.chapters;
            if (chapters != null) {
                for (AlbumResponse.ChapterInfo item : chapters) {
                    addEpisodeRow(item.no, item.title, item.duration, item.isFree, null);
                }
            }
        }
        // Only the rows after the heading are sorted, by episode number. The header, play row and
        // intro stay on top.
        int start = rows.indexOf(episodesRow) + 1;
        List<AlbumAdapter.ItemData> all = rows;
        Collections.sort(all.subList(start, all.size()), (first, second) -> {
            int left;
            int right;
            if (descending) {
                left = second.extraValue;
                right = first.extraValue;
            } else {
                left = first.extraValue;
                right = second.extraValue;
            }
            return Integer.compare(left, right);
        });
        // With no episodes the play row becomes an inert "no episodes" label, and a state row is
        // added.
        if (size == 0) {
            playRow.title = text(R.string.zz_album_no_episodes);
            playRow.subtitle = "";
            playRow.primaryAction = null;
            List<AlbumAdapter.ItemData> target = rows;
            String emptyTitle = text(R.string.zz_album_no_episodes);
            String emptyHint = text(R.string.zz_album_no_episodes_hint);
            target.add(new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ROOM_STATE, emptyTitle, emptyHint, null));
        }
        render();
    }

    /**
     * For example an audio card with id "42" gives "audio:42". Without an item the key is "",
     * which matches no real content key.
     */
    public final String contentKey() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.isAudio() ? "audio:" : "drama:") + nullToEmpty(currentItem.id);
    }

    /**
     * Keeps the header so the user still sees what failed; the retry action runs loadDetail again.
     */
    public void showDetailError() {
        rows.clear();
        addHeaderRow();
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ROOM_STATE, text(R.string.zz_world_error),
                text(R.string.zz_world_empty_sub), () -> loadDetail());
        rows.add(row);
        render();
    }

    /**
     * Unlike sessionKey this includes the baby id, so favorites replies are also dropped after a
     * baby switch.
     */
    public String userKey() {
        return SessionManager.getSessionId() + ":" + SessionManager.getUserId() + ":" + SessionManager.getBabyId();
    }

    public final void showDetailLoading() {
        rows.clear();
        addHeaderRow();
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ROOM_STATE, text(R.string.zz_world_loading),
                text(R.string.zz_room_loading_hint), null);
        row.isLoading = true;
        rows.add(row);
        render();
    }

    public void showFavoriteResult(boolean success) {
        Toast.makeText(this, success ? R.string.zz_world_favorite_done : R.string.zz_world_error,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Up to three suggestions are taken from the offset onward with wrap-around. For example, five
     * items and offset 4 give items 4, 0 and 1.
     */
    public final void addDailyCard(List<RecommendCard> items) {
        DailySummary.Summary forest = DailySummary.buildSummary(this);
        DailyDesignBinder.DailyDesignState card = new DailyDesignBinder.DailyDesignState();
        card.state = forest;
        for (int index = 0; index < Math.min(3, items.size()); index++) {
            card.suggestions.add(items.get((pageOffset + index) % items.size()));
        }
        // Each tap on a suggestion is logged before the item opens.
        card.suggestionListener = item -> {
            BehaviorLogDatabase.getInstance(this).insertLogWithDetails(SessionManager.getUserId(), "CLICK", "daily_recommended_content",
                    SessionManager.getBabyId(), item.id);
            openItem(item);
        };
        card.storyAction = () -> {
            if (card.suggestions.isEmpty()) {
                openRoute("english");
                return;
            }
            card.suggestionListener.onSelect(card.suggestions.get(0));
        };
        card.profileAction = () -> open(ZzBabyManageActivity.class);
        // Practice and reflection need the summary to be ready; otherwise they send the user to
        // baby management.
        card.practiceAction = () -> {
            if (forest.ready) {
                launch(ZzForestMiMapActivity.routeIntent(this, forest.forestIndex));
                return;
            }
            card.profileAction.run();
        };
        card.reflectAction = () -> {
            if (forest.ready) {
                showReflectionDialog();
                return;
            }
            card.profileAction.run();
        };
        card.reportAction = () -> verifyParent(() -> open(ZzReportActivity.class));
        // With more than three items, refresh rotates the suggestions by one locally; otherwise it
        // fetches anew.
        card.refreshAction = () -> {
            if (items.size() > 3) {
                pageOffset = (pageOffset + 1) % items.size();
                showCatalog();
                return;
            }
            reload();
        };
        card.queueVisible = !readQueue().isEmpty();
        card.queueViewAction = () -> openRoute("queue");
        // If a queue is already saved, the user confirms before it is replaced; otherwise the
        // suggestions become the queue.
        card.queueAction = () -> {
            if (!card.suggestions.isEmpty()) {
                boolean saved = hasSavedQueue();
                List<RecommendCard> picked = card.suggestions;
                if (saved) {
                    confirmReplaceQueue(picked);
                    return;
                }
                saveQueueAndOpen(picked);
            }
        };
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_DAILY_CONTENT, "", "", null);
        row.cover = card;
        rows.add(row);
    }

    /**
     * Request 702 is the password check and 703 setting a password. Success runs the pending
     * action; anything else drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 702 && requestCode != 703) {
            return;
        }
        if (resultCode == RESULT_OK) {
            runPendingAction();
            return;
        }
        pendingAction = null;
    }

    /**
     * Restores the detail toggles first, because the layout and rows built below depend on them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        introExpanded = bundle != null && bundle.getBoolean("albumIntroExpanded", false);
        descending = bundle != null && bundle.getBoolean("albumDescending", false);
        if ((route = getIntent().getStringExtra("route")) == null) {
            route = "library";
        }
        // "match" is handled by its own activity, and this one closes without building anything.
        if ("match".equals(route)) {
            startActivity(new Intent(this, ZzMatchActivity.class));
            finish();
            return;
        }
        // The owner keys noted here let onResume detect a later account or profile change.
        ownerKey = ProfileStore.currentSession().userKey;
        accountKey = SessionManager.getSessionId();
        // The retention hook runs only on a fresh start, not on recreation.
        if (bundle == null) {
            ZzRetentionReminder.onLaunched(this, getIntent().getStringExtra("zz_retention_kind"));
        }
        // The profile and queue routes use page objects with their own layout and state, and stop
        // here.
        if ("mine".equals(route)) {
            setContentView((profilePage = new ProfilePage(this, bundle, () -> openParentCenter(),
                    () -> openRoute("queue"))).root);
            applyStatusBarPadding(findViewById(R.id.profile_nav));
            applyNavigationBarPadding(findViewById(R.id.profile_scroll));
            return;
        }
        if ("queue".equals(route)) {
            setContentView((queuePage = new ProfileQueuePage(this, bundle, new ProfileQueuePage.QueueSource() {
                @Override
                public void saveQueue(List<RecommendCard> items) {
                    ZzWorldActivity.this.saveQueue(items);
                }

                @Override
                public void openDaily() {
                    backToDaily();
                }

                @Override
                public void play(RecommendCard item) {
                    ZzWorldActivity.this.play(item, 0);
                }

                @Override
                public String currentOwner() {
                    return ZzWorldActivity.this.queueKey() + ":" + SessionManager.getSessionId();
                }

                @Override
                public List<RecommendCard> read() {
                    return readQueue();
                }
            })).root);
            queuePage.setUp();
            return;
        }
        // The layout follows the route. The story route without a section gets the cottage layout
        // with topic chips; story with a section uses the generic page.
        setContentView("daily".equals(route) ? R.layout.zz_daily_design_page
                : isPosterPage() ? R.layout.zz_poster_page
                : "album".equals(route) ? R.layout.zz_album_page
                : "story".equals(route) && nullToEmpty(getIntent().getStringExtra("englishSection")).isEmpty()
                ? R.layout.zz_cottage_page : R.layout.zz_world_page);
        if (isSectionRoute()) {
            englishSection = nullToEmpty(getIntent().getStringExtra("englishSection"));
            sectionName = nullToEmpty(getIntent().getStringExtra("englishSectionName"));
            sectionSubtitle = nullToEmpty(getIntent().getStringExtra("englishSectionSubtitle"));
        }
        String format = getIntent().getStringExtra("format");
        if ("video".equals(format) || "audio".equals(format)) {
            type = format;
        }
        if ((topic = getIntent().getStringExtra("topic")) == null) {
            topic = "";
        }
        // A malformed item leaves currentItem null, which loadDetail later shows as an error.
        String item = getIntent().getStringExtra("item");
        if (item != null) {
            try {
                currentItem = gson.fromJson(item, RecommendCard.class);
            } catch (Exception ignored) {}
        }
        // Daily and match start from the profile age and saved language rather than from extras.
        if (route.equals("daily") || route.equals("match")) {
            age = SessionManager.getCurrentAgeTier();
            language = ContextUtil.loadSavedLanguage(this);
        }
        // Saved state overrides the intent values, so filters chosen before recreation win.
        if (bundle != null) {
            topic = bundle.getString("topic", topic);
            age = bundle.getString("age", "");
            language = bundle.getString("language", "");
            type = bundle.getString("type", "all");
            query = bundle.getString("query", "");
            pageOffset = bundle.getInt("offset");
            scene = bundle.getString("scene", "daily");
            englishSection = bundle.getString("englishSection", englishSection);
            sectionName = bundle.getString("englishSectionName", sectionName);
            sectionSubtitle = bundle.getString("englishSectionSubtitle", sectionSubtitle);
            visibleLimit = bundle.getInt("visibleLimit", 24);
            listState = bundle.getParcelable("catalogScroll");
        }
        // The catalog restore is kept only for the same profile owner; a bundle saved by another
        // owner drops it.
        if (bundle != null && ownerKey.equals(bundle.getString("catalogOwner", ""))) {
            catalogServerOffset = Math.max(0, bundle.getInt("catalogServerOffset", 0));
            filterKey = bundle.getString("catalogFilterKey", "");
        } else if (bundle != null && bundle.containsKey("catalogOwner")) {
            resetCatalog();
        }
        View header = findViewById(R.id.zz_world_header);
        int mini = getResources().getDimensionPixelSize(R.dimen.zz_world_mini);
        if ("album".equals(route)) {
            WorldViewStyler.applyWindowInsets(this);
        } else {
            header.setPadding(header.getPaddingLeft(), mini, header.getPaddingRight(), mini);
            applyStatusBarPadding(findViewById(R.id.zz_world_header));
            applyNavigationBarPadding(findViewById(hasProgressPanel() ? R.id.zz_world_root : R.id.zz_world_list));
        }
        findViewById(R.id.zz_world_back).setOnClickListener(v -> finish());
        findViewById(R.id.zz_world_map).setOnClickListener(v -> launch(new Intent(this, ZzHomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        // The title string is looked up by name "zz_world_<route>", falling back to the library
        // title when it does not exist.
        int titleRes = getResources().getIdentifier("zz_world_" + route, "string", getPackageName());
        ((TextView) findViewById(R.id.zz_world_title))
                .setText(isSectionRoute() && !englishSection.isEmpty() ? sectionTitle()
                : topic.isEmpty() ? text(titleRes == 0 ? R.string.zz_world_library : titleRes) : topic);
        // The overlay status view is looked up by tag and may be absent, in which case showStatus
        // always uses a state row.
        statusView = findViewById(R.id.zz_world_root).findViewWithTag("zz_catalog_status");
        RecyclerView list = (RecyclerView) findViewById(R.id.zz_world_list);
        // Starts as a two-column staggered grid; the layout listener below sets the real count.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        list.setLayoutManager(manager);
        list.setAdapter(listAdapter);
        // The album page uses one column in the main list and a second pane with its own adapter,
        // and restores that pane's scroll.
        if ("album".equals(route)) {
            if (columnsEnabled = ((ZzAlbumColumns) findViewById(R.id.zz_album_columns)).isExpanded()) {
                list.setPadding(0, getResources().getDimensionPixelSize(R.dimen.zz_album_page_inset), 0,
                        list.getPaddingBottom());
            }
            manager.setSpanCount(1);
            RecyclerView overview = (RecyclerView) findViewById(R.id.zz_album_overview);
            overview.setLayoutManager(new LinearLayoutManager(this));
            overview.setAdapter(overviewAdapter);
            overview.setItemAnimator(null);
            if (bundle != null) {
                overview.getLayoutManager().onRestoreInstanceState(bundle.getParcelable("albumOverviewScroll"));
            }
        }
        list.setItemAnimator(null);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        if (route.equals("album")) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                    Math.max(list.getPaddingBottom(),
                    getResources().getDimensionPixelSize(R.dimen.zz_album_page_inset)));
        }
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });
        // The column count is the usable width divided by the minimum card width, scaled by font
        // size, and kept within 1..5. For example, 1000 px usable, a 300 px card and scale 1 give
        // 3. Section routes other than story are further capped by screen size and orientation.
        // Poster routes use their own rule.
        list.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            float density = getResources().getDisplayMetrics().density;
            float scale = Math.max(1.0F, getResources().getConfiguration().fontScale);
            int columns = 1;
            if (!"album".equals(route)) {
                columns = Math.max(1, Math.min(5,
                        (int) ((right - left - list.getPaddingLeft() - list.getPaddingRight())
                        / (getResources().getDimension(R.dimen.zz_content_card_min) * scale))));
            }
            // Section routes other than story allow at most 2 columns on phones, and 3 in portrait
            // or 4 in landscape on screens at least 600 dp wide.
            if (isSectionRoute() && !route.equals("story")) {
                columns = Math.min(columns, getResources().getConfiguration().smallestScreenWidthDp >= 600
                        ? getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3 : 2);
            }
            if (isPosterStyle()) {
                columns = CoverLoader.toPixels((int) ((right - left) / density), scale);
            }
            // The span change is posted because it cannot happen during the layout pass that
            // triggered this callback.
            if (manager.getSpanCount() != columns) {
                int spanCount = columns;
                list.post(() -> manager.setSpanCount(spanCount));
            }
        });
        if (route.equals("library") || route.equals("match")) {
            setupFilters();
        }
        if (route.equals("story") && englishSection.isEmpty()) {
            setupCottage();
        }
        if (isSectionRoute() && englishSection.isEmpty()) {
            loadSections();
        }
        if (hasProgressPanel()) {
            progressPanel = new RecentProgressPanel(this, new ActivityPredicate(this));
        }
        // The mini player exists only on layouts that include its view.
        if (findViewById(R.id.zz_cottage_mini) != null) {
            miniPlayer = new MiniPlayerController(this, this::isShownHere);
        }
        // The adapter stays disabled until a catalog or status has been drawn.
        listAdapter.setEnabled(false);
        listAdapter.setPosterMode(isPosterStyle());
        if (isPosterStyle() && !"daily".equals(route)) {
            int inset = getResources().getDimensionPixelSize(R.dimen.zz_poster_inset)
                    - getResources().getDimensionPixelSize(R.dimen.zz_poster_half_gap);
            list.setPadding(inset, list.getPaddingTop(), inset, list.getPaddingBottom());
        }
        listAdapter.setCottageMode("story".equals(route));
        nightMode = RoomTheme.applyRoom(this, route);
        listAdapter.setDisplayMode(RoomTheme.isAvailable(route), nightMode);
        overviewAdapter.setDisplayMode(false, nightMode);
        bindSectionHeader();
        if (isPosterPage()) {
            posterSort = bundle != null ? bundle.getString("posterSort", "recommended") : "recommended";
            setupPoster();
        }
        // ready is set just before the first content request, so widget callbacks fired during
        // set-up never trigger their own reloads.
        ready = true;
        if (route.equals("topics")) {
            showTopics();
        } else if (route.equals("mine")) {
            showMine();
        } else if (route.equals("queue")) {
            showQueue();
        } else if (route.equals("rest")) {
            showRest();
        } else if (route.equals("album")) {
            loadDetail();
        } else {
            reload();
        }
    }

    /**
     * Dismisses open dialogs, removes the queued search and bumps every generation, so no callback
     * still in flight touches this activity.
     */
    @Override
    public void onDestroy() {
        ProfilePage page = profilePage;
        if (page != null) {
            page.destroy();
        }
        Dialog dialog = vipDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog filter = filterDialog;
        if (filter != null) {
            filter.dismiss();
        }
        Dialog gate = gateDialog;
        if (gate != null) {
            gate.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        favoriteStatusGeneration++;
        favoriteToggleGeneration++;
        categoryGeneration++;
        resumeGeneration++;
        requestGeneration++;
        recordGeneration++;
        super.onDestroy();
    }

    /**
     * Lets the profile page, progress panel and mini player stop their work while the screen is
     * hidden.
     */
    @Override
    public void onPause() {
        ProfilePage page = profilePage;
        if (page != null) {
            page.cancelPending();
        }
        RecentProgressPanel panel = progressPanel;
        if (panel != null) {
            panel.onPause();
        }
        MiniPlayerController mini = miniPlayer;
        if (mini != null) {
            mini.detach();
        }
        super.onPause();
    }

    /**
     * The profile and queue pages just refresh. The other routes reapply the theme when night mode
     * changed and check whether the account or profile switched.
     */
    @Override
    public void onResume() {
        super.onResume();
        ProfilePage page = profilePage;
        if (page != null) {
            navigating = false;
            page.refresh();
            return;
        }
        ProfileQueuePage queue = queuePage;
        if (queue != null) {
            navigating = false;
            queue.refresh();
            return;
        }
        if ("match".equals(route)) {
            return;
        }
        navigating = false;
        if (ready) {
            if (nightMode != ThemeHelper.isDarkNow(this)) {
                nightMode = RoomTheme.applyRoom(this, route);
                listAdapter.setDisplayMode(RoomTheme.isAvailable(route), nightMode);
                overviewAdapter.setDisplayMode(false, nightMode);
                bindSectionHeader();
            }
            WorldHeaderController.syncOffset(this);
        }
        String owner = ProfileStore.currentSession().userKey;
        // A switch is detected only after the first resume, by comparing the saved owner and
        // session with the current ones.
        boolean switched = resumed && (!ownerKey.equals(owner) || !accountKey.equals(SessionManager.getSessionId()));
        if (switched) {
            ownerKey = owner;
            accountKey = SessionManager.getSessionId();
            // On a switch every per-user value is cleared and every generation bumped, so nothing
            // from the previous account is shown or accepted.
            progressMap.clear();
            lastProgress = null;
            favoriteStatusGeneration++;
            favoriteToggleGeneration++;
            favoritePending = false;
            setFavoriteSelected(false);
            resumeGeneration++;
            categoryGeneration++;
            requestGeneration++;
            recordGeneration++;
            resetCatalog();
            loading = false;
            loadingMore = false;
            loadError = false;
            if ("mine".equals(route)) {
                showMine();
            } else if ("queue".equals(route)) {
                showQueue();
            } else if (!"daily".equals(route) && !"match".equals(route)) {
                // The album page reloads its detail if none arrived yet; otherwise it only
                // refreshes favorite state and progress for the new user.
                if ("album".equals(route)) {
                    if (albumDetail == null && dramaDetail == null) {
                        loadDetail();
                    } else {
                        loadFavoriteStatus();
                        loadEpisodeProgress();
                    }
                } else if (isSectionRoute() || "library".equals(route)) {
                    if (isSectionRoute() && englishSection.isEmpty()) {
                        loadSections();
                    }
                    reload();
                }
            } else {
                // The daily route takes the new profile's age and language before reloading.
                age = SessionManager.getCurrentAgeTier();
                language = ContextUtil.loadSavedLanguage(this);
                reload();
            }
        }
        // Without a switch the pages that depend on other screens are refreshed: album favorites
        // and progress, the queue, and the daily card when it is idle.
        if (resumed && ready && !switched) {
            if ("album".equals(route)) {
                loadFavoriteStatus();
                loadEpisodeProgress();
            } else if ("queue".equals(route)) {
                showQueue();
            } else if ("daily".equals(route) && !loading && !loadError) {
                showCatalog();
            }
        }
        RecentProgressPanel panel = progressPanel;
        if (panel != null) {
            panel.onResume();
        }
        MiniPlayerController mini = miniPlayer;
        if (mini != null) {
            mini.attach();
        }
        // Recent progress is reloaded on every resume for the routes that show it.
        loadRecentProgress();
        resumed = true;
    }

    /**
     * The profile and queue pages save their own state; match saves nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        ProfilePage page = profilePage;
        if (page != null) {
            page.saveState(out);
            return;
        }
        ProfileQueuePage queue = queuePage;
        if (queue != null) {
            queue.saveState(out);
            return;
        }
        if ("match".equals(route)) {
            return;
        }
        out.putString("posterSort", posterSort);
        if ("album".equals(route)) {
            out.putParcelable("albumOverviewScroll",
                    ((RecyclerView) findViewById(R.id.zz_album_overview)).getLayoutManager().onSaveInstanceState());
        }
        out.putBoolean("albumIntroExpanded", introExpanded);
        out.putBoolean("albumDescending", descending);
        out.putString("topic", topic);
        out.putString("age", age);
        out.putString("language", language);
        out.putString("type", type);
        out.putString("query", query);
        out.putString("scene", scene);
        out.putString("englishSection", englishSection);
        out.putString("englishSectionName", sectionName);
        out.putString("englishSectionSubtitle", sectionSubtitle);
        out.putInt("offset", pageOffset);
        out.putInt("visibleLimit", visibleLimit);
        // The larger offset is saved, so a restore that is still running is not cut short by
        // another recreation.
        out.putInt("catalogServerOffset", Math.max(serverOffset, catalogServerOffset));
        // The filter key and owner are saved with the offset; onCreate and reload check them
        // before replaying pages.
        out.putString("catalogFilterKey", buildFilterKey());
        out.putString("catalogOwner", ownerKey);
        // A scroll position that is still pending is saved in place of the current one, which may
        // not yet reflect the restore.
        Parcelable state = listState;
        out.putParcelable("catalogScroll", state == null
                ? ((RecyclerView) findViewById(R.id.zz_world_list)).getLayoutManager().onSaveInstanceState()
                : state);
    }

    public final List<RecommendCard> visibleItems() {
        return filterItems(loadedItems);
    }

    /**
     * Does nothing while loading or after an error, so a status screen is not replaced by partial
     * rows.
     */
    public void showCatalog() {
        if (!loading && !loadError) {
            catalogShown = true;
            View view = statusView;
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            // Rows are rebuilt from scratch. The old more row is forgotten and the panel gets the
            // latest recent progress.
            listAdapter.setEnabled(false);
            moreRow = null;
            rows.clear();
            List<RecommendCard> items = visibleItems();
            if (!items.isEmpty()) {
                items.get(0);
            }
            RecentProgressPanel panel = progressPanel;
            if (panel != null) {
                panel.setRecords(progressByKey.values());
            }
            boolean section = isSectionRoute();
            int emptySub = R.string.zz_world_empty_sub;
            int emptyTitle = R.string.zz_world_empty;
            int picks = R.string.zz_cottage_picks;
            if (section) {
                // Without a chosen section, the sub-section entries appear as one row; the poster
                // page draws them as buttons instead.
                if (englishSection.isEmpty() && !sectionEntries.isEmpty() && !isPosterPage()) {
                    AlbumAdapter.ItemData entries = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_ENGLISH_ENTRIES, "", "", null);
                    entries.entryLinks = new ArrayList<>(sectionEntries);
                    entries.isTheatre = "theatre".equals(route);
                    entries.isStory = "story".equals(route);
                    entries.onClickAction = v -> {
                        Object tag = v.getTag();
                        if (tag instanceof CategoryResponse.CategoryItem) {
                            openSection((CategoryResponse.CategoryItem) tag);
                        }
                    };
                    rows.add(entries);
                }
                if (englishSection.isEmpty() && sectionsFailed) {
                    addRow(2, text(R.string.zz_world_error), text(R.string.zz_world_retry), () -> loadSections());
                }
                if (isPosterPage()) {
                    CoverLoader.bindEntryButtons(this, sectionEntries, this::openSection);
                } else if (englishSection.isEmpty()) {
                    addHeading(!route.equals("story")
                            ? route.equals("theatre") ? R.string.zz_theatre_all_heading
                            : R.string.zz_english_section_all_heading : picks);
                } else {
                    addRow(3, sectionTitle(), "", null);
                }
            } else if (route.equals("story")) {
                addHeading(R.string.zz_cottage_picks);
            } else {
                // Daily shows only its card and stops here.
                if (route.equals("daily")) {
                    addDailyCard(items);
                    render();
                    return;
                }
                if (route.equals("match")) {
                    addBanner(text(R.string.zz_world_match_head), text(R.string.zz_world_match_reason),
                            R.drawable.zz_world_purple, null);
                    if (!items.isEmpty()) {
                        // The match page shows one item picked by pageOffset modulo the list size.
                        // "Another" logs the click, advances the offset and redraws.
                        RecommendCard match = items.get(pageOffset % items.size());
                        addRow(2, getString(R.string.zz_world_match_recommend_count, pageOffset + 1),
                                text(R.string.zz_world_recommend), null);
                        addBanner(match.title, match.sub, R.drawable.zz_world_card, match);
                        addButtonWithHint(R.string.zz_world_play, R.string.zz_world_match_play_hint,
                                () -> openItem(match));
                        addButtonWithHint(R.string.zz_world_another, R.string.zz_world_match_another_hint, () -> {
                            pageOffset++;
                            BehaviorLogDatabase.getInstance(this).insertLogWithDetails(SessionManager.getUserId(), "CLICK", "match_change_story",
                                    SessionManager.getBabyId(), match.id);
                            showCatalog();
                        });
                    } else {
                        addRow(2, text(R.string.zz_world_empty), text(R.string.zz_world_empty_sub), null);
                    }
                    addHeading(R.string.zz_world_match_more_title);
                    // The shortcut buttons change scene, type or topic and reload. They bypass
                    // resetCatalog.
                    addButton(R.string.zz_world_sleep, () -> {
                        scene = "bedtime";
                        type = "audio";
                        reload();
                    });
                    addButton(R.string.zz_world_learn, () -> {
                        scene = "daily";
                        topic = "英语启蒙";
                        reload();
                    });
                    render();
                    return;
                }
                if (!topic.isEmpty()) {
                    if (!items.isEmpty()) {
                        addHeading(R.string.zz_world_choose);
                    }
                } else {
                    addRow(2, text(R.string.zz_world_topic), text(R.string.zz_world_topics_sub),
                            () -> openRoute("topics"));
                }
            }
            // With no visible items a search gets a clear-search prompt. Otherwise the empty state
            // offers a way out that depends on the route and active filters.
            if (items.isEmpty()) {
                if (!query.isEmpty()) {
                    addRow(6, text(R.string.zz_search_no_match), text(R.string.zz_search_clear_hint), null);
                    addButton(R.string.zz_search_clear, () -> clearSearch());
                } else {
                    int englishTitle = "pig".equals(englishSection) ? R.string.zz_english_section_empty_pig
                            : R.string.zz_english_section_empty;
                    int englishHint = "pig".equals(englishSection) ? R.string.zz_english_section_empty_pig_hint
                            : R.string.zz_english_section_empty_hint;
                    addRow(6, text(route.equals("english") ? englishTitle : emptyTitle),
                            text(route.equals("english") ? englishHint : emptySub), null);
                    if (isSectionRoute()) {
                        if (!englishSection.isEmpty()) {
                            int backRes = route.equals("story") ? R.string.zz_world_story
                                    : route.equals("theatre") ? R.string.zz_world_theatre : R.string.zz_world_english;
                            addButton(backRes, () -> finish());
                        } else {
                            addButton(R.string.zz_world_retry, () -> reload());
                        }
                    } else if (findViewById(R.id.zz_world_filters).getVisibility() == View.VISIBLE
                            && (!age.isEmpty() || !language.isEmpty() || !type.equals("all"))) {
                        addButton(R.string.zz_filter_reset, () -> resetFilters());
                    } else if (route.equals("library")) {
                        addButton(R.string.zz_world_topic, () -> openRoute("topics"));
                    } else {
                        addButton(R.string.zz_world_library, () -> openRoute("library"));
                    }
                }
            } else {
                // At most visibleLimit cards are drawn. For example 30 loaded with a limit of 24
                // draw 24 plus a "more" button that raises the limit to 48. The server "more" row
                // appears only once every loaded item is drawn.
                for (int index = 0; index < Math.min(visibleLimit, items.size()); index++) {
                    addItemRow(items.get(index));
                }
                int limit = visibleLimit;
                int size = items.size();
                int moreRes = R.string.zz_list_more;
                if (limit < size) {
                    addButton(R.string.zz_list_more, () -> {
                        visibleLimit += 24;
                        showCatalog();
                    });
                } else if (hasMore) {
                    // This row is kept in moreRow, so updateMoreRow can show loading or retry
                    // without a rebuild.
                    String title = text(loadingMore ? R.string.zz_world_loading : moreRes);
                    Runnable action;
                    if (loadingMore) {
                        action = null;
                    } else {
                        action = () -> loadMore();
                    }
                    AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_WORLD_ROW, title, "", action);
                    moreRow = row;
                    row.isLoading = loadingMore;
                    rows.add(row);
                }
            }
            // With a topic and results, a discussion heading and hint close the list.
            if (!topic.isEmpty() && !items.isEmpty()) {
                addHeading(R.string.zz_world_talk);
                addRow(2, text(R.string.zz_world_talk_sub), "", null);
            }
            render();
        }
    }

    /**
     * The poster page keeps every non-null item. Elsewhere the language comes from the drama topic
     * record or, for audio, the audio story.
     */
    public final List<RecommendCard> filterItems(List<RecommendCard> source) {
        List<RecommendCard> result = new ArrayList<>();
        for (RecommendCard item : source) {
            if (item == null) {
                continue;
            }
            if (isPosterPage()) {
                result.add(item);
                continue;
            }
            boolean drama = item.isVideo();
            AudioStory audio = null;
            DramaRecord record;
            if (drama) {
                record = item.getTopic();
            } else {
                record = null;
            }
            if (item.isAudio()) {
                audio = item.getAudio();
            }
            String rawLanguage = record != null ? record.lang : "";
            if (audio != null) {
                rawLanguage = audio.lang;
            }
            String trimmed = nullToEmpty(rawLanguage).trim();
            Locale locale = Locale.ROOT;
            String lang = trimmed.toLowerCase(locale);
            boolean english = isEnglishLanguage(lang);
            // On the english route, or with the englishOnly extra, only English items pass; on
            // other routes every item reaches the next check.
            if (!route.equals("english") && !getIntent().getBooleanExtra("englishOnly", false) || english) {
                // When the server already applied the filters nothing more is checked.
                if (usesServerFilter()) {
                    result.add(item);
                    continue;
                }
                // The language filter accepts either the raw stored value or the code mapped from
                // the label. The query is a case-insensitive substring of title, category and
                // subtitle joined together.
                if (!language.isEmpty() && !language.equals(lang) && !languageCode(language).equals(lang)
                        || !query.isEmpty() && !(nullToEmpty(item.title) + nullToEmpty(item.cat)
                        + nullToEmpty(item.sub)).toLowerCase(locale).contains(query.toLowerCase(locale))) {
                    continue;
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Reads the latest history record for one content item and hands it to the callback.
     */
    public void loadResumeRecord(ProfileStore.Session session, String contentType, String contentId,
            ProfileStore.RecordCallback callback) {
        ProfileStore.getInstance(this).loadRecordAsync(session, contentType, contentId, callback);
    }

    /**
     * While the saved offset is ahead and pages remain, the next page is requested with the same
     * generation and session. Once caught up, or with nothing left, the restore state is cleared
     * and the catalog drawn.
     */
    public final void restorePages(int generation, String session) {
        int restoreTo = catalogServerOffset;
        int offset = serverOffset;
        if (restoreTo > offset && hasMore) {
            loading = true;
            requestPage(offset, new NextPageListener(this, generation, session, offset));
            return;
        }
        loading = false;
        loadError = false;
        catalogServerOffset = 0;
        filterKey = "";
        showCatalog();
    }

    /**
     * Picks the catalog name: topic first, then english, theatre, story, daily, or library by
     * route.
     */
    public void requestPage(int offset, HttpModuleHandleListener listener) {
        String catalog;
        if (!topic.isEmpty()) {
            catalog = topic;
        } else {
            catalog = "english";
            if (!route.equals("english") && !getIntent().getBooleanExtra("englishOnly", false)) {
                if (route.equals("theatre")) {
                    catalog = "theatre";
                } else if (route.equals("story")) {
                    catalog = "story";
                } else {
                    catalog = "daily";
                    if (!route.equals("daily")) {
                        catalog = "library";
                    }
                }
            }
        }
        // Theatre always asks for video and story for audio; other routes use the type filter.
        String format;
        if (route.equals("theatre")) {
            format = "video";
        } else if (route.equals("story")) {
            format = "audio";
        } else {
            format = type;
        }
        // The poster page always queries "theatre.all" with age "all" when none is set, passing
        // the chosen sort.
        if (isPosterPage()) {
            catalogApi.fetch("theatre.all", age.isEmpty() ? "all" : age, "video", offset, posterSort, query,
                    language, listener);
            return;
        }
        // An open sub-section queries "<route>.<section>". For example theatre with section "song"
        // gives "theatre.song".
        if (isSectionRoute() && !englishSection.isEmpty()) {
            catalogApi.fetch(route + "." + englishSection, age, format, offset, "recommended", query, language,
                    listener);
            return;
        }
        // Slug catalogs use the snapshot loader with the ".all" suffix; a free-text topic goes to
        // the library endpoint by name.
        if (catalog.matches("[a-z][a-z0-9_]*")) {
            catalogApi.fetch(catalog + ".all", age, format, offset, "recommended", query, language, listener);
            return;
        }
        ZanzanApiClient.getInstance().fetchZzLibrary(catalog, format, age, offset, listener);
    }

    /**
     * Returns the first listed drama episode or album chapter number, at least 1, and 1 when there
     * are none.
     */
    public final int firstEpisode() {
        DramaDetailResponse drama = dramaDetail;
        if (drama != null) {
            List<DramaDetailResponse.Episode> episodes = drama.episodes;
            if (episodes != null && !episodes.isEmpty()) {
                return Math.max(1, dramaDetail.episodes.get(0).epNo);
            }
        }
        AlbumResponse.AlbumData album = albumDetail;
        if (album != null) {
            List<AlbumResponse.ChapterInfo> chapters = album.chapters;
            if (chapters != null && !chapters.isEmpty()) {
                return Math.max(1, albumDetail.chapters.get(0).no);
            }
        }
        return 1;
    }

    public void requestFavoriteStatus(String babyId, String contentType, String contentId,
            HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().checkFavorite(babyId, contentType, contentId, listener);
    }

    /**
     * Returns the first free entry, or the first entry for a VIP, drama before album. Falls back
     * to firstEpisode when nothing is playable.
     */
    public final int firstPlayableEpisode() {
        DramaDetailResponse drama = dramaDetail;
        if (drama != null) {
            List<DramaDetailResponse.Episode> episodes = drama.episodes;
            if (episodes != null) {
                for (DramaDetailResponse.Episode item : episodes) {
                    if (item.isFree != 1 && !MockVipManager.isVip()) {
                        continue;
                    }
                    return Math.max(1, item.epNo);
                }
            }
        }
        AlbumResponse.AlbumData album = albumDetail;
        if (album != null) {
            List<AlbumResponse.ChapterInfo> chapters = album.chapters;
            if (chapters != null) {
                for (AlbumResponse.ChapterInfo item : chapters) {
                    if (item.isFree != 1 && !MockVipManager.isVip()) {
                        continue;
                    }
                    return Math.max(1, item.no);
                }
            }
        }
        return firstEpisode();
    }

    public void requestFavoriteToggle(String babyId, String contentType, String contentId, boolean favorite,
            HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().setFavorite(babyId, contentType, contentId, favorite, listener);
    }

    /**
     * Drops any pending scroll and catalog restore and resets the visible limit; it does not start
     * a request.
     */
    public final void resetCatalog() {
        listState = null;
        catalogServerOffset = 0;
        filterKey = "";
        visibleLimit = 24;
    }

    /**
     * Checks for the key, so a stored empty list still counts as a saved queue.
     */
    public final boolean hasSavedQueue() {
        return getSharedPreferences("zz_world", MODE_PRIVATE).contains(queueKey());
    }

    /**
     * Section routes close an open section or simply reload. Story clears its chips and search.
     * Other routes reset all spinners and the search box.
     */
    public final void resetFilters() {
        if (isSectionRoute()) {
            if (!englishSection.isEmpty()) {
                finish();
                return;
            }
            reload();
            return;
        }
        if ("story".equals(route)) {
            age = "";
            language = "";
            query = "";
            topic = "";
            ((EditText) findViewById(R.id.zz_world_search)).setText("");
            syncChipSelection();
            reload();
            return;
        }
        // The values are cleared before the widgets are reset, so their listeners see no change.
        // ready stays false meanwhile, so the search watcher posts nothing, and one reload follows
        // at the end.
        ready = false;
        type = "all";
        age = "";
        language = "";
        query = "";
        ((Spinner) findViewById(R.id.zz_world_type)).setSelection(0);
        ((Spinner) findViewById(R.id.zz_world_age)).setSelection(0);
        ((Spinner) findViewById(R.id.zz_world_lang)).setSelection(0);
        ((EditText) findViewById(R.id.zz_world_search)).setText("");
        handler.removeCallbacks(searchRunnable);
        ready = true;
        hideKeyboard();
        reload();
    }

    public final void addHeading(int titleRes) {
        addRow(3, text(titleRes), "", null);
    }

    /**
     * When this page was opened from daily, finishing returns there; otherwise a daily page is
     * opened first.
     */
    public final void backToDaily() {
        if (!getIntent().getBooleanExtra("fromDaily", false)) {
            openRoute("daily");
        }
        finish();
    }

    /**
     * A banner is tappable only when it has an item to open.
     */
    public final void addBanner(String title, String subtitle, int backgroundRes, RecommendCard target) {
        Runnable action;
        if (target == null) {
            action = null;
        } else {
            action = () -> openItem(target);
        }
        AlbumAdapter.ItemData row = new AlbumAdapter.ItemData(AlbumAdapter.VIEW_TYPE_WORLD_HERO, title, subtitle, action);
        row.backgroundRes = backgroundRes;
        row.isVideo = target != null && target.isVideo();
        row.coverUrl = target != null ? target.imgUrl : null;
        rows.add(row);
    }

    /**
     * The action is cleared before it runs, so it runs at most once. It runs only if the account
     * captured by verifyParent is still current.
     */
    public final void runPendingAction() {
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            Account session = authSession;
            if (session != null && session.isCurrent() && !isFinishing() && !isDestroyed()) {
                action.run();
            }
        }
    }

    /**
     * Hides the keyboard for whichever search box this layout has; layouts without one are
     * skipped.
     */
    public final void hideKeyboard() {
        View search = findViewById(isPosterPage() ? R.id.zz_poster_search : R.id.zz_world_search);
        if (search == null) {
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
    }

    public final String text(int id) {
        return getString(id);
    }

    /**
     * Uses the same "audio:<id>" or "drama:<id>" key as loadRecentProgress.
     */
    public final PlayHistoryDatabase.HistoryItem progressFor(RecommendCard item) {
        return progressByKey.get((item.isAudio() ? "audio" : "drama") + ":" + item.id);
    }

    /**
     * Saves the queue as JSON under the current user and baby key; apply writes it in the
     * background.
     */
    public final void saveQueue(List<RecommendCard> items) {
        getSharedPreferences("zz_world", MODE_PRIVATE).edit().putString(queueKey(), gson.toJson(items)).apply();
    }


    // ---- Accessors used by the page and detail listeners ----

    public static boolean isCurrentRequest(ZzWorldActivity activity, int generation, String session) {
        // Static forms of the instance checks and fields, so the listener classes can reach them
        // through the activity reference.
        return activity.isCurrentRequest(generation, session);
    }

    public static String getSessionKey(ZzWorldActivity activity) {
        return activity.sessionKey();
    }

    public static RecommendCard getCurrentItem(ZzWorldActivity activity) {
        return activity.currentItem;
    }

    public static String orEmpty(String value) {
        return nullToEmpty(value);
    }

    public static void setAlbumDetail(ZzWorldActivity activity, AlbumResponse.AlbumData data) {
        activity.albumDetail = data;
    }

    public static void setDramaDetail(ZzWorldActivity activity, DramaDetailResponse data) {
        activity.dramaDetail = data;
    }

    public static int getServerOffset(ZzWorldActivity activity) {
        return activity.serverOffset;
    }

    public static void setServerOffset(ZzWorldActivity activity, int offset) {
        activity.serverOffset = offset;
    }

    public static void setLoadedCount(ZzWorldActivity activity, int total) {
        activity.totalCount = total;
    }

    public static void setHasMore(ZzWorldActivity activity, boolean hasMore) {
        activity.hasMore = hasMore;
    }

    public static void setLoading(ZzWorldActivity activity, boolean loading) {
        activity.loading = loading;
    }

    public static void setLoadingMore(ZzWorldActivity activity, boolean loadingMore) {
        activity.loadingMore = loadingMore;
    }

    public static void setLoadError(ZzWorldActivity activity, boolean loadError) {
        activity.loadError = loadError;
    }

    public static int getVisibleLimit(ZzWorldActivity activity) {
        return activity.visibleLimit;
    }

    public static void setVisibleLimit(ZzWorldActivity activity, int limit) {
        activity.visibleLimit = limit;
    }

    public static void showLoadErrorStatic(ZzWorldActivity activity) {
        activity.showLoadError();
    }

    public static void mergeItemsFromStatic(ZzWorldActivity activity, List<RecommendCard> batch, boolean firstPage) {
        activity.mergeItems(batch, firstPage);
    }

    public static void resetCatalogStateStatic(ZzWorldActivity activity) {
        activity.resetCatalog();
    }

    /**
     * Returns categoryGeneration, the counter loadSections bumps.
     */
    public static int getCatalogRequestId(ZzWorldActivity activity) {
        return activity.categoryGeneration;
    }

    public static List<CategoryResponse.CategoryItem> getSectionEntries(ZzWorldActivity activity) {
        return activity.sectionEntries;
    }

    public static boolean isPosterModeStatic(ZzWorldActivity activity) {
        return activity.isPosterPage();
    }

    public static boolean isLoading(ZzWorldActivity activity) {
        return activity.loading;
    }

    public static boolean isLoadError(ZzWorldActivity activity) {
        return activity.loadError;
    }

    /**
     * Sets sectionsFailed, which adds a retry row on the next showCatalog.
     */
    public static void setReloadPending(ZzWorldActivity activity, boolean failed) {
        activity.sectionsFailed = failed;
    }

    public static void openEnglishSection(ZzWorldActivity activity, CategoryResponse.CategoryItem item) {
        activity.openSection(item);
    }

    public static boolean isCurrentSession(ZzWorldActivity activity, String user, String content) {
        // Unlike isCurrentTarget this skips the finishing and destroyed checks.
        return user.equals(activity.userKey()) && content.equals(activity.contentKey());
    }

    public static int getResumeGeneration(ZzWorldActivity activity) {
        // Returns favoriteStatusGeneration, the counter for favorite status requests.
        return activity.favoriteStatusGeneration;
    }

    public static int getPlayGeneration(ZzWorldActivity activity) {
        // Returns favoriteToggleGeneration, the counter for favorite toggles.
        return activity.favoriteToggleGeneration;
    }

    public static boolean isPlayPending(ZzWorldActivity activity) {
        // Reads favoritePending, the flag that disables the favorite button.
        return activity.favoritePending;
    }

    public static void setPlayPending(ZzWorldActivity activity, boolean pending) {
        activity.favoritePending = pending;
    }

    public static void applyFavorite(ZzWorldActivity activity, boolean favorited) {
        activity.setFavoriteSelected(favorited);
    }

    /** After a failed toggle: redraws the button and asks the server for the real state. */
    public static void refreshFavorite(ZzWorldActivity activity) {
        // Redraws first so the pending state clears on screen, then requests the current state.
        activity.updateFavoriteButton();
        activity.loadFavoriteStatus();
    }

    /** Continues after a page: replays pages up to the saved offset, then shows the catalog. */
    public static void retryLoad(ZzWorldActivity activity, int generation, String session) {
        activity.restorePages(generation, session);
    }
    /**
     * Receives the spinner position chosen in setupSpinner; position 0 is the "any" option.
     */
    public interface SelectionListener {
        void onSelected(int position);
    }
}
