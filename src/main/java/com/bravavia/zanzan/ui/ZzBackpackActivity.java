/*
 * Shows the current baby's inventory in a two-column grid with all, frame and prop tabs, a
 * tappable coin balance, and lets an item be used. Each fetch captures the cache key (session id
 * plus baby id) and bumps its own counter; the callback classes compare both on the UI thread, so
 * onPause, an account change or a newer request voids pending replies. resetIfAccountChanged runs
 * before every refresh and wipes state when the key differs. A server clock offset taken from each
 * backpack load drives expiry checks and a once-a-minute adapter time update.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.CoinResponse;
import com.bravavia.zanzan.data.FrameInventoryResponse;
import com.bravavia.zanzan.data.FrameRepository;
import com.bravavia.zanzan.data.AvatarFrame;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ShopInventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity for managing and displaying the user's backpack inventory.
 */
public class ZzBackpackActivity extends ZzBaseActivity implements BackpackAdapter.OnUseListener {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<AvatarFrame> items = new ArrayList<>();
    public RecyclerView recyclerView;
    public ZzPigLoadingView loadingView;
    public TextView stateView;
    public TextView coinsView;
    public TextView allTab;
    public TextView frameTab;
    public TextView propTab;
    public BackpackAdapter adapter;
    public boolean loadingBackpack;
    public boolean loadingCoins;
    public boolean usingItem;
    public String currentTab = "all";
    /**
     * Saved layout-manager state per tab name, so switching back to a tab restores where it was
     * scrolled.
     */
    public final Map<String, Parcelable> scrollStates = new HashMap<>();
    /**
     * Session-and-baby key the current list and balance belong to; replaced only by
     * resetIfAccountChanged.
     */
    public String cacheKey = "";
    /**
     * requestId, coinRequestId and useRequestId are generation counters: a callback acts only if
     * its captured id still equals the field, so incrementing one discards in-flight replies of
     * that kind.
     */
    public int requestId;
    public int coinRequestId;
    public int useRequestId;
    /**
     * Milliseconds added to the device clock to estimate server time; e.g. server 1,000,500
     * against device 1,000,000 gives 500. Set in onBackpackLoaded, zeroed on account change.
     */
    public long serverTimeOffset;

