/*
 * Shows the current account's favorites as a two-tab grid, drama and audio, and opens the matching
 * player when a tile is tapped. onResume calls loadFavorites, which sends a request with a
 * FavoritesLoadCallback; that callback fills dramaItems and audioItems, and every visible change
 * then goes through applyTab. applyTab picks the column count and spacing, rebinds the adapter,
 * restores the tab's scroll position and chooses the list, loading, empty or account state.
 * loadToken and ownerKey are shared with the callback so that responses for an older request or
 * another session are ignored. Per-tab scroll positions are kept in onPause and
 * onSaveInstanceState. They are restored only when the saved owner matches. A horizontal swipe
 * switches tabs through FavoritesTouchHandler.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormevex.base.http.HttpModuleHandleListener;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.media3.common.util.UnstableApi;

@androidx.annotation.OptIn(markerClass = UnstableApi.class)
public class ZzFavoritesActivity extends ZzBaseActivity {

    /**
     * The adapter gives every row of one list the same view type, chosen by the active tab rather
     * than by each item.
     */
    public static final int VIEW_TYPE_DRAMA = 1;
    public static final int VIEW_TYPE_AUDIO = 2;

    /**
     * The activity's own lists are filled only by FavoritesLoadCallback and emptied in
     * loadFavorites; the adapter keeps a separate copy through updateItems.
     */
    public final List<FavoriteItem> dramaItems = new ArrayList<>();
    public final List<FavoriteItem> audioItems = new ArrayList<>();

    public ZzStateView stateView;
    public View contentView;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public FavoritesAdapter adapter;
    public RecyclerView.ItemDecoration itemDecoration;
    public FavoritesTouchHandler touchHandler;
    public TextView tabDrama;
    public TextView tabAudio;
    public boolean showingDrama = true;
    /**
     * True while a request is outstanding; while it is set, an empty tab shows the loading state
     * instead of the empty prompt.
     */
    public boolean loading;
    /**
     * Request generation counter compared by FavoritesLoadCallback; incremented per request, in
     * onPause and in onDestroy.
     */
    public int loadToken;
    /**
     * Set when a player is launched and cleared in onResume, so repeated taps before the new
     * screen appears start only one activity.
     */
    public boolean navigating;
    /**
     * Set when scroll state comes from a saved bundle; applyTab keeps trying to restore it until
     * the tab has items, then clears it.
     */
    public boolean restorePending;
    /**
     * getOwnerKey value that the current lists belong to; a different value in loadFavorites means
     * the data belongs to someone else and is discarded.
     */
    public String ownerKey = "";
    public Parcelable dramaScrollState;
    public Parcelable audioScrollState;
    /**
     * The -1 values never match real span counts or gaps, so the first applyTab always installs a
     * decoration.
     */
    public int lastSpanCount = -1;
    public int lastItemSpacing = -1;
    public int lastEdgeSpacing = -1;

    public String getAccountId() {
        return SessionManager.getBabyId();
    }

    /**
     * Session id plus baby id, so a change of either counts as a new owner; the saved-state key
     * below uses the user id instead.
     */
    public String getOwnerKey() {
        return SessionManager.getSessionId() + ":" + SessionManager.getBabyId();
    }

    public final String getOwnerKeyForSave() {
        return SessionManager.getUserId() + ":" + SessionManager.getBabyId();
    }

    public void requestFavorites(String accountId, HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().fetchFavorites(accountId, 200, listener);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_favorites);
        ToolbarHelper.showHeader(
                this,
                R.string.zz_profile_sub_favorites,
                R.string.zz_profile_sub_favorites_hint
        );
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabDrama = findViewById(R.id.tab_drama);
        tabAudio = findViewById(R.id.tab_audio);
        stateView = findViewById(R.id.favorites_empty);
        // Initial placeholder; applyTab at the end of onCreate replaces it according to the data
        // and loading state.
        stateView.showState(
                R.string.favorites_empty_drama,
                R.string.zz_state_favorites_body,
                R.string.zz_state_explore,
                () -> startActivity(ZzWorldActivity.routeIntent(this, "library"))
        );
        contentView = findViewById(R.id.favorites_content);
        recyclerView = findViewById(R.id.favorites_list);
        layoutManager = new GridLayoutManager(this, 2);
        adapter = new FavoritesAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        // With no item animator, notifyDataSetChanged in updateItems redraws without change
        // animations.
        recyclerView.setItemAnimator(null);
        // Recompute the column count whenever the list width changes.
        recyclerView.addOnLayoutChangeListener((layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Height-only changes are ignored; posting defers applyTab until after this layout
            // pass, so it reads the new width.
            if (right - left != oldRight - oldLeft) {
                recyclerView.post(() -> applyTab(showingDrama));
            }
        });

        touchHandler = new FavoritesTouchHandler();
        // One handler serves both the list and the surrounding content area, so both share the
        // gesture state and both can switch tabs.
        recyclerView.addOnItemTouchListener(touchHandler);
        contentView.setOnTouchListener(touchHandler);

        tabDrama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTab(true);
            }
        });
        tabAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTab(false);
            }
        });

        // Saved tab and scroll positions are reused only when the bundle's user and baby match the
        // current ones; otherwise the screen starts on the drama tab at the top.
        if (savedInstanceState != null
                && getOwnerKeyForSave().equals(savedInstanceState.getString("favoritesOwner"))) {
            showingDrama = savedInstanceState.getBoolean("favoritesDrama", true);
            dramaScrollState = savedInstanceState.getParcelable("favoritesDramaPosition");
            audioScrollState = savedInstanceState.getParcelable("favoritesAudioPosition");
            restorePending = true;
        }
        // Set before the first loadFavorites so that call does not see an owner change, which
        // would clear the restored scroll state and restorePending.
        ownerKey = getOwnerKey();
        // Runs before layout, when the list width is 0, so the two-column default applies until
        // the layout listener reruns it.
        applyTab(showingDrama);
        applyBottomInsetPadding(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A return from a player re-enables taps, and every resume reloads the list.
        navigating = false;
        loadFavorites();
    }

    @Override
    public void onDestroy() {
        // Makes any in-flight callback stale so it does nothing once the activity is gone.
        loadToken++;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing invalidates the in-flight request and clears loading, so the loadFavorites in
        // the next onResume sends a new request instead of returning early.
        loadToken++;
        loading = false;
        saveScrollState();
        if (touchHandler != null) {
            touchHandler.reset();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Captures the visible tab's position first so the bundle holds the latest value for that
        // tab.
        saveScrollState();
        outState.putString("favoritesOwner", getOwnerKeyForSave());
        outState.putBoolean("favoritesDrama", showingDrama);
        outState.putParcelable("favoritesDramaPosition", dramaScrollState);
        outState.putParcelable("favoritesAudioPosition", audioScrollState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus mid-gesture abandons it, so a half-finished swipe cannot switch tabs later.
        if (!hasFocus && touchHandler != null) {
            touchHandler.reset();
        }
    }

    public void loadFavorites() {
        String requestOwnerKey = getOwnerKey();
        // Skips a second request only for the same owner; after an owner change a new request is
        // sent even while one is running, and the token bump orphans the old one.
        if (loading && requestOwnerKey.equals(ownerKey)) {
            return;
        }
        // Data, scroll positions and any pending restore belong to the previous owner and are
        // dropped before loading.
        if (!requestOwnerKey.equals(ownerKey)) {
            dramaItems.clear();
            audioItems.clear();
            dramaScrollState = null;
            audioScrollState = null;
            restorePending = false;
            ownerKey = requestOwnerKey;
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
            refreshTabCounts();
        }
        // Incremented before the account check, so even the early return below invalidates earlier
        // callbacks.
        final int requestToken = ++loadToken;
        final String requestAccountId = getAccountId();
        // Without a baby id no request is sent; the lists are emptied and refreshTabCounts leads
        // applyTab to show the login or baby-profile prompt.
        if (TextUtils.isEmpty(requestAccountId)) {
            loading = false;
            dramaItems.clear();
            audioItems.clear();
            refreshTabCounts();
            return;
        }
        loading = true;
        // The loading state replaces the list only when nothing is cached; otherwise the old items
        // stay visible while the request runs.
        if (dramaItems.isEmpty() && audioItems.isEmpty()) {
            showLoadingState();
        }
        final AtomicBoolean responseHandled = new AtomicBoolean();
        HttpModuleHandleListener callback = new FavoritesLoadCallback(this, requestToken, requestOwnerKey, requestAccountId, responseHandled);
        try {
            requestFavorites(requestAccountId, callback);
        } catch (RuntimeException e) {
            callback.onFail(null, "request failed");
        }
    }

    public final String stringOf(Object value) {
        // Null becomes "" and anything else its String.valueOf form, e.g. a numeric id 42 becomes
        // "42"; parsed fields are therefore never null.
        return value == null ? "" : String.valueOf(value);
    }

    public void showLoadingState() {
        if (stateView != null) {
            recyclerView.setVisibility(View.GONE);
            stateView.showLoading();
        }
    }

    public void refreshTabCounts() {
        tabDrama.setText(getString(R.string.zz_profile_books_video_count, dramaItems.size()));
        tabAudio.setText(getString(R.string.zz_profile_books_audio_count, audioItems.size()));
        applyTab(showingDrama);
    }

    /**
     * applyTab runs first to refresh visibility; the error state with retry replaces only an empty
     * tab.
     */
    public void showRefreshFailed() {
        applyTab(showingDrama);
        List<FavoriteItem> currentItems = showingDrama ? dramaItems : audioItems;
        if (currentItems.isEmpty()) {
            stateView.showError(this::loadFavorites);
        } else {
            Toast.makeText(this, "暂时没能更新收藏，稍后可再试", Toast.LENGTH_SHORT).show();
        }
    }

    public final void launchPlayer(FavoriteItem item) {
        // Taps are ignored while a launch is underway, while finishing, or when the session or
        // baby changed after the lists were loaded.
        if (navigating || isFinishing() || isDestroyed() || !ownerKey.equals(getOwnerKey())) {
            return;
        }
        // The tapped item must still match an entry in the activity's current list by type and id;
        // otherwise nothing opens.
        List<FavoriteItem> sourceItems = "audio".equals(item.type) ? audioItems : dramaItems;
        boolean existsInCurrentOwner = false;
        for (FavoriteItem sourceItem : sourceItems) {
            if (sourceItem.type.equals(item.type) && sourceItem.contentId.equals(item.contentId)) {
                existsInCurrentOwner = true;
                break;
            }
        }
        if (!existsInCurrentOwner) {
            return;
        }
        // Set before startActivity so a second tap arriving before the new screen appears returns
        // early.
        navigating = true;
        // Audio items open ZzAudioPlayerActivity with albumId; anything else opens
        // ZzPlayerActivity with dramaId. Both are marked as favorited.
        if ("audio".equals(item.type)) {
            Intent intent = new Intent(this, ZzAudioPlayerActivity.class);
            intent.putExtra("albumId", item.contentId);
            intent.putExtra("title", item.title != null ? item.title : "");
            intent.putExtra("favorited", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ZzPlayerActivity.class);
            intent.putExtra("dramaId", item.contentId);
            intent.putExtra("title", item.title != null ? item.title : "");
            intent.putExtra("favorited", true);
            startActivity(intent);
        }
    }

    /**
     * Parsed favorite; after FavoritesLoadCallback, type is "drama" or "audio" and contentId and
     * title are non-empty.
     */
    public static class FavoriteItem {
        public String type;
        public String contentId;
        public String title;
        public String coverUrl;
    }

    public final class FavoritesAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {
        public final List<FavoriteItem> items = new ArrayList<>();
        /**
         * Decides the view type of every row and is updated only together with items.
         */
        public boolean dramaMode = true;

        // Returns false when the list and mode are unchanged, so nothing was rebound.
        public boolean updateItems(List<FavoriteItem> nextItems, boolean nextDramaMode) {
            // A mode or size difference skips the loop; otherwise items are compared in order on
            // type, id, title and cover.
            boolean sameItems = dramaMode == nextDramaMode && items.size() == nextItems.size();
            if (sameItems) {
                for (int i = 0; i < items.size(); i++) {
                    FavoriteItem current = items.get(i);
                    FavoriteItem next = nextItems.get(i);
                    if (!current.type.equals(next.type)
                            || !current.contentId.equals(next.contentId)
                            || !current.title.equals(next.title)
                            || !current.coverUrl.equals(next.coverUrl)) {
                        sameItems = false;
                        break;
                    }
                }
            }
            if (sameItems) {
                return false;
            }
            dramaMode = nextDramaMode;
            items.clear();
            items.addAll(nextItems);
            // Rebinds every row, so open Glide loads and click listeners are refreshed for the new
            // list.
            notifyDataSetChanged();
            return true;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return dramaMode ? VIEW_TYPE_DRAMA : VIEW_TYPE_AUDIO;
        }

        @NonNull
        @Override
        public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutRes = viewType == VIEW_TYPE_DRAMA
                    ? R.layout.zz_item_favorite_drama
                    : R.layout.zz_item_favorite_audio;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new FavoriteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
            FavoriteItem item = items.get(position);
            boolean audio = "audio".equals(item.type);
            // Uses a per-type fallback title when the item's title is empty; the same text feeds
            // the accessibility description.
            String title = getString(audio
                    ? R.string.favorites_fallback_audio_title
                    : R.string.favorites_fallback_drama_title);
            if (!TextUtils.isEmpty(item.title)) {
                title = item.title;
            }

            holder.titleView.setText(title);
            holder.subtitleView.setText(audio
                    ? R.string.favorites_audio_action
                    : R.string.favorites_drama_action);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.itemView.setContentDescription(title
                    + "，" + getString(R.string.favorites_collected));
            // The listener captures the item bound here; launchPlayer then checks it against the
            // current list.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchPlayer(item);
                }
            });

            int fallbackCover = audio ? R.drawable.zz_cover_default_story : R.drawable.zz_cover_default_video;
            // Clearing the Glide target first cancels any load still pending for a recycled view,
            // so it cannot overwrite the fallback cover.
            if (TextUtils.isEmpty(item.coverUrl)) {
                com.bumptech.glide.Glide.with(holder.coverView).clear(holder.coverView);
                holder.coverView.setImageResource(fallbackCover);
            } else {
                com.bumptech.glide.Glide.with(holder.coverView)
                        .load(item.coverUrl)
                        .centerCrop()
                        .placeholder(fallbackCover)
                        .error(fallbackCover)
                        .into(holder.coverView);
            }
        }
    }

    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public final ImageView coverView;
        public final TextView titleView;
        public final TextView subtitleView;

        public FavoriteViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.favorite_cover);
            titleView = itemView.findViewById(R.id.favorite_title);
            subtitleView = itemView.findViewById(R.id.favorite_subtitle);
        }
    }

    public final void saveScrollState() {
        if (layoutManager == null) {
            return;
        }
        // Stored under the tab that is visible now, so this must run before showingDrama changes.
        Parcelable state = layoutManager.onSaveInstanceState();
        if (showingDrama) {
            dramaScrollState = state;
        } else {
            audioScrollState = state;
        }
    }

    public final void applyTab(boolean drama) {
        // On a switch, the outgoing tab's position is saved before showingDrama flips.
        boolean tabChanged = showingDrama != drama;
        if (tabChanged) {
            saveScrollState();
        }
        // Switching or restoring uses the target tab's saved state; otherwise the current position
        // is taken so a rebind keeps the scroll.
        Parcelable pendingScrollState = tabChanged || restorePending
                ? (drama ? dramaScrollState : audioScrollState)
                : layoutManager.onSaveInstanceState();
        showingDrama = drama;
        tabDrama.setSelected(drama);
        tabAudio.setSelected(!drama);

        // Pixel width divided by density gives dp.
        float availableWidthDp = recyclerView.getWidth() / getResources().getDisplayMetrics().density;
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        float sideDp = getResources().getDimension(R.dimen.zz_profile_sub_side)
                / getResources().getDisplayMetrics().density;
        float minTileWidthDp = getResources().getDimension(R.dimen.zz_profile_books_tile_min)
                / getResources().getDisplayMetrics().density;
        // n tiles need n*tile + (n-1)*gap within width minus both sides, hence the added gap; e.g.
        // 360dp wide, 16dp sides, 100dp tile, 8dp gap: (360-32+8)/(100+8) = 3.1, so 3 columns. At
        // font scale 1.3 the tile is 130dp and 336/138 gives 2.
        float gapDp = getResources().getDimension(R.dimen.zz_profile_sub_gap)
                / getResources().getDisplayMetrics().density;
        // Fit as many tiles as the width allows (1 to 4 columns); before layout, use 2.
        int resolvedSpanCount = availableWidthDp > 0
                ? Math.max(
                        1,
                        Math.min(
                                4,
                                (int) ((availableWidthDp - sideDp * 2 + gapDp)
                                        / (minTileWidthDp * fontScale + gapDp))
                        )
                )
                : 2;
        int itemGap = getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_gap);
        // Set only when it changes, avoiding a needless relayout.
        if (layoutManager.getSpanCount() != resolvedSpanCount) {
            layoutManager.setSpanCount(resolvedSpanCount);
        }
        // The decoration captures the span count, so it is rebuilt when that changes; the old one
        // is removed first so the offsets do not add up.
        if (lastSpanCount != resolvedSpanCount
                || lastItemSpacing != itemGap
                || lastEdgeSpacing != itemGap) {
            if (itemDecoration != null) {
                recyclerView.removeItemDecoration(itemDecoration);
            }
            itemDecoration = new GridSpacingDecoration(resolvedSpanCount, itemGap, itemGap);
            recyclerView.addItemDecoration(itemDecoration);
            lastSpanCount = resolvedSpanCount;
            lastItemSpacing = itemGap;
            lastEdgeSpacing = itemGap;
        }
        // Side padding in pixels gives the outer margin that sideDp already subtracted from the
        // width.
        int sideGap = getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_side);
        recyclerView.setPadding(
                sideGap,
                recyclerView.getPaddingTop(),
                sideGap,
                recyclerView.getPaddingBottom()
        );

        List<FavoriteItem> list = drama ? dramaItems : audioItems;
        boolean itemsChanged = adapter.updateItems(list, drama);
        // The saved position is applied after a rebind, a tab switch or a pending restore, but
        // only when a state exists and the list has items. Otherwise restorePending stays set
        // until data arrives.
        if ((itemsChanged || tabChanged || restorePending)
                && pendingScrollState != null
                && !list.isEmpty()) {
            layoutManager.onRestoreInstanceState(pendingScrollState);
            restorePending = false;
        } else if (tabChanged) {
            recyclerView.scrollToPosition(0);
        }
        boolean empty = list.isEmpty();
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        stateView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // An empty tab while loading shows the spinner and returns before the empty or account
        // prompts.
        if (empty && loading) {
            stateView.showLoading();
            return;
        } else if (empty) {
            stateView.showState(
                    drama ? R.string.favorites_empty_drama : R.string.favorites_empty_audio,
                    R.string.zz_state_favorites_body,
                    R.string.zz_state_explore,
                    () -> startActivity(ZzWorldActivity.routeIntent(this, "library"))
            );
        }
        // A missing baby id overrides the empty prompt. If the user id is also missing it offers
        // login, otherwise it asks for a baby profile.
        if (empty && TextUtils.isEmpty(SessionManager.getBabyId())) {
            boolean accountIdentityMissing = TextUtils.isEmpty(SessionManager.getUserId());
            stateView.showState(
                    accountIdentityMissing ? R.string.zz_state_account_title : R.string.zz_state_baby_title,
                    accountIdentityMissing ? R.string.zz_state_account_body : R.string.zz_state_baby_body,
                    accountIdentityMissing ? R.string.zz_member_login_action : R.string.zz_state_baby_action,
                    () -> startActivity(new Intent(this,
                            accountIdentityMissing ? ZzLoginActivity.class : ZzBabyProfileActivity.class))
            );
        }
    }

    // Switches tabs on a horizontal swipe over the list or the content area.
    public final class FavoritesTouchHandler implements RecyclerView.OnItemTouchListener, View.OnTouchListener {
        /**
         * Movement beyond this many pixels counts as a deliberate drag.
         */
        public final int touchSlop = ViewConfiguration.get(ZzFavoritesActivity.this).getScaledTouchSlop();
        /**
         * Minimum horizontal travel at release needed to switch tabs, larger in practice than the
         * slop used to detect intent.
         */
        public final int switchDistance = getResources().getDimensionPixelSize(R.dimen.favorites_swipe_switch_distance);
        public float downX;
        public float downY;
        /**
         * slopExceeded marks a detected horizontal drag, verticalScroll locks the gesture to
         * scrolling, and snapshotOwner is the owner key at touch-down.
         */
        public boolean slopExceeded;
        public boolean tracking;
        public boolean verticalScroll;
        public String snapshotOwner;

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    beginTouch(event);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // If vertical movement passes the slop and is at least the horizontal movement
                    // before any horizontal drag was seen, the gesture is left to the list's
                    // scrolling.
                    if (tracking && !slopExceeded
                            && Math.abs(event.getY() - downY) > touchSlop
                            && Math.abs(event.getY() - downY) >= Math.abs(event.getX() - downX)) {
                        verticalScroll = true;
                    }
                    if (tracking && !verticalScroll && !slopExceeded && isHorizontalSwipe(event, touchSlop)) {
                        slopExceeded = true;
                    }
                    // Returning true steals the gesture from the list, so later events go to
                    // onTouchEvent, where ACTION_UP runs endTouch. An UP seen here was never
                    // stolen and only resets.
                    return tracking && !verticalScroll && slopExceeded;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    reset();
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                endTouch(event);
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                reset();
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // A child that claims the gesture ends tracking, so no tab switch follows.
            if (disallowIntercept) {
                reset();
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    beginTouch(event);
                    // Claiming ACTION_DOWN makes the content view receive the rest of the gesture.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (tracking && !slopExceeded
                            && Math.abs(event.getY() - downY) > touchSlop
                            && Math.abs(event.getY() - downY) >= Math.abs(event.getX() - downX)) {
                        verticalScroll = true;
                    }
                    if (tracking && !verticalScroll && !slopExceeded && isHorizontalSwipe(event, touchSlop)) {
                        slopExceeded = true;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Computed before endTouch because it resets the flags; a release without a
                    // drag counts as a click.
                    boolean shouldPerformClick = tracking && !slopExceeded && !verticalScroll;
                    endTouch(event);
                    if (shouldPerformClick) {
                        view.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    reset();
                    return true;
                default:
                    return true;
            }
        }

        public final void beginTouch(MotionEvent event) {
            downX = event.getX();
            downY = event.getY();
            slopExceeded = false;
            verticalScroll = false;
            tracking = true;
            // endTouch compares against this, so a session or baby change during the gesture
            // cancels the switch.
            snapshotOwner = getOwnerKey();
        }

        public final void endTouch(MotionEvent event) {
            // A switch needs a tracked, non-vertical drag by the same owner that passed the slop
            // and, at release, moved at least switchDistance mostly sideways. Swiping left from
            // drama shows audio, and swiping right from audio shows drama. The other directions do
            // nothing.
            if (tracking && !verticalScroll
                    && snapshotOwner.equals(getOwnerKey())
                    && slopExceeded
                    && isHorizontalSwipe(event, switchDistance)) {
                float deltaX = event.getX() - downX;
                if (deltaX < 0 && showingDrama) {
                    applyTab(false);
                } else if (deltaX > 0 && !showingDrama) {
                    applyTab(true);
                }
            }
            reset();
        }

        public final boolean isHorizontalSwipe(MotionEvent event, int threshold) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // e.g. dx = -60, dy = 20, threshold 48: 60 >= 48 and 60 > 20, so true; with dy = 70 it
            // is false.
            return Math.abs(dx) >= threshold && Math.abs(dx) > Math.abs(dy);
        }

        public final void reset() {
            slopExceeded = false;
            tracking = false;
            verticalScroll = false;
            snapshotOwner = null;
        }
    }

    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        public final int spanCount;
        public final int horizontalGap;
        public final int verticalGap;

        public GridSpacingDecoration(int spanCount, int horizontalGap, int verticalGap) {
            this.spanCount = spanCount;
            this.horizontalGap = horizontalGap;
            this.verticalGap = verticalGap;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,@NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Views being removed have no adapter position and get no offsets.
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Assumes each item spans one column, the GridLayoutManager default, so the column
            // follows from position modulo spanCount.
            int column = position % spanCount;
            // Each tile gives up gap*(n-1)/n in total, so tiles stay equal width; e.g. 3 columns
            // and gap 12: column 0 gets 0/8, column 1 gets 4/4, column 2 gets 8/0, and each
            // adjacent pair sums to 12.
            outRect.left = horizontalGap * column / spanCount;
            outRect.right = horizontalGap - horizontalGap * (column + 1) / spanCount;
            // Every row, the last one included, gets the gap below it.
            outRect.bottom = verticalGap;
        }
    }

}
