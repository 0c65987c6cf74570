/*
 * Shows one group's vertical scrolling map, in one of two modes. With no ability it shows the
 * group's collection of chapter chests; with an ability it shows up to MAX_NODES lesson stones.
 * onResume calls reload and then loadCatalog, which checks the profile, starts a sync and loads
 * the catalog on the executor; bindCatalog then builds the node views on the UI thread,
 * refreshNodes applies progress states, and layoutNodes places the nodes, builds the backdrop and
 * sets the first scroll position. The generation counter is snapshotted before each asynchronous
 * step so that results arriving after a new intent, a reload or destruction are dropped. Taps
 * re-check locks before a lesson starts, and the launching flag lets only one activity start at a
 * time.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ZzForestMiMapActivity extends ZzBaseActivity {
    /**
     * Number of stones an ability map always inflates; lessons past this count go to extraNodes
     * and are reached through the extra dialog.
     */
    public static final int MAX_NODES = 60;
    /**
     * One worker thread runs catalog loading and bitmap warm-up off the UI thread; onDestroy shuts
     * it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * An empty sessionUserId means no profile has been bound yet; once it is set, loadCatalog
     * closes the map if the active profile differs.
     */
    public String group, ability, sessionUserId = "";
    /**
     * ageTierIndex stays -1 until loadCatalog binds it; generation is bumped by loadCatalog,
     * onNewIntent and onDestroy to invalidate older callbacks; pendingScroll of -1 means there is
     * no scroll position to restore; scrollWidth and scrollHeight hold the viewport size at save
     * time.
     */
    public int ageTierIndex = -1, generation, pendingScroll = -1, scrollWidth, scrollHeight;
    /**
     * Vertical position of the saved anchor node's centre within the viewport, from 0 at the top
     * to 1 at the bottom.
     */
    public float scrollAnchorFraction = .5f;
    /**
     * mapReady becomes true once the first scroll position is applied, or once the empty state is
     * shown, and onSaveInstanceState saves scroll only after that; launching blocks a second start
     * until onResume; routeConsumed makes a route extra resolve once.
     */
    public boolean mapReady, launching, routeConsumed;
    public ForestLearningStore store;
    public MiCatalog catalog;
    /**
     * nodes holds the JSON rows behind the node views, matched by index. On ability maps nodeViews
     * also has placeholder stones past nodes.size(), so code guards on both sizes.
     */
    public final List<JSONObject> nodes = new ArrayList<>(), extraNodes = new ArrayList<>();
    public final List<View> nodeViews = new ArrayList<>();
    /**
     * Step items for the group's chapters; on the collection map they are read by the same index
     * as the node views.
     */
    public List<ChapterStates.StepItem> chapterStates = Collections.emptyList();
    public ForestBackdropDrawable backdrop;
    /**
     * Id of the node nearest the viewport centre at save time, used to re-centre when the viewport
     * size changed.
     */
    public String scrollAnchorId = "";
    public CustomDialog dialog;

    /**
     * An empty ability opens the collection map; a non-empty one opens that ability's lesson
     * stones.
     */
    public static Intent createIntent(Context c, String group, String ability) {
        return new Intent(c, ZzForestMiMapActivity.class).putExtra("mi_group", group).putExtra("mi_ability", ability);
    }

    /**
     * The route is clamped only to pick a starting group, while the raw value stays in the extra;
     * for example route 9 picks "intrapersonal", and bindCatalog then rejects 9 as out of range
     * and shows that group's collection.
     */
    public static Intent routeIntent(Context c, int route) {
        String[] groups = {"linguistic", "logical", "linguistic", "naturalistic", "logical", "intrapersonal"};
        int safe = Math.max(0, Math.min(5, route));
        return createIntent(c, groups[safe], "").putExtra("forest_route", route);
    }

    /**
     * A missing ability extra counts as "", matching how the fields are normalised; an intent
     * carrying forest_route is never the same target because its route still has to be resolved.
     */
    public static boolean isSameTarget(String group, String ability, Intent next) {
        return !next.hasExtra("forest_route")
                && Objects.equals(group, next.getStringExtra("mi_group"))
                && Objects.equals(ability, next.getStringExtra("mi_ability") == null ? "" : next.getStringExtra("mi_ability"));
    }

    /**
     * Only sets up views and listeners here; data loading is left to onResume, which runs after
     * creation.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.zz_mi_map);
        // The footer stays hidden until bindCatalog shows it for an ability map.
        findViewById(R.id.mi_map_footer).setVisibility(View.GONE);
        applyStatusBarPadding(findViewById(R.id.mi_map_header));
        applyBottomInsetPadding(findViewById(R.id.mi_map_footer));
        group = getIntent().getStringExtra("mi_group");
        if (group == null) group = "";
        ability = getIntent().getStringExtra("mi_ability");
        if (ability == null) ability = "";
        // Saved scroll state is applied later by the pre-draw step in layoutNodes, once the nodes
        // have positions.
        if (saved != null) {
            pendingScroll = saved.getInt("scroll", -1);
            scrollWidth = saved.getInt("scrollWidth");
            scrollHeight = saved.getInt("scrollHeight");
            scrollAnchorId = saved.getString("scrollAnchor", "");
            scrollAnchorFraction = saved.getFloat("scrollAnchorFraction", .5f);
        }
        findViewById(R.id.mi_map_chapters).setOnClickListener(view -> showChapterPicker());
        findViewById(R.id.mi_map_extra).setOnClickListener(view -> showExtraDialog());
        ((ScrollView) findViewById(R.id.mi_map_scroll)).setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // The padding is subtracted so the backdrop offset is measured from the canvas top
            // rather than from the scroll content's top.
            if (backdrop != null) backdrop.setScrollOffset(y - view.getPaddingTop());
        });
        findViewById(R.id.mi_map_info).setOnClickListener(view -> showInfoDialog());
        // Header or footer size changes change the scroll padding, so padding is recomputed on
        // every layout of either.
        View.OnLayoutChangeListener chromeLayout = (v, l, t, r, b, ol, ot, orr, ob) -> updatePadding();
        findViewById(R.id.mi_map_header).addOnLayoutChangeListener(chromeLayout);
        findViewById(R.id.mi_map_footer).addOnLayoutChangeListener(chromeLayout);
        findViewById(R.id.mi_map_back).setOnClickListener(view -> finish());
        findViewById(R.id.mi_map_summary).setOnClickListener(view -> showInfoDialog());
        findViewById(R.id.mi_map_continue).setOnClickListener(v -> {
            // The collection map has no current lesson, so the button opens the info dialog; an
            // ability map opens its first unfinished stone.
            if (ability.isEmpty()) showInfoDialog(); else openMapNode(currentIndex());
        });
        // Re-layout the map only when the canvas width changes.
        findViewById(R.id.mi_map_canvas).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // A null catalog means nothing is bound yet, and bindCatalog will lay out the nodes
            // itself.
            if (r - l != orr - ol && catalog != null) layoutNodes();
        });
    }

    /**
     * Re-delivering the same target keeps the map as it is; any other target resets everything to
     * the loading state, and the onResume that follows loads the new target.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean repeat = isSameTarget(group, ability, intent);
        setIntent(intent);
        if (repeat) return;
        // Bumping generation makes pending sync and load callbacks for the previous target ignore
        // themselves.
        generation++;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        group = intent.getStringExtra("mi_group");
        if (group == null) group = "";
        ability = intent.getStringExtra("mi_ability");
        if (ability == null) ability = "";
        // A null catalog forces bindCatalog to rebuild the views instead of only refreshing them.
        catalog = null;
        // Cleared so a route extra in the new intent is resolved again.
        routeConsumed = false;
        mapReady = false;
        pendingScroll = -1;
        scrollAnchorId = "";
        launching = false;
        backdrop = null;
        nodes.clear();
        extraNodes.clear();
        nodeViews.clear();
        chapterStates = Collections.emptyList();
        ((FrameLayout) findViewById(R.id.mi_map_canvas)).removeAllViews();
        ((ScrollView) findViewById(R.id.mi_map_scroll)).scrollTo(0, 0);
        findViewById(R.id.mi_map_chapters).setVisibility(View.GONE);
        findViewById(R.id.mi_map_footer).setVisibility(View.GONE);
        setTextOf(R.id.mi_map_title, getString(R.string.zz_pack_map_loading));
        setTextOf(R.id.mi_map_summary, "");
        setTextOf(R.id.mi_map_progress, "");
        showLoading(false);
    }

    /**
     * Returning from a started lesson clears the launch guard, and reloading picks up progress
     * made there.
     */
    @Override public void onResume() {
        super.onResume();
        launching = false;
        reload();
    }

    private void reload() {
        // An existing map stays visible during a reload; the spinner appears only when there is no
        // map yet.
        if (nodeViews.isEmpty()) showLoading(false);
        loadCatalog();
    }

    private void loadCatalog() {
        String currentId = ProfileStore.currentSession().userKey;
        int currentAge = AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier());
        // Without a valid age tier no lessons can be chosen, so the activity closes.
        if (currentAge < 0) {
            Toast.makeText(this, R.string.zz_learning_need_profile, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // If a profile was already bound and the user or age tier has changed since, the activity
        // closes rather than show another profile's map.
        if (!sessionUserId.isEmpty() && (!sessionUserId.equals(currentId) || ageTierIndex != currentAge)) {
            finish();
            return;
        }
        sessionUserId = currentId;
        ageTierIndex = currentAge;
        store = new ForestLearningStore(this, sessionUserId);
        // Each load gets its own snapshot; only callbacks whose snapshot still equals generation
        // may touch the views.
        int snapshot = ++generation;
        // After a sync, progress is re-applied only if a catalog is already bound and no newer
        // load has started.
        SyncManager.syncNow(this, sessionUserId, () -> {
            if (isStateValid() && catalog != null && snapshot == generation) refreshNodes();
        });
        MiCatalog cached = MiCatalog.getInstance();
        // When a map is already bound, the cached catalog is applied at once; if it is the same
        // instance, bindCatalog only refreshes states.
        if (cached != null && catalog != null) bindCatalog(cached);
        // Values are copied so the background task does not read fields that onNewIntent may
        // change meanwhile; the background art chosen here is the same as the one layoutNodes
        // picks for an ability map.
        String groupSnapshot = group;
        int biomeSnapshot = biomeIndex();
        boolean preload = !ability.isEmpty() || getIntent().hasExtra("forest_route");
        int backgroundSnapshot = "linguistic".equals(groupSnapshot) ? R.drawable.zz_mi_language_garden : WorldThemes.getBiomeDrawable(WorldThemes.loadSelectedTheme(this), biomeSnapshot);
        executor.execute(() -> {
            try {
                MiCatalog next = MiCatalog.loadFromPrefs(this);
                // Bitmaps are warmed only for a group the catalog knows; stone background and
                // marker art are warmed only when stones are likely, that is for an ability or a
                // route.
                if (next.findGroup(groupSnapshot) != null) {
                    ChestResources.preloadChestBitmaps(getApplicationContext());
                    ForestBackdropDrawable.loadBitmap(getApplicationContext(), ChestResources.worldIconForIntelligence(groupSnapshot));
                    if (preload) {
                        ForestBackdropDrawable.loadBitmap(getApplicationContext(), backgroundSnapshot);
                        StoneDrawable.loadMarker(getApplicationContext(), biomeSnapshot);
                    }
                }
                runOnUiThread(() -> {
                    // Binding runs on the UI thread and only if the profile is unchanged and no
                    // newer load has started.
                    if (isStateValid() && snapshot == generation) bindCatalog(next);
                });
            } catch (Exception e) {
                Log.e("ForestMap", "Map preparation failed", e);
                runOnUiThread(() -> {
                    // A retry prompt replaces the spinner only when no map is bound; a map that is
                    // already shown stays as it is.
                    if (isStateValid() && snapshot == generation && catalog == null) {
                        showLoading(true);
                        setTextOf(R.id.mi_map_summary, getString(R.string.zz_pack_map_retry));
                        // The summary acts as a retry button until bindCatalog sets it back to
                        // opening the info dialog.
                        findViewById(R.id.mi_map_summary).setOnClickListener(view -> reload());
                    }
                });
            }
        });
    }

    private void bindCatalog(MiCatalog next) {
        // A route extra is resolved once into the first unfinished ability, then the map is bound without it.
        if (!routeConsumed && getIntent().hasExtra("forest_route")) {
            routeConsumed = true;
            int route = getIntent().getIntExtra("forest_route", 0);
            // An out-of-range route leaves the group from routeIntent and an empty ability, so
            // that group's collection map appears.
            if (route >= 0 && route < AgeGroups.routeNames.length) {
                List<JSONObject> visible = new ArrayList<>();
                // Collects the route's lessons for the current age key that map to a legacy
                // ability.
                for (JSONObject lesson : next.source.activities.values()) if (AgeGroups.routeNames[route].equals(lesson.optString("route")) && AgeGroups.ageKeys[ageTierIndex].equals(lesson.optString("ageKey")) && next.legacyAbilityOf(lesson.optString("id"), ageTierIndex) != null) visible.add(lesson);
                // Sorted by lesson number so firstUndone walks them in curriculum order.
                visible.sort(Comparator.comparingInt(j -> j.optInt("number")));
                if (!visible.isEmpty()) {
                    // The first unfinished lesson's primary ability becomes the target, and the
                    // group is the part of that id before its first dot.
                    String target = next.primaryAbilityOf(visible.get(AgeGroups.firstUndone(store, visible)).optString("id"), ageTierIndex);
                    if (target != null) { ability = target; group = target.substring(0, target.indexOf('.')); }
                }
            }
            // The intent is rewritten to the resolved target so that isSameTarget and later binds
            // see it; the recursive call then takes the normal path, because routeConsumed is set
            // and the extra is gone.
            getIntent().putExtra("mi_group", group).putExtra("mi_ability", ability).removeExtra("forest_route");
            bindCatalog(next);
            return;
        }
        // Closes for an unknown group, or for an ability that is unknown or not prefixed by the
        // group and a dot.
        if (next.findGroup(group) == null || (!ability.isEmpty() && (!next.abilities.containsKey(ability) || !ability.startsWith(group + ".")))) {
            finish();
            return;
        }
        // Restores the info action in case a failed load had turned the summary into a retry
        // button.
        findViewById(R.id.mi_map_summary).setOnClickListener(view -> showInfoDialog());
        List<ChapterStates.StepItem> fresh = ChapterStates.buildSteps(next, store, group, ageTierIndex);
        if (!ability.isEmpty()) {
            int selected = ChapterStates.indexOfId(fresh, ability);
            // A missing or locked ability falls back to the group's collection map; the lock
            // reason is shown only when the ability exists but is locked.
            if (selected < 0 || !fresh.get(selected).available) {
                if (selected >= 0) Toast.makeText(this, lockedReason(fresh, selected), Toast.LENGTH_LONG).show();
                ability = "";
                getIntent().putExtra("mi_ability", "");
                // These resets make the fallback rebuild the views and pick a fresh initial scroll
                // position.
                catalog = null;
                mapReady = false;
                pendingScroll = -1;
                scrollAnchorId = "";
            }
        }
        // With the same catalog instance and views already built, only the states change and the
        // scroll position is kept.
        if (catalog == next && !nodeViews.isEmpty()) { refreshNodes(); return; }
        // When switching from an older catalog, the current scroll is kept as a position to
        // restore after the rebuild.
        if (catalog != null) pendingScroll = ((ScrollView) findViewById(R.id.mi_map_scroll)).getScrollY();
        catalog = next;
        nodes.clear(); extraNodes.clear(); nodeViews.clear();
        FrameLayout canvas = (FrameLayout) findViewById(R.id.mi_map_canvas);
        canvas.removeAllViews();
        // The collection map has one node per child of the group; the ability map takes the first
        // MAX_NODES lessons, for example 75 lessons give 60 stones and 15 extras.
        if (ability.isEmpty()) nodes.addAll(catalog.childrenOf(group));
        else {
            List<JSONObject> lessons = catalog.lessonsFor(ability, ageTierIndex);
            nodes.addAll(lessons.subList(0, Math.min(MAX_NODES, lessons.size())));
            if (lessons.size() > MAX_NODES) extraNodes.addAll(lessons.subList(MAX_NODES, lessons.size()));
        }
        findViewById(R.id.mi_map_chapters).setVisibility(ability.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.mi_map_extra).setVisibility(extraNodes.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.mi_map_footer).setVisibility(ability.isEmpty() ? View.GONE : View.VISIBLE);
        setTextOf(R.id.mi_map_extra, getString(R.string.zz_mi_map_extra_short));
        findViewById(R.id.mi_map_extra).setContentDescription(getString(R.string.zz_mi_map_extra, extraNodes.size()));
        // The title comes from the group row on the collection map and from the ability row
        // otherwise.
        setTextOf(R.id.mi_map_title, (ability.isEmpty() ? catalog.findGroup(group) : catalog.abilities.get(ability)).optString("name"));
        setTextOf(R.id.mi_map_summary, ability.isEmpty() ? getString(R.string.zz_mi_map_subtitle, AgeGroups.ageKeys[ageTierIndex])
                : getString(R.string.zz_mi_map_age_goal, AgeGroups.ageKeys[ageTierIndex], catalog.abilities.get(ability).optJSONObject("ageGoals").optString(AgeGroups.ageKeys[ageTierIndex])));
        setTextOf(R.id.mi_map_continue, getString(ability.isEmpty() ? R.string.zz_mi_map_intro : R.string.zz_mi_map_next));
        // An ability map always shows the full set of stones; missing lessons become placeholders.
        int ordinaryCount = ability.isEmpty() ? nodes.size() : MAX_NODES;
        for (int i = 0; i < ordinaryCount; i++) {
            View node = getLayoutInflater().inflate(ability.isEmpty() ? R.layout.zz_mi_collection_node : R.layout.zz_mi_map_node, canvas, false);
            nodeViews.add(node);
            canvas.addView(node);
            // Each view is tagged with its index, for example "mi-node-0".
            node.setTag("mi-node-" + i);
            if (ability.isEmpty()) {
                ImageView chest = node.findViewById(R.id.mi_collection_chest);
                // The chest art is picked from the node's position out of the total count.
                int chestRes = ChestResources.chestDrawableForProgress(i, ordinaryCount);
                chest.setImageDrawable(ChestResources.chestDrawable(this, chestRes));
                chest.setTag(chestRes);
                // Every other chest is mirrored horizontally, alternating like the left and right
                // placement in layoutNodes.
                chest.setScaleX(i % 2 == 0 ? 1f : -1f);
                ((TextView) node.findViewById(R.id.mi_collection_number)).setText(String.format(Locale.ROOT, "%02d", i + 1));
            } else {
                ((TextView) node.findViewById(R.id.learning_node_number)).setText(String.valueOf(i + 1));
                // The label is sized and placed as fractions of the stone: 78% wide, 19% high, 11%
                // from the left and 73.5% down; for a 200px-wide stone that is 156px wide at a
                // 22px left margin.
                FrameLayout.LayoutParams label = new FrameLayout.LayoutParams(Math.round(dimenPx(R.dimen.zz_mi_map_stone_width) * 0.78f), Math.round(dimenPx(R.dimen.zz_mi_map_stone_height) * 0.19f));
                label.leftMargin = Math.round(dimenPx(R.dimen.zz_mi_map_stone_width) * 0.11f);
                label.topMargin = Math.round(dimenPx(R.dimen.zz_mi_map_stone_height) * 0.735f);
                node.findViewById(R.id.learning_node_label).setLayoutParams(label);
                ((TextView) node.findViewById(R.id.learning_node_label)).setTextColor(getColor(R.color.zz_biome_ink));
                ((View) node.findViewById(R.id.learning_node_number).getParent()).setClickable(false);
                ((View) node.findViewById(R.id.learning_node_number).getParent()).setFocusable(false);
                int stoneWidth = dimenPx(R.dimen.zz_mi_map_stone_width), stoneHeight = dimenPx(R.dimen.zz_mi_map_stone_height);
                // The number sits in the upper middle of the stone: 58% by 46% of its size, offset
                // 21% from the left and 17% from the top.
                FrameLayout.LayoutParams fromSlot = new FrameLayout.LayoutParams(Math.round(stoneWidth * .58f), Math.round(stoneHeight * .46f));
                fromSlot.leftMargin = Math.round(stoneWidth * .21f);
                fromSlot.topMargin = Math.round(stoneHeight * .17f);
                node.findViewById(R.id.learning_node_number).setLayoutParams(fromSlot);
                ((TextView) node.findViewById(R.id.learning_node_number)).setTextColor(getColor(R.color.zz_biome_ink));
                // The lock badge sits in the lower right of the stone, at 72% across and 46% down.
                FrameLayout.LayoutParams lock = new FrameLayout.LayoutParams(Math.round(stoneWidth * .21f), Math.round(stoneHeight * .29f));
                lock.leftMargin = Math.round(stoneWidth * .72f);
                lock.topMargin = Math.round(stoneHeight * .46f);
                node.findViewById(R.id.learning_node_lock).setLayoutParams(lock);
            }
            // Collection nodes use the group child's name; stones past the real lessons get the
            // wait title.
            String title = ability.isEmpty() ? nodes.get(i).optString("name") : i < nodes.size() ? nodes.get(i).optString("title") : getString(R.string.zz_mi_map_wait);
            ((TextView) node.findViewById(R.id.mi_map_node_title)).setText(title);
            int index = i;
            node.setOnClickListener(view -> {
                // The profile may have changed while the map stayed on screen, so each tap
                // re-checks it.
                if (!isStateValid()) return;
                if (ability.isEmpty()) openCollectionChest(index); else openMapNode(index);
            });
        }
        // States are applied before layout so that measuring sees the final texts.
        refreshNodes();
        // Only a collection map can be empty here, since ability maps always inflate MAX_NODES
        // stones; an empty-map message replaces the spinner, and mapReady is set because
        // layoutNodes will not run.
        if (nodeViews.isEmpty()) {
            mapReady = true;
            findViewById(R.id.pack_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.pack_loading_spinner).setVisibility(View.GONE);
            setTextOf(R.id.pack_loading_label, getString(R.string.zz_forest_map_empty));
            findViewById(R.id.pack_loading).setOnClickListener(null);
            return;
        }
        // Posted so the canvas has a width; if it is still zero, layoutNodes returns and the
        // width-change listener lays the nodes out later.
        canvas.post(this::layoutNodes);
    }

    /**
     * With retry true the spinner is hidden, the label asks for a retry and tapping the overlay
     * reloads; otherwise the overlay shows loading and ignores taps.
     */
    public final void showLoading(boolean retry) {
        findViewById(R.id.pack_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.pack_loading_spinner).setVisibility(retry ? View.GONE : View.VISIBLE);
        setTextOf(R.id.pack_loading_label, getString(retry ? R.string.zz_pack_map_retry : R.string.zz_pack_map_loading));
        findViewById(R.id.pack_loading).setOnClickListener(retry ? v -> reload() : null);
    }

    /**
     * Counts only real lessons, so placeholders never become the current stone.
     */
    public final int currentIndex() { return AgeGroups.firstUndone(store, nodes); }

    public final void refreshNodes() {
        // The summary exists only on an ability map; the collection map instead rebuilds
        // chapterStates from current progress.
        AgeGroups.CurriculumProgress summary = (ability.isEmpty() ? null : AgeGroups.buildProgress(store, nodes));
        int doneCount = summary == null ? 0 : summary.doneCount;
        if (summary == null) chapterStates = ChapterStates.buildSteps(catalog, store, group, ageTierIndex);
        for (int i = 0; i < nodeViews.size(); i++) {
            TextView state = nodeViews.get(i).findViewById(R.id.mi_map_node_state);
            if (ability.isEmpty()) {
                android.graphics.ColorMatrix matrix;
                ChapterStates.StepItem ordinaryChapter = chapterStates.get(i);
                // A chapter with no lessons shows wait; otherwise it shows passed when complete,
                // or done out of total.
                state.setText(ordinaryChapter.count == 0 ? getString(R.string.zz_mi_map_wait) : getString(ordinaryChapter.complete ? R.string.zz_mi_collection_passed : R.string.zz_mi_collection_count, ordinaryChapter.doneCount, ordinaryChapter.count));
                ImageView chest = nodeViews.get(i).findViewById(R.id.mi_collection_chest);
                if (ordinaryChapter.available) {
                    chest.clearColorFilter();
                    chest.setAlpha(1f);
                } else {
                    // Locked chests are desaturated and darkened.
                    matrix = new android.graphics.ColorMatrix();
                    // Locked chests get 15% saturation and then RGB scaled to 52%, so a channel
                    // value of 200 ends up near 104.
                    matrix.setSaturation(.15f);
                    android.graphics.ColorMatrix lockedMatrix = new android.graphics.ColorMatrix();
                    lockedMatrix.setScale(.52f, .52f, .52f, 1f);
                    matrix.postConcat(lockedMatrix);
                    chest.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));
                    chest.setAlpha(1f);
                }
                nodeViews.get(i).findViewById(R.id.mi_collection_lock).setVisibility(ordinaryChapter.available ? View.GONE : View.VISIBLE);
                nodeViews.get(i).findViewById(R.id.mi_collection_number).setSelected(ordinaryChapter.available);
                ProgressBar progress = nodeViews.get(i).findViewById(R.id.mi_collection_progress);
                // The max is at least 1, so a chapter with no lessons still gives a valid, empty
                // bar.
                progress.setMax(Math.max(1, ordinaryChapter.count));
                progress.setProgress(ordinaryChapter.doneCount);
                progress.setAlpha(ordinaryChapter.available ? 1f : .45f);
                nodeViews.get(i).setContentDescription(getString(R.string.zz_mi_collection_accessibility, i + 1, ordinaryChapter.json.optString("name"), state.getText(), getString(ordinaryChapter.available ? R.string.zz_mi_collection_unlocked : R.string.zz_mi_map_locked_short)));
            } else {
                // Placeholder stones past the real lessons are never done.
                boolean done = i < nodes.size() && summary.completed[i];
                // The state is chosen in order: wait for a placeholder, done, ready if reachable,
                // otherwise locked.
                state.setText(i >= nodes.size() ? R.string.zz_mi_map_wait : done ? R.string.zz_mi_map_done : summary.reachable[i] ? R.string.zz_mi_map_ready : R.string.zz_mi_map_locked_short);
                // Placeholders are dimmed to 65% opacity.
                nodeViews.get(i).findViewById(R.id.mi_map_stone).setAlpha(i >= nodes.size() ? .65f : 1f);
                ((TextView) nodeViews.get(i).findViewById(R.id.learning_node_number)).setText(done ? "✓" : String.valueOf(i + 1));
                nodeViews.get(i).findViewById(R.id.learning_node_lock).setVisibility(i < nodes.size() && !summary.reachable[i] ? View.VISIBLE : View.GONE);
            }
            if (!ability.isEmpty()) {
                View stone = nodeViews.get(i).findViewById(R.id.mi_map_stone);
                // An existing StoneDrawable only toggles its selection; the first refresh creates
                // one with the biome's look.
                if (stone.getBackground() instanceof StoneDrawable) {
                    ((StoneDrawable) stone.getBackground()).setSelected(i == summary.focusIndex);
                } else {
                    // The selected stone is the one at the summary's focus index.
                    stone.setBackground(new StoneDrawable(this, biomeIndex(), i == summary.focusIndex));
                }
                ((TextView) nodeViews.get(i).findViewById(R.id.learning_node_label)).setText(state.getText());
            }
            state.setVisibility(ability.isEmpty() ? View.VISIBLE : View.GONE);
            if (!ability.isEmpty()) nodeViews.get(i).setContentDescription(getString(R.string.zz_mi_map_node_accessibility, i + 1,
                    ((TextView) nodeViews.get(i).findViewById(R.id.mi_map_node_title)).getText(), state.getText()));
        }
        setTextOf(R.id.mi_map_progress, ability.isEmpty() ? getString(R.string.zz_mi_map_group_progress, nodes.size())
                : getString(R.string.zz_mi_map_progress, doneCount, Math.min(MAX_NODES, nodes.size())));
        setTextOf(R.id.mi_map_summary, ability.isEmpty() ? getString(R.string.zz_mi_map_group_brief, AgeGroups.ageKeys[ageTierIndex], nodes.size()) : getString(R.string.zz_mi_map_level_brief, AgeGroups.ageKeys[ageTierIndex], doneCount, nodes.size()));
        // Shows review once every lesson is done, otherwise continue, with the 1-based focus
        // number.
        if (summary != null) setTextOf(R.id.mi_map_continue, getString(!nodes.isEmpty() && summary.doneCount == nodes.size() ? R.string.zz_mi_map_review_short : R.string.zz_mi_map_continue_short, summary.focusIndex + 1));
    }

    public final void openLesson(JSONObject lesson) {
        // canEnterCurrent re-checks from fresh progress that the current ability is still
        // unlocked.
        if (!isStateValid() || !canEnterCurrent()) return;
        String lessonId = lesson.optString("id");
        // Lessons in the new catalog open in the lesson activity; others are mapped to a legacy
        // ability and open as a domain quest, and an id matching neither does nothing.
        if (catalog.lessons.containsKey(lessonId)) { startActivity(ZzForestMiActivity.createIntent(this, group, ability, lessonId)); return; }
        String legacy = catalog.legacyAbilityOf(lessonId, ageTierIndex);
        if (legacy != null) startActivity(ZzForestDomainActivity.questIntent(this, legacy, lessonId));
    }

    public final void openMapNode(int index) {
        if (!isStateValid() || index < 0) return;
        // Indexes past the real lessons are placeholders, so the user is told the content is still
        // being prepared.
        if (index >= nodes.size()) { Toast.makeText(this, R.string.zz_mi_map_preparing, Toast.LENGTH_SHORT).show(); return; }
        // For a locked stone, the toast names the current stone by its 1-based number and the map
        // scrolls to it.
        if (!isNodeUnlocked(index)) { Toast.makeText(this, getString(R.string.zz_mi_map_locked, currentIndex() + 1), Toast.LENGTH_SHORT).show(); scrollToNode(currentIndex()); return; }
        openLesson(nodes.get(index));
    }

    public final boolean isNodeUnlocked(int index) { return AgeGroups.isReachable(store, nodes, index); }

    public final void openCollectionChest(int index) {
        // States are rebuilt first so the lock check uses current progress, not what was last
        // drawn.
        chapterStates = ChapterStates.buildSteps(catalog, store, group, ageTierIndex);
        if (index < 0 || index >= chapterStates.size()) return;
        if (!chapterStates.get(index).available) {
            Toast.makeText(this, lockedReason(chapterStates, index), Toast.LENGTH_LONG).show();
            return;
        }
        // Opens this map again for the chosen chapter, with the chapter's id as the ability.
        startActivity(createIntent(this, group, chapterStates.get(index).json.optString("id")));
    }

    /**
     * Groups without their own case, including "intrapersonal", share biome 5.
     */
    public final int biomeIndex() {
        switch (group == null ? "" : group) {
            case "linguistic": return 0;
            case "logical": return 1;
            case "musical": return 2;
            case "naturalistic": return 3;
            case "spatial": return 4;
            default: return 5;
        }
    }

    public final boolean canEnterCurrent() {
        List<ChapterStates.StepItem> states = ChapterStates.buildSteps(catalog, store, group, ageTierIndex);
        int selected = ChapterStates.indexOfId(states, ability);
        if (selected >= 0 && states.get(selected).available) return true;
        // A toast explains the lock only when the ability exists; either way false blocks the
        // start.
        if (selected >= 0) Toast.makeText(this, lockedReason(states, selected), Toast.LENGTH_LONG).show();
        return false;
    }

    public final String lockedReason(List<ChapterStates.StepItem> states, int index) {
        // A chapter with no lessons reads as being prepared; with no earlier ready chapter the
        // text is wait; otherwise the message names that earlier chapter by its 1-based number,
        // with its done and total counts.
        if (states.get(index).count == 0) return getString(R.string.zz_mi_map_preparing);
        int previous = ChapterStates.previousReady(states, index);
        if (previous < 0) return getString(R.string.zz_mi_map_wait);
        ChapterStates.StepItem old = states.get(previous);
        return getString(R.string.zz_mi_collection_locked_reason, previous + 1, old.json.optString("name"), old.doneCount, old.count);
    }

    public final void showInfoDialog() {
        if (catalog == null || !isStateValid()) return;
        // Only one dialog is shown at a time; the field keeps it so it can be dismissed on a new
        // intent or on destroy.
        if (dialog != null && dialog.isShowing()) return;
        JSONObject row = ability.isEmpty() ? catalog.findGroup(group) : catalog.abilities.get(ability);
        // The group summary is used on the collection map; the ability map joins the age goal,
        // boundary and evidence texts.
        String message = ability.isEmpty() ? row.optString("summary") : row.optJSONObject("ageGoals").optString(AgeGroups.ageKeys[ageTierIndex]) + "\n\n" + row.optString("boundary") + "\n\n" + row.optString("evidence");
        dialog = new CustomDialog.Builder(this).setTitle(row.optString("name"))
                .setMessage(message + "\n\n" + getString(R.string.zz_mi_map_note) + "\n\n" + getString(R.string.zz_mi_collection_rule))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public final void showChapterPicker() {
        if (catalog == null || !isStateValid() || ability.isEmpty() || (dialog != null && dialog.isShowing())) return;
        // Picking a chapter scrolls to that stone instead of opening it.
        dialog = ChapterPickerDialog.createRouteDialog(this, AgeGroups.buildProgress(store, nodes), index -> {
            if (isStateValid()) scrollToNode(index);
        });
        dialog.show();
    }

    public final void showExtraDialog() {
        if (!isStateValid() || extraNodes.isEmpty() || (dialog != null && dialog.isShowing())) return;
        String[] labels = new String[extraNodes.size()];
        // A check mark is appended to extra lessons already done.
        for (int i = 0; i < labels.length; i++) { JSONObject node = extraNodes.get(i); labels[i] = node.optString("title") + (AgeGroups.isLevelDone(store.getRecord(node.optString("id"))) ? " ✓" : ""); }
        dialog = new CustomDialog.Builder(this).setTitle(getString(R.string.zz_mi_map_extra, extraNodes.size()))
                .setItems(labels, (d, which) -> openLesson(extraNodes.get(which)))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public final void scrollToNode(int index) {
        // Ignores indexes outside the inflated views, including -1.
        if (index < 0 || index >= nodeViews.size()) return;
        ((ScrollView) findViewById(R.id.mi_map_scroll)).smoothScrollTo(0, scrollTargetFor(index));
    }

    public final void layoutNodes() {
        if (nodeViews.isEmpty()) return;
        FrameLayout canvas = (FrameLayout) findViewById(R.id.mi_map_canvas);
        int width = canvas.getWidth();
        // A canvas that has no width yet is skipped; the width-change listener lays the nodes out
        // later.
        if (width <= 0) return;
        int inset = dimenPx(R.dimen.zz_mi_map_padding), max = width - inset * 2, nodeWidth = Math.min(max, dimenPx(ability.isEmpty() ? R.dimen.zz_mi_collection_width : R.dimen.zz_mi_map_node_width)), rowHeight = 0;
        // Every node is measured at the fixed width, and rowHeight is the tallest measured height.
        for (View node : nodeViews) { node.measure(View.MeasureSpec.makeMeasureSpec(nodeWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); rowHeight = Math.max(rowHeight, node.getMeasuredHeight()); }
        // The spacing is at least the stride; for example a 180px stride, 40px gap and 160px row
        // give a 200px spacing.
        float gap = Math.max(dimenPx(R.dimen.zz_mi_map_stride), dimenPx(ability.isEmpty() ? R.dimen.zz_mi_collection_route_gap : R.dimen.zz_mi_map_node_gap) + rowHeight);
        boolean languageBiome = "linguistic".equals(group);
        // The collection map draws the group's world art; ability maps use the language garden for
        // linguistic and the theme's biome art for other groups.
        int route = ability.isEmpty() ? ChestResources.worldIconForIntelligence(group) : languageBiome ? R.drawable.zz_mi_language_garden : WorldThemes.getBiomeDrawable(WorldThemes.loadSelectedTheme(this), biomeIndex());
        backdrop = new ForestBackdropDrawable(this, route, biomeIndex(), languageBiome, gap, ability.isEmpty());
        // In dark theme the backdrop is darkened and tinted by a colour matrix.
        if (ThemeHelper.isDarkNow(this)) backdrop.setColorFilter(new android.graphics.ColorMatrixColorFilter(new android.graphics.ColorMatrix(new float[]{.45f,0,0,0,0,0,.55f,0,0,0,0,0,.7f,0,10,0,0,0,1,0})));
        ((ImageView) findViewById(R.id.mi_map_backdrop)).setImageDrawable(backdrop);
        List<RectF> slots = new ArrayList<>();
        // The first node sits at the bottom of the canvas; later nodes climb upwards.
        for (int drawIndex = 0; drawIndex < nodeViews.size(); drawIndex++) {
            View node = nodeViews.get(drawIndex);
            // Counted from the bottom: with 3 nodes, a 16px inset, a 160px row and a 200px
            // spacing, node 0 is centred at 496 and node 2 at 96.
            float centerY = inset + rowHeight / 2f + (nodeViews.size() - 1 - drawIndex) * gap;
            // Collection chests zigzag between 39% and 61% of the width; stones follow the
            // backdrop's sampled position at that height, and both are clamped inside the insets.
            // For example, width 1000 and node width 300 at 39% give a start of 240.
            int start = Math.max(inset, Math.min(width - nodeWidth - inset, Math.round(width * (ability.isEmpty() ? drawIndex % 2 == 0 ? .39f : .61f : backdrop.sampleFade(centerY, width)) - nodeWidth / 2f)));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(nodeWidth, node.getMeasuredHeight());
            params.leftMargin = start;
            params.topMargin = Math.round(centerY - node.getMeasuredHeight() / 2f);
            node.setLayoutParams(params);
            if (ability.isEmpty()) slots.add(new RectF(start, params.topMargin, start + nodeWidth, params.topMargin + node.getMeasuredHeight()));
        }
        // The slots were collected bottom-up, so they are reversed to go from top to bottom before
        // the backdrop draws the route through them.
        if (ability.isEmpty()) { Collections.reverse(slots); backdrop.setRoute(slots, dimenPx(R.dimen.zz_mi_collection_art_height)); }
        // For example, 3 nodes with those numbers need 32 + 160 + 400 = 592px.
        canvas.getLayoutParams().height = Math.round(inset * 2 + rowHeight + (nodeViews.size() - 1) * gap);
        canvas.requestLayout();
        updatePadding();
        // Scrolling waits for the pre-draw pass so the nodes have their final positions and the
        // scroll view its size.
        OneShotPreDrawListener.add(canvas, () -> {
            if (isDestroyed() || isFinishing()) return;
            ScrollView scroll = findViewById(R.id.mi_map_scroll);
            if (pendingScroll >= 0) {
                // Restore the saved position; if the viewport changed, re-centre on the saved anchor node.
                int savedY = pendingScroll, viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
                // With an unchanged viewport the raw offset is reused; otherwise the anchor is
                // searched for among the real lessons.
                if (!scrollAnchorId.isEmpty() && (scrollWidth != scroll.getWidth() || scrollHeight != viewport)) {
                    for (int i = 0; i < nodes.size() && i < nodeViews.size(); i++) {
                        // The anchor's centre is put back at the same fraction of the new
                        // viewport; for example, a centre at 1200 with fraction 0.5 and an 800px
                        // viewport gives 800.
                        if (scrollAnchorId.equals(nodes.get(i).optString("id"))) { View anchor = nodeViews.get(i); savedY = Math.max(0, Math.round((anchor.getTop() + anchor.getBottom()) / 2f - scrollAnchorFraction * viewport)); break; }
                    }
                }
                scroll.scrollTo(0, savedY);
                pendingScroll = -1;
                scrollAnchorId = "";
                mapReady = true;
            } else if (!mapReady) {
                mapReady = true;
                scroll.scrollTo(0, scrollTargetFor(ability.isEmpty() ? ChapterStates.selectedIndex(chapterStates) : currentIndex()));
            }
            backdrop.setScrollOffset(scroll.getScrollY() - scroll.getPaddingTop());
            // The overlay is hidden only here, once the map has a scroll position.
            findViewById(R.id.pack_loading).setVisibility(View.GONE);
        });
    }

    public final void updatePadding() {
        ScrollView scroll = findViewById(R.id.mi_map_scroll);
        View header = findViewById(R.id.mi_map_header), footer = findViewById(R.id.mi_map_footer);
        // The top padding is the header height plus the gap, so content starts below the header.
        int gap = dimenPx(R.dimen.zz_mi_map_chrome_gap), top = header.getHeight() + gap;
        int bottomBase = ViewCompat.getRootWindowInsets(scroll) == null ? 0 : ViewCompat.getRootWindowInsets(scroll).getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        // The bottom padding clears the footer when it is visible, otherwise the navigation bar
        // inset, plus the gap.
        int bottom = (footer.getVisibility() == View.VISIBLE ? footer.getHeight() : bottomBase) + gap;
        // Padding is set only when it changes, so this call, which runs from layout listeners,
        // does not request layout again for no change.
        if (scroll.getPaddingTop() != top || scroll.getPaddingBottom() != bottom) scroll.setPadding(0, top, 0, bottom);
        if (backdrop != null) backdrop.setScrollOffset(scroll.getScrollY() - top);
    }

    @Override public void onSaveInstanceState(Bundle out) {
        // Saving waits for mapReady so that a map still loading does not overwrite a pending
        // restore with an unsettled position.
        if (mapReady) {
            ScrollView scroll = findViewById(R.id.mi_map_scroll);
            int y = scroll.getScrollY(), viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
            out.putInt("scroll", y); out.putInt("scrollWidth", scroll.getWidth()); out.putInt("scrollHeight", viewport);
            int anchor = -1; float best = Float.MAX_VALUE;
            // The anchor is the real lesson whose centre lies nearest the middle of the visible
            // area.
            for (int i = 0; i < nodes.size() && i < nodeViews.size(); i++) { View node = nodeViews.get(i); float distance = Math.abs((node.getTop() + node.getBottom()) / 2f - y - viewport / 2f); if (distance < best) { best = distance; anchor = i; } }
            // The fraction is clamped to 0..1, and it is saved only for a non-zero viewport, where
            // it is defined.
            if (anchor >= 0 && viewport > 0) { View node = nodeViews.get(anchor); out.putString("scrollAnchor", nodes.get(anchor).optString("id")); out.putFloat("scrollAnchorFraction", Math.max(0, Math.min(1, ((node.getTop() + node.getBottom()) / 2f - y) / viewport))); }
        }
        super.onSaveInstanceState(out);
    }

    public final boolean isStateValid() {
        // The bound profile and age tier must still be current and the activity alive before any
        // callback changes the views.
        return sessionUserId.equals(ProfileStore.currentSession().userKey) && ageTierIndex == AgeGroups.ageKeyIndex(SessionManager.getCurrentAgeTier()) && !isFinishing() && !isDestroyed();
    }

    @Override public void startActivity(Intent intent) {
        // Repeated taps are ignored until onResume clears the flag; a failed start clears it at
        // once so taps work again.
        if (launching) return;
        launching = true;
        try { super.startActivity(intent); } catch (RuntimeException e) { launching = false; throw e; }
    }

    public final int scrollTargetFor(int index) {
        ScrollView scroll = findViewById(R.id.mi_map_scroll);
        View node = nodeViews.get(index);
        int viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        // Half the spare viewport height is left below the node, which centres it; for example, an
        // 800px viewport, a 160px node and top 1000 give 680.
        int bottomBreathing = viewport - node.getHeight();
        return Math.max(0, node.getTop() - bottomBreathing / 2);
    }

    public final int dimenPx(int id) { return getResources().getDimensionPixelSize(id); }

    public final void setTextOf(int id, String text) { ((TextView) findViewById(id)).setText(text); }

    @Override public void onDestroy() {
        // Bumping generation makes any pending sync or load callback ignore itself; shutdownNow
        // interrupts a running load.
        generation++;
        executor.shutdownNow();
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
}