    /**
     * Pushes the estimated server time into the adapter every 60 seconds and reposts itself;
     * onResume starts it and onPause removes it.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.updateTime(getServerNow());
            }
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_backpack);
        applyStatusBarPadding(findViewById(R.id.header));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        loadingView = findViewById(R.id.backpack_progress);
        stateView = findViewById(R.id.backpack_state);
        coinsView = findViewById(R.id.tv_store_coins);
        allTab = findViewById(R.id.tab_all);
        frameTab = findViewById(R.id.tab_frame);
        propTab = findViewById(R.id.tab_prop);
        allTab.setOnClickListener(v -> selectTab("all"));
        frameTab.setOnClickListener(v -> selectTab("frame"));
        propTab.setOnClickListener(v -> selectTab("prop"));
        stateView.setOnClickListener(v -> refreshBackpack());
        coinsView.setOnClickListener(v -> refreshCoins());

        recyclerView = findViewById(R.id.rv_backpack);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.store_grid_gap),
                getResources().getDimensionPixelSize(R.dimen.store_grid_row_gap)));
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(null);
        adapter = new BackpackAdapter(this);
        recyclerView.setAdapter(adapter);
        applyBottomInsetPadding(recyclerView);
        selectTab(currentTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a single refresh loop when onResume runs repeatedly.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
        refreshCoins();
        refreshBackpack();
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refreshTask);
        // Bumping every counter voids replies still in flight, whose callbacks would then never
        // clear these flags, so they are reset here.
        requestId++;
        coinRequestId++;
        useRequestId++;
        loadingBackpack = false;
        loadingCoins = false;
        usingItem = false;
        if (adapter != null) {
            adapter.setBusy(false);
        }
        super.onPause();
    }

    BackpackAdapter getAdapter() {
        return adapter;
    }

    int getRequestId() {
        return requestId;
    }

    int getCoinRequestId() {
        return coinRequestId;
    }

    int getUseRequestId() {
        return useRequestId;
    }

    TextView getCoinsView() {
        return coinsView;
    }

    void setBackpackLoading(boolean loading) {
        loadingBackpack = loading;
    }

    void setCoinsLoading(boolean loading) {
        loadingCoins = loading;
    }

    void setUsingItem(boolean using) {
        usingItem = using;
    }

    @Override
    public void onUseItem(AvatarFrame item, TextView view) {
        // Ignores taps while another use is pending, for items not matching the current list by
        // key, equipped flag and expiry, without a positive key, or already equipped.
        if (usingItem || item == null || view == null || !isCurrentRequest(cacheKey) || !isSameItem(item)
                || item.getInventoryKey() <= 0 || item.equipped) {
            return;
        }
        // An expiry of 0 or less means none; an expiry at or before the estimated server time
        // blocks the use.
        long expiredAt = normalizeTimestamp(item.expiresAt);
        if (expiredAt > 0 && expiredAt <= getServerNow()) {
            return;
        }
        String requestCacheKey = cacheKey;
        String babyId = getCurrentBabyId();
        if (TextUtils.isEmpty(babyId)) {
            return;
        }
        usingItem = true;
        // Bumping requestId voids any backpack load in flight so its reply can't replace the list
        // during the use; the loading flag and spinner are cleared to match.
        requestId++;
        loadingBackpack = false;
        loadingView.setVisibility(View.GONE);
        view.setEnabled(false);
        if (adapter != null) {
            adapter.setBusy(true);
        }
        // This local shadows the requestId field and holds the new use id the callback captures.
        int requestId = ++useRequestId;
        AtomicBoolean completed = new AtomicBoolean();
        fetchUseItem(babyId, item.getInventoryKey(), new UseItemCallback(
                this, requestCacheKey, requestId, completed, view));
    }

    /**
     * On success the given message is replaced by the fixed success text; on failure it is kept
     * unless empty, when the generic failure text is used.
     */
    public void showUseResult(boolean success, String message) {
        if (success) {
            message = getString(R.string.backpack_use_success);
        } else if (TextUtils.isEmpty(message)) {
            message = getString(R.string.backpack_use_failed);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public final boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Does nothing while a coin request is pending; without a baby id it shows the missing-baby
     * text and sends nothing.
     */
    public void refreshCoins() {
        resetIfAccountChanged();
        if (loadingCoins) {
            return;
        }
        String babyId = getCurrentBabyId();
        String requestCacheKey = cacheKey;
        if (TextUtils.isEmpty(babyId)) {
            coinsView.setText(R.string.store_missing_baby);
            return;
        }
        loadingCoins = true;
        coinsView.setEnabled(false);
        int requestId = ++coinRequestId;
        AtomicBoolean completed = new AtomicBoolean();
        fetchCoinBalance(babyId, new CoinBalanceCallback(
                this, requestCacheKey, requestId, completed));
    }

    public void fetchCoinBalance(String babyId, ShopInventory.ResultCallback<CoinResponse> callback) {
        ShopInventory.fetchStoreBalance(babyId, callback);
    }

    /**
     * True only while the activity is not finishing or destroyed and the expected key matches both
     * the stored key and the live session key, so a reply is dropped after a session or baby
     * switch even before resetIfAccountChanged runs.
     */
    public final boolean isCurrentRequest(String expectedCacheKey) {
        return isActivityAlive()
                && expectedCacheKey.equals(cacheKey)
                && expectedCacheKey.equals(getCacheKey());
    }

    public void refreshBackpack() {
        resetIfAccountChanged();
        // Also blocked while an item use is pending; UseItemCallback clears usingItem before it
        // calls this.
        if (loadingBackpack || usingItem) {
            return;
        }
        String babyId = getCurrentBabyId();
        String requestCacheKey = cacheKey;
        if (TextUtils.isEmpty(babyId)) {
            loadingView.setVisibility(View.GONE);
            showState(R.string.store_missing_baby);
            return;
        }
        loadingBackpack = true;
        int requestId = ++this.requestId;
        // The spinner shows only when the list is empty; with items on screen the reload stays
        // quiet.
        loadingView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        stateView.setVisibility(View.GONE);
        AtomicBoolean completed = new AtomicBoolean();
        fetchBackpack(babyId, new BackpackLoadCallback(
                this, requestCacheKey, requestId, completed));
    }

    public void fetchBackpack(String babyId, FrameRepository.FramesCallback callback) {
        FrameRepository.refreshFrames(babyId, callback);
    }

    public void onBackpackLoaded(FrameInventoryResponse response) {
        loadingView.setVisibility(View.GONE);
        // A non-positive server time leaves the previous offset in place.
        long serverTime = normalizeTimestamp(response.serverTime);
        if (serverTime > 0) {
            serverTimeOffset = serverTime - System.currentTimeMillis();
        }
        items.clear();
        if (response.getItems() != null) {
            // Keeps the first item per inventory key and drops nulls and non-positive keys; e.g.
            // keys 5, 5, 0, 7 yield items 5 and 7.
            HashSet<Long> seenKeys = new HashSet<>();
            for (AvatarFrame item : response.getItems()) {
                if (item != null && item.getInventoryKey() > 0 && seenKeys.add(item.getInventoryKey())) {
                    items.add(item);
                }
            }
        }
        // Re-renders the current tab; as the same tab, selectTab reapplies its current scroll
        // position.
        selectTab(currentTab);
    }

    /**
     * With nothing listed, the failure goes in the state view, where a tap retries; otherwise a
     * toast leaves the existing list on screen.
     */
    public void showLoadFailed() {
        loadingView.setVisibility(View.GONE);
        if (items.isEmpty()) {
            showState(R.string.backpack_load_failed);
        } else {
            Toast.makeText(this, R.string.backpack_load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public String getCurrentBabyId() {
        return SessionManager.getBabyId();
    }

    public String getCacheKey() {
        return SessionManager.getSessionId() + ":" + SessionManager.getBabyId();
    }

    /**
     * When the key differs, adopts it, voids all three request kinds, clears flags, list, scroll
     * states and clock offset, and resets the coin text; the list is re-rendered only once the
     * adapter exists.
     */
    public final void resetIfAccountChanged() {
        String currentKey = getCacheKey();
        if (!currentKey.equals(cacheKey)) {
            cacheKey = currentKey;
            requestId++;
            coinRequestId++;
            useRequestId++;
            loadingBackpack = false;
            loadingCoins = false;
            usingItem = false;
            items.clear();
            scrollStates.clear();
            serverTimeOffset = 0;
            if (adapter != null) {
                adapter.setBusy(false);
                selectTab(currentTab);
            }
            if (coinsView != null) {
                coinsView.setText(R.string.store_coins_loading_value);
            }
        }
    }

    public final void showState(int stringRes) {
        stateView.setText(stringRes);
        stateView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the scroll position of the tab being left, filters items (frames, non-frames or all),
     * then restores the target tab's saved position or scrolls to the top when none is saved.
     * Re-selecting the same tab reapplies the position captured at the start.
     */
    public final void selectTab(String tab) {
        RecyclerView.LayoutManager layoutManager = recyclerView == null
                ? null : recyclerView.getLayoutManager();
        boolean sameTab = tab.equals(currentTab);
        Parcelable state = layoutManager == null
                ? null : layoutManager.onSaveInstanceState();
        if (!sameTab && state != null) {
            scrollStates.put(currentTab, state);
        }
        currentTab = tab;
        allTab.setSelected("all".equals(tab));
        frameTab.setSelected("frame".equals(tab));
        propTab.setSelected("prop".equals(tab));
        List<AvatarFrame> filtered = new ArrayList<>();
        for (AvatarFrame item : items) {
            if ("all".equals(tab) || ("frame".equals(tab) && item.isFrame())
                    || ("prop".equals(tab) && !item.isFrame())) {
                filtered.add(item);
            }
        }
        adapter.setItems(filtered, getServerNow());
        if (layoutManager != null) {
            Parcelable saved = sameTab
                    ? state : scrollStates.get(tab);
            if (saved != null) {
                layoutManager.onRestoreInstanceState(saved);
            } else if (!sameTab) {
                layoutManager.scrollToPosition(0);
            }
        }
        // The empty message is held back while the spinner is visible, so a first load shows only
        // the spinner.
        if (filtered.isEmpty() && loadingView.getVisibility() != View.VISIBLE) {
            showState(R.string.backpack_empty);
        } else {
            stateView.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects taps on a stale row: the item must match one in the current list by key, equipped
     * flag and expiry.
     */
    public final boolean isSameItem(AvatarFrame item) {
        for (AvatarFrame candidate : items) {
            if (candidate.getInventoryKey() == item.getInventoryKey()
                    && candidate.equipped == item.equipped
                    && candidate.expiresAt == item.expiresAt) {
                return true;
            }
        }
        return false;
    }

    public final long getServerNow() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public void fetchUseItem(String babyId, long inventoryKey, FrameRepository.FramesCallback callback) {
        FrameRepository.fetchFrames(babyId, inventoryKey, callback);
    }

    /**
     * Positive values below 100,000,000,000 are multiplied by 1000, so seconds and milliseconds
     * both end up in milliseconds; e.g. 5,000 becomes 5,000,000, while larger values, zero and
     * negatives pass through unchanged.
     */
    public static long normalizeTimestamp(long value) {
        return value > 0 && value < 100_000_000_000L ? value * 1000 : value;
    }
}
