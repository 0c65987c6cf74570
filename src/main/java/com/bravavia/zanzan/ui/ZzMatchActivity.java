/*
 * Shows one recommended audio or video card at a time for the current session and child, plus up
 * to two upcoming suggestions and an optional grid of every loaded card. loadMatches pages through
 * the recommendation feed using an offset and a server snapshot, filtering and de-duplicating
 * cards into MatchState. render then redraws every widget from that state and from the loading,
 * error, exhausted and rejected flags. Intent tabs and the preferences sheet change the filters
 * and start a fresh load, while "next" walks the list and fetches more pages when it runs out.
 * Each response is checked by isCurrent against a request counter and the owner key, so replies
 * are dropped after a newer load, an owner change or destruction.
 */
package com.bravavia.zanzan.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;
import com.bravavia.zanzan.data.RecommendationPage;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ZzMatchActivity extends ZzBaseActivity {

    // Kept across configuration changes through onRetainCustomNonConfigurationInstance.
    public static final class MatchState {
        /**
         * Owner key (session and child ids) this state was built for; a mismatch with ownerKey()
         * makes the activity discard the state and start over.
         */
        public String owner = "";
        public String age = "";
        public String language = "";
        /**
         * Media type filter sent to the feed; newState keeps this "all" default, and changes pass
         * through MatchOptions normalisation for the current intent.
         */
        public String type = "all";
        /**
         * Snapshot value returned by the last page and sent back with the next request; cleared to
         * empty on every replacing load.
         */
        public String snapshot = "";
        /**
         * Position of the card on show; currentItem returns null when it falls outside items.
         */
        public int index;
        /**
         * Offset for the next request, taken from page.nextOffset; reset to 0 on a replacing load.
         */
        public int offset;
        /**
         * Server's hasMore flag for the last page; it drives the feed footer and decides whether
         * "next" fetches a page or ends with the exhausted status.
         */
        public boolean hasMore;
        /**
         * True after at least one accepted page, so onCreate can render a retained list without
         * fetching again.
         */
        public boolean loaded;
        /**
         * Selected intent tab, 0 to 3; it indexes MatchOptions.matchKeys and the four tab views.
         */
        public int intentIndex;
        /**
         * Loaded cards in feed order; only audio or video cards with a non-empty id and a type:id
         * key not already held are added.
         */
        public final List<RecommendCard> items = new ArrayList<>();
    }

    /**
     * Holder with no fields of its own; binding goes through bindMiniCard on itemView.
     */
    public static final class MatchItemHolder extends RecyclerView.ViewHolder {
        public MatchItemHolder(View view) {
            super(view);
        }
    }

    /**
     * Serialises the opened card to JSON for the extra passed to the next screen.
     */
    public final Gson gson = new Gson();
    /**
     * Grid adapter that reads state.items directly, so a list change only shows once render calls
     * notifyDataSetChanged.
     */
    public final MatchAdapter adapter = new MatchAdapter();
    /**
     * Inflated page root; render returns early while it is null.
     */
    public View rootView;
    /**
     * Grid overlay, inflated on the first showFeed and then kept and only hidden or shown.
     */
    public View feedView;
    /**
     * Preferences dialog currently open, cleared by its own dismiss listener.
     */
    public Dialog dialog;
    public MatchState state;
    /**
     * Incremented by every load, by onResume on an owner change and by onDestroy; a callback whose
     * captured number differs is ignored.
     */
    public int requestId;
    /**
     * True while a request is in flight; it blocks appending loads and the next button.
     */
    public boolean loading;
    public boolean error;
    /**
     * Set when "next" has run past the last card with no more pages; render then shows the status
     * panel with the restart label.
     */
    public boolean exhausted;
    /**
     * Guards openItem against launching a second screen; reset on every onResume.
     */
    public boolean opened;
    /**
     * Whether the grid overlay is showing; saved in the bundle and checked by back handling.
     */
    public boolean feedShown;
    /**
     * Set when the server answered 400 or 409; the next button and the feed footer then restart
     * from the first page.
     */
    public boolean rejected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained state is reused only if it belongs to the current owner; otherwise defaults
        // are built.
        Object retained = getLastCustomNonConfigurationInstance();
        state = retained instanceof MatchState && ownerKey().equals(((MatchState) retained).owner)
                ? (MatchState) retained : newState();
        // The bundle is applied only when nothing was retained (process recreation) and the owner
        // still matches; each value goes back through MatchOptions, with type and language checked
        // against the restored intent.
        if (retained == null && savedInstanceState != null && ownerKey().equals(savedInstanceState.getString("owner"))) {
            state.intentIndex = MatchOptions.clampLevel(savedInstanceState.getInt("intent"));
            state.age = MatchOptions.normalizeAgeRange(savedInstanceState.getString("age"));
            state.type = MatchOptions.normalizeMediaType(state.intentIndex, savedInstanceState.getString("type"));
            state.language = MatchOptions.normalizeLanguageFor(state.intentIndex, savedInstanceState.getString("language"));
        }
        rootView = getLayoutInflater().inflate(R.layout.zz_match_page, null);
        setContentView(rootView);
        applyStatusBarPadding(findViewById(R.id.zz_match_nav));
        applyBottomInsetPadding(findViewById(R.id.zz_match_scroll));
        bindActions();
        setupScroll();
        // Reopens the overlay if it was open when the state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean("feed")) {
            showFeed();
        }
        // A retained, loaded list is shown as is; otherwise the first page is fetched.
        if (state.loaded) {
            render();
        } else {
            loadMatches(true, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows one more openItem now that this screen is visible again.
        opened = false;
        // The session or child changed while away: void pending responses, drop the dialog and the
        // feed overlay, and reload for the new owner.
        if (state != null && !ownerKey().equals(state.owner)) {
            requestId++;
            if (dialog != null) {
                dialog.dismiss();
            }
            state = newState();
            hideFeed();
            loadMatches(true, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the owner, filters and overlay visibility are saved; cards come back from the
        // retained state or a fresh load.
        outState.putString("owner", state.owner);
        outState.putString("age", state.age);
        outState.putString("language", state.language);
        outState.putString("type", state.type);
        outState.putInt("intent", state.intentIndex);
        outState.putBoolean("feed", feedShown);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed to the next instance's onCreate, which keeps it only for a matching owner.
        return state;
    }

    @Override
    public void onDestroy() {
        // Makes isCurrent false for any reply still in flight, so callbacks never touch a
        // destroyed screen.
        requestId++;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the overlay first and leaves the screen only when it is hidden.
        if (feedShown) {
            hideFeed();
        } else {
            super.onBackPressed();
        }
    }

    public final void setupScroll() {
        ResponsiveLayouts.applyResponsiveLayout(rootView);
        bindActions();
        NestedScrollView scroll = rootView.findViewById(R.id.zz_match_scroll);
        // The nav bar gets the paper colour once scrolled more than 100 dp and turns transparent
        // (0) otherwise; at density 2 the switch is at 200 px.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (__, ___, y, ____, _____) ->
                rootView.findViewById(R.id.zz_match_nav).setBackgroundColor(
                        y > dpToPx(100) ? getColor(R.color.zz_match_paper) : 0));
    }

    public final void bindActions() {
        bindClick(rootView, R.id.zz_match_back, this::finish);
        bindClick(rootView, R.id.zz_match_home, () ->
                startActivity(new Intent(this, ZzHomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        bindClick(rootView, R.id.zz_match_preferences, this::showPreferences);
        bindClick(rootView, R.id.zz_match_all, this::showFeed);
        // Both the choose button and the cover open the card on show; openItem ignores null.
        bindClick(rootView, R.id.zz_match_choose, () -> openItem(currentItem()));
        bindClick(rootView, R.id.zz_match_cover, () -> openItem(currentItem()));
        bindClick(rootView, R.id.zz_match_next, this::showNextItem);
        bindClick(rootView, R.id.zz_match_why, () -> {
            RecommendCard item = currentItem();
            if (item == null) {
                return;
            }
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.zz_match_why)
                    .setMessage(reasonRes(item, true))
                    .setPositiveButton(R.string.zz_match_close, null)
                    .show();
        });
        bindClick(rootView, R.id.zz_match_retry, () -> {
            // A successful load that matched nothing labels this button as preferences, so the
            // sheet opens; after an error or exhaustion it restarts from the first page instead.
            if (!exhausted && state.loaded && !error && state.items.isEmpty()) {
                showPreferences();
            } else {
                loadMatches(true, false);
            }
        });
        final int[] intentViews = {
                R.id.zz_match_intent_0, R.id.zz_match_intent_1,
                R.id.zz_match_intent_2, R.id.zz_match_intent_3
        };
        // Each tab captures its own index; tapping the selected tab does nothing, otherwise type
        // and language are re-normalised for the new intent before a fresh load.
        for (int index = 0; index < intentViews.length; index++) {
            final int value = index;
            bindClick(rootView, intentViews[index], () -> {
                if (state.intentIndex == value) {
                    return;
                }
                state.intentIndex = value;
                state.type = MatchOptions.normalizeMediaType(value, state.type);
                state.language = MatchOptions.normalizeLanguageFor(value, state.language);
                loadMatches(true, false);
            });
        }
    }

    // With rejectProvenHighWater set, the page is loaded to move on to the next item.
    public final void loadMatches(boolean replace, boolean rejectProvenHighWater) {
        // An appending load is skipped while one is running; a replacing load always proceeds, and
        // the counter bump voids the older request.
        if (loading && !replace) {
            return;
        }
        // Captured so the callbacks can tell whether they still belong to the newest request and
        // the same owner.
        final int request = ++requestId;
        final String owner = state.owner;
        // Replacing resets the list and paging, so the request starts at offset 0 with no
        // snapshot.
        if (replace) {
            state.items.clear();
            state.index = 0;
            state.offset = 0;
            state.snapshot = "";
            state.hasMore = false;
            state.loaded = false;
        }
        // Kept so isStepAllowed can compare the server's nextOffset with the offset actually
        // requested.
        final int requestOffset = state.offset;
        loading = true;
        error = false;
        exhausted = false;
        rejected = false;
        // Renders once before the call so the loader and the disabled next button show during the
        // request.
        render();
        ZanzanApiClient.getInstance().fetchRecommendationFeed(
                MatchOptions.matchKeys[state.intentIndex],
                state.age.isEmpty() ? "all" : state.age,
                state.type,
                requestOffset,
                state.snapshot,
                "recommended",
                "",
                state.language,
                new HttpModuleHandleListener() {
                    @Override
                    public void onFail(Object object, String message) {
                        if (!isCurrent(request, owner)) return;
                        loading = false;
                        error = true;
                        render();
                    }

                    @Override
                    public void onComplete(Object object, Object data) {
                        if (!isCurrent(request, owner)) return;
                        loading = false;
                        // A non-200 page or an unexpected payload is an error; codes 400 and 409
                        // also mark the request as rejected, which turns the next step into a full
                        // reload.
                        if (!(data instanceof RecommendationPage) || ((RecommendationPage) data).code != 200) {
                            error = true;
                            rejected = data instanceof RecommendationPage
                                    && (((RecommendationPage) data).code == 400 || ((RecommendationPage) data).code == 409);
                            render();
                            return;
                        }
                        RecommendationPage page = (RecommendationPage) data;
                        // Pages below protocol version 1 are refused and leave state untouched.
                        if (page.matchProtocolVersion < 1) {
                            error = true;
                            render();
                            return;
                        }
                        // MatchOptions judges whether moving from requestOffset to nextOffset with
                        // this hasMore is a valid step; if not, the page is dropped without
                        // changing state.
                        if (!MatchOptions.isStepAllowed(requestOffset, page.nextOffset, page.hasMore)) {
                            error = true;
                            render();
                            return;
                        }
                        // Keys of cards already held, so a page that repeats earlier cards adds
                        // none of them twice.
                        Set<String> seen = new HashSet<>();
                        for (RecommendCard item : state.items) {
                            seen.add(itemKey(item));
                        }
                        // Remembers the list size to tell whether this page added anything and
                        // where new cards begin.
                        int previous = state.items.size();
                        if (page.datas != null) {
                            for (RecommendCard item : page.datas) {
                                if (item == null || !(item.isAudio() || item.isVideo())) {
                                    continue;
                                }
                                if (item.id == null || item.id.isEmpty() || !seen.add(itemKey(item))) {
                                    continue;
                                }
                                state.items.add(item);
                            }
                        }
                        state.snapshot = page.snapshot == null ? "" : page.snapshot;
                        state.offset = page.nextOffset;
                        state.hasMore = page.hasMore;
                        state.loaded = true;
                        // A page that leaves the list empty while more exist fetches the next one
                        // at once; loading was cleared above, so the append guard lets it through.
                        if (state.items.isEmpty() && state.hasMore) {
                            loadMatches(false, rejectProvenHighWater);
                            return;
                        }
                        // When loading to advance, show the first new card: with 10 cards at index
                        // 9, a page adding 4 sets index to 10. If nothing new arrived but more
                        // pages exist, keep fetching; with none left, mark exhausted.
                        if (rejectProvenHighWater && state.items.size() > previous) {
                            state.index = previous;
                        } else if (rejectProvenHighWater && state.hasMore) {
                            loadMatches(false, true);
                            return;
                        } else if (rejectProvenHighWater) {
                            exhausted = true;
                        }
                        render();
                    }
                });
    }

    private void render() {
        if (rootView == null) {
            return;
        }
        setTextById(rootView, R.id.zz_match_summary, summaryText());
        final int[] intentViews = {
                R.id.zz_match_intent_0, R.id.zz_match_intent_1,
                R.id.zz_match_intent_2, R.id.zz_match_intent_3
        };
        final int[] intentBorders = {
                R.id.zz_match_intent_border_0, R.id.zz_match_intent_border_1,
                R.id.zz_match_intent_border_2, R.id.zz_match_intent_border_3
        };
        final int[] intentLabels = {
                R.string.zz_match_surprise, R.string.zz_match_bedtime,
                R.string.zz_match_english, R.string.zz_match_nature
        };
        for (int index = 0; index < intentViews.length; index++) {
            View cta = rootView.findViewById(intentViews[index]);
            cta.setSelected(index == state.intentIndex);
            cta.setContentDescription(getString(intentLabels[index]));
            rootView.findViewById(intentBorders[index]).setSelected(index == state.intentIndex);
        }
        RecommendCard item = currentItem();
        // The status panel replaces the feature card when there is no current card or the list is
        // exhausted.
        boolean status = item == null || exhausted;
        rootView.findViewById(R.id.zz_match_status).setVisibility(status ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.zz_match_feature).setVisibility(status ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.zz_match_loader).setVisibility(loading ? View.VISIBLE : View.GONE);
        // Title precedence is loading, then error, then exhausted, then empty.
        setTextById(rootView, R.id.zz_match_status_title, getString(loading
                ? R.string.zz_match_loading : error ? R.string.zz_match_error
                : exhausted ? R.string.zz_match_exhausted : R.string.zz_match_empty));
        setTextById(rootView, R.id.zz_match_status_hint, getString(error ? R.string.zz_match_error_hint
                : exhausted ? R.string.zz_match_exhausted_hint : R.string.zz_match_empty_hint));
        rootView.findViewById(R.id.zz_match_status_hint).setVisibility(loading ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.zz_match_retry).setVisibility(loading ? View.GONE : View.VISIBLE);
        // The label matches the retry click: restart when exhausted, retry on error, preferences
        // for an empty successful load.
        setTextById(rootView, R.id.zz_match_retry, getString(exhausted ? R.string.zz_match_restart
                : error ? R.string.zz_match_retry : R.string.zz_match_preferences));
        if (item != null) {
            setTextById(rootView, R.id.zz_match_content_title, HtmlUtil.cleanTitle(item.title));
            setTextById(rootView, R.id.zz_match_meta, metaText(item));
            String intro = introText(item);
            setTextById(rootView, R.id.zz_match_intro, intro);
            rootView.findViewById(R.id.zz_match_intro).setVisibility(intro.isEmpty() ? View.GONE : View.VISIBLE);
            setTextById(rootView, R.id.zz_match_reason, getString(reasonRes(item, false)));
            CoverLoader.loadCardCover(rootView.findViewById(R.id.zz_match_cover), item);
            rootView.findViewById(R.id.zz_match_cover).setContentDescription(
                    getString(R.string.zz_match_open_access, item.title));
            // Picking while loading, restart after a 400 or 409, retry after other errors,
            // otherwise next.
            setTextById(rootView, R.id.zz_match_next, getString(loading ? R.string.zz_match_picking
                    : rejected ? R.string.zz_match_restart : error ? R.string.zz_match_retry : R.string.zz_match_next));
            rootView.findViewById(R.id.zz_match_next).setEnabled(!loading);
        }

        boolean hasSuggestion = false;
        // The two slots show the cards at index+1 and index+2, each hidden when beyond the list.
        for (int slot = 0; slot < 2; slot++) {
            View mini = rootView.findViewById(slot == 0 ? R.id.zz_match_suggestion_0
                    : R.id.zz_match_suggestion_1);
            int index = state.index + slot + 1;
            RecommendCard next = index < state.items.size() ? state.items.get(index) : null;
            mini.setVisibility(next == null ? View.GONE : View.VISIBLE);
            if (next != null) {
                hasSuggestion = true;
                bindMiniCard(mini, next);
            }
        }
        // The gap appears only when both slots are filled: with 5 cards at index 2, 2+2=4 is below
        // 5, so it shows.
        rootView.findViewById(R.id.zz_match_suggestion_gap)
                .setVisibility(state.index + 2 < state.items.size() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.zz_match_others_header).setVisibility(state.items.isEmpty() ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.zz_match_suggestions).setVisibility(hasSuggestion ? View.VISIBLE : View.GONE);
        // Once created, the overlay is refreshed too; its footer stays visible on error so the
        // user can retry.
        if (feedView != null) {
            setTextById(feedView, R.id.zz_match_feed_summary, summaryText());
            adapter.notifyDataSetChanged();
            View footer = feedView.findViewById(R.id.zz_match_feed_more);
            footer.setVisibility(state.hasMore || error ? View.VISIBLE : View.GONE);
            footer.setEnabled(!loading);
            setTextById(feedView, R.id.zz_match_feed_more, getString(loading
                    ? R.string.zz_match_loading : error ? R.string.zz_match_load_more_error : R.string.zz_match_more));
        }
    }

    /**
     * Shared by the suggestion slots and the grid cells; a tap opens that card.
     */
    public final void bindMiniCard(View view, RecommendCard item) {
        setTextById(view, R.id.zz_match_mini_title, HtmlUtil.cleanTitle(item.title));
        setTextById(view, R.id.zz_match_mini_meta, metaText(item));
        CoverLoader.loadCardCover(view.findViewById(R.id.zz_match_mini_cover), item);
        view.setContentDescription(getString(R.string.zz_match_open_access, item.title));
        view.setOnClickListener(__ -> openItem(item));
    }

    /**
     * Ignored while loading, and after a rejection it restarts from page one. A negative result
     * from MatchOptions.nextIndex means no further held card: fetch the next page in advance mode
     * if the server has more, otherwise show the exhausted status.
     */
    public final void showNextItem() {
        if (loading) {
            return;
        }
        if (rejected) {
            loadMatches(true, false);
            return;
        }
        int next = MatchOptions.nextIndex(state.index, state.items.size());
        if (next >= 0) {
            state.index = next;
            exhausted = false;
            render();
        } else if (state.hasMore) {
            loadMatches(false, true);
        } else {
            exhausted = true;
            render();
        }
    }

    /**
     * Launches the album route with the card as JSON; the opened flag blocks repeats until
     * onResume.
     */
    public final void openItem(RecommendCard item) {
        if (item == null || opened) {
            return;
        }
        opened = true;
        startActivity(ZzWorldActivity.routeIntent(this, "album")
                .putExtra("item", gson.toJson(item)));
    }

    /**
     * Builds the overlay once on top of the root FrameLayout, with 3 columns from 840 dp width, 2
     * from 600 dp and 1 below that.
     */
    public final void showFeed() {
        if (feedShown) {
            return;
        }
        if (feedView == null) {
            feedView = getLayoutInflater().inflate(R.layout.zz_match_feed, null);
            ((FrameLayout) rootView).addView(feedView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            applyStatusBarPadding(feedView);
            applyBottomInsetPadding(feedView);
            RecyclerView list = feedView.findViewById(R.id.zz_match_feed_list);
            int width = getResources().getConfiguration().screenWidthDp;
            list.setLayoutManager(new GridLayoutManager(this,
                    width >= 840 ? 3 : width >= 600 ? 2 : 1));
            list.setAdapter(adapter);
            list.setItemAnimator(null);
            bindClick(feedView, R.id.zz_match_feed_back, this::hideFeed);
            // The footer restarts from page one after a rejection or when an error came before any
            // snapshot was received; otherwise it appends from the current offset.
            bindClick(feedView, R.id.zz_match_feed_more, () ->
                    loadMatches(rejected || (error && state.snapshot.isEmpty()), false));
        }
        feedShown = true;
        feedView.setVisibility(View.VISIBLE);
        // Hides the covered page from accessibility services while the overlay is on top.
        rootView.findViewById(R.id.zz_match_scroll).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        rootView.findViewById(R.id.zz_match_nav).setVisibility(View.GONE);
        render();
    }

    /**
     * Reverses showFeed without removing the overlay or calling render.
     */
    public final void hideFeed() {
        feedShown = false;
        if (feedView != null) {
            feedView.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.zz_match_scroll).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        rootView.findViewById(R.id.zz_match_nav).setVisibility(View.VISIBLE);
    }

    /**
     * Only one sheet is shown at a time. Edits go into draft (age, type, language) and reach state
     * only on apply, which normalises them for the current intent and reloads from scratch.
     */
    public final void showPreferences() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        final String owner = ownerKey();
        final String[] draft = {state.age, state.type, state.language};
        final View view = getLayoutInflater().inflate(R.layout.zz_match_preferences, null);
        final Dialog preferencesDialog = new Dialog(this);
        dialog = preferencesDialog;
        preferencesDialog.setContentView(view);
        final String[] ageLabels = {
                getString(R.string.zz_match_all_age),
                getString(R.string.zz_match_age_label, "2–3"),
                getString(R.string.zz_match_age_label, "4–6"),
                getString(R.string.zz_match_age_label, "7–9"),
                getString(R.string.zz_match_age_label, "10–12")
        };
        final Runnable bindOptions = () -> {
            bindOptionGroup(view, R.id.zz_match_pref_age_options, MatchOptions.ageRanges, ageLabels, draft, 0);
            bindOptionGroup(view, R.id.zz_match_pref_type_options, MatchOptions.mediaTypes, new String[]{
                    getString(R.string.zz_match_any), getString(R.string.zz_match_audio),
                    getString(R.string.zz_match_video)
            }, draft, 1);
            bindOptionGroup(view, R.id.zz_match_pref_language_options, MatchOptions.languages, new String[]{
                    getString(R.string.zz_match_any), getString(R.string.zz_match_cn),
                    getString(R.string.zz_match_en), getString(R.string.zz_match_bi)
            }, draft, 2);
        };
        bindOptions.run();
        View constraint = view.findViewById(R.id.zz_match_pref_constraint);
        // The constraint note appears only for intents 1 and 2; intent 1 gets the bedtime text and
        // intent 2 the English text.
        constraint.setVisibility((state.intentIndex == 1 || state.intentIndex == 2) ? View.VISIBLE : View.GONE);
        setTextById(view, R.id.zz_match_pref_constraint, getString(state.intentIndex == 1
                ? R.string.zz_match_pref_bedtime : R.string.zz_match_pref_english));
        bindClick(view, R.id.zz_match_pref_close, preferencesDialog::dismiss);
        // Reset writes newState's defaults into the draft, normalised for the current intent, and
        // redraws the options without applying them.
        bindClick(view, R.id.zz_match_reset, () -> {
            MatchState defaults = newState();
            draft[0] = defaults.age;
            draft[1] = MatchOptions.normalizeMediaType(state.intentIndex, defaults.type);
            draft[2] = MatchOptions.normalizeLanguageFor(state.intentIndex, defaults.language);
            bindOptions.run();
        });
        bindClick(view, R.id.zz_match_apply, () -> {
            // If the owner changed while the sheet was open, the draft is discarded instead of
            // applied.
            if (!owner.equals(ownerKey())) {
                preferencesDialog.dismiss();
                return;
            }
            state.age = draft[0];
            state.type = MatchOptions.normalizeMediaType(state.intentIndex, draft[1]);
            state.language = MatchOptions.normalizeLanguageFor(state.intentIndex, draft[2]);
            preferencesDialog.dismiss();
            loadMatches(true, false);
        });
        // Only clear the field if a newer dialog has not replaced this one.
        preferencesDialog.setOnDismissListener(__ -> {
            if (dialog == preferencesDialog) {
                dialog = null;
            }
        });
        preferencesDialog.setCanceledOnTouchOutside(true);
        preferencesDialog.show();
        Window window = preferencesDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.35f;
        // From 600 dp width the sheet is centred, at most 560 dp wide and leaving 24 dp on each
        // side; narrower screens get a full-width bottom sheet. At density 2 and 1600 px wide this
        // gives min(1120, 1504) = 1120 px.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        params.gravity = wide ? Gravity.CENTER : Gravity.BOTTOM;
        params.width = wide
                ? Math.min(dpToPx(560), getResources().getDisplayMetrics().widthPixels - dpToPx(48))
                : getResources().getDisplayMetrics().widthPixels;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        final View preferenceScroll = view.findViewById(R.id.zz_match_pref_scroll);
        // Shrink the option list so the sheet stays within 82% of the screen height.
        view.post(() -> {
            if (!preferencesDialog.isShowing()) {
                return;
            }
            int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
            // Runs after layout so heights are measured: with 2000 px of height the limit is 1640,
            // and a 1800 px sheet shrinks its scroll area by 160 px, but never below 120 dp.
            if (view.getHeight() > maxHeight) {
                ViewGroup.LayoutParams scrollParams = preferenceScroll.getLayoutParams();
                scrollParams.height = Math.max(dpToPx(120),
                        preferenceScroll.getHeight() - (view.getHeight() - maxHeight));
                preferenceScroll.setLayoutParams(scrollParams);
            }
        });
    }

    /**
     * Rebuilds one option grid. keys and labels must have the same length, and field picks the
     * draft slot that is read and written.
     */
    public final void bindOptionGroup(View root, int groupId, String[] keys, String[] labels,
                                      String[] draft, int field) {
        GridLayout group = root.findViewById(groupId);
        group.removeAllViews();
        // Two columns for a font scale above 1.3, three for five-key lists (the ages then fill two
        // rows), otherwise every key sits in one row.
        int columns = getResources().getConfiguration().fontScale > 1.3f
                ? 2 : keys.length == 5 ? 3 : keys.length;
        group.setColumnCount(columns);
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            TextView option = (TextView) getLayoutInflater()
                    .inflate(R.layout.zz_match_option, group, false);
            option.setText(labels[index]);
            option.setSelected(key.equals(draft[field]));
            // Intent 1 allows only the audio type, and intent 2 disables the cn language.
            option.setEnabled(!(state.intentIndex == 1 && field == 1 && !"audio".equals(key))
                    && !(state.intentIndex == 2 && field == 2 && "cn".equals(key)));
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) option.getLayoutParams();
            // Position follows the index: index 4 with 3 columns lands in column 1 of row 1.
            params.columnSpec = GridLayout.spec(index % columns, 1f);
            params.rowSpec = GridLayout.spec(index / columns);
            option.setLayoutParams(params);
            // A tap stores the key in draft and moves the selection mark within this grid only.
            option.setOnClickListener(__ -> {
                draft[field] = key;
                for (int child = 0; child < group.getChildCount(); child++) {
                    group.getChildAt(child).setSelected(group.getChildAt(child) == option);
                }
            });
            group.addView(option);
        }
    }

    /**
     * Builds a fresh state for the current owner, with age from the session's tier and language
     * from the saved app language, both normalised; type keeps "all" and intent stays 0.
     */
    public final MatchState newState() {
        MatchState value = new MatchState();
        value.owner = ownerKey();
        value.age = MatchOptions.normalizeAgeRange(SessionManager.getCurrentAgeTier());
        value.language = MatchOptions.normalizeLanguage(
                ContextUtil.loadSavedLanguage(this));
        return value;
    }

    /**
     * Combines the session id and the child id, so a change to either counts as a different owner.
     */
    public final String ownerKey() {
        return SessionManager.getSessionId() + ":" + SessionManager.getBabyId();
    }

    // A response counts only for the latest request of the still signed-in owner.
    public final boolean isCurrent(int request, String owner) {
        // Also fails once the activity is finishing or destroyed, or when onResume has replaced
        // state for another owner.
        return !isFinishing() && !isDestroyed() && request == requestId
                && owner.equals(ownerKey()) && owner.equals(state.owner);
    }

    /**
     * Returns null for an empty list or an out-of-range index.
     */
    public final RecommendCard currentItem() {
        return state.index >= 0 && state.index < state.items.size()
                ? state.items.get(state.index) : null;
    }

    /**
     * An empty age shows the all-ages label; under intent 2, a language other than cn, en or bi
     * shows the English label instead of any.
     */
    public final String summaryText() {
        String age = state.age.isEmpty() ? getString(R.string.zz_match_all_age)
                : getString(R.string.zz_match_age_label, state.age);
        int type = "audio".equals(state.type) ? R.string.zz_match_audio
                : "video".equals(state.type) ? R.string.zz_match_video : R.string.zz_match_any;
        int language = "cn".equals(state.language) ? R.string.zz_match_cn
                : "en".equals(state.language) ? R.string.zz_match_en
                : "bi".equals(state.language) ? R.string.zz_match_bi
                : state.intentIndex == 2 ? R.string.zz_match_english : R.string.zz_match_any;
        return getString(R.string.zz_match_summary, age, getString(type), getString(language));
    }

    /**
     * The media kind alone, or joined with item.sub when that is non-empty.
     */
    public final String metaText(RecommendCard item) {
        String kind = getString(item.isAudio() ? R.string.zz_match_audio_meta : R.string.zz_match_video_meta);
        return item.sub == null || item.sub.isEmpty() ? kind
                : getString(R.string.zz_match_meta, kind, item.sub);
    }

    /**
     * Audio cards use the audio intro and other cards the topic intro; the HTML is stripped and
     * trimmed, giving "" when absent.
     */
    public final String introText(RecommendCard item) {
        String intro = item.isAudio() && item.getAudio() != null ? item.getAudio().intro
                : !item.isAudio() && item.getTopic() != null ? item.getTopic().intro : "";
        return intro == null ? "" : Html.fromHtml(intro).toString().trim();
    }

    /**
     * detail picks the longer text for the why dialog; an unknown or null reason falls back to the
     * suggested strings.
     */
    public final int reasonRes(RecommendCard item, boolean detail) {
        if ("editorial".equals(item.recommendationReason)) {
            return detail ? R.string.zz_match_editorial_reason : R.string.zz_match_editorial;
        }
        if ("personal".equals(item.recommendationReason)) {
            return detail ? R.string.zz_match_personal_reason : R.string.zz_match_personal;
        }
        if ("weekly_hot".equals(item.recommendationReason)) {
            return detail ? R.string.zz_match_hot_reason : R.string.zz_match_hot;
        }
        return detail ? R.string.zz_match_suggested_reason : R.string.zz_match_suggested;
    }

    /**
     * Joins type and id so that cards of different types with the same id stay distinct when
     * de-duplicating.
     */
    public static String itemKey(RecommendCard item) {
        return item.type + ":" + item.id;
    }

    public static void bindClick(View root, int id, Runnable click) {
        root.findViewById(id).setOnClickListener(__ -> click.run());
    }

    private static void setTextById(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Rounds to the nearest pixel: 100 dp at density 2.75 gives 275.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Grid of all loaded cards, sized and bound straight from state.items.
     */
    public final class MatchAdapter extends RecyclerView.Adapter<MatchItemHolder> {
        @Override
        public MatchItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.zz_match_mini, parent, false);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(8));
            view.setLayoutParams(params);
            return new MatchItemHolder(view);
        }

        @Override
        public void onBindViewHolder(MatchItemHolder holder, int position) {
            // Positions map one to one onto state.items.
            bindMiniCard(holder.itemView, state.items.get(position));
        }

        @Override
        public int getItemCount() {
            return state.items.size();
        }
    }
}
