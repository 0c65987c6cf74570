/*
 * Runs the shop screen: it fetches the whole store catalog once, filters it locally into three
 * tabs, shows the coin balance and redeems items. Every async request captures the session key and
 * a fresh sequence number at send time, and carries a shared AtomicBoolean. Its callback hops to
 * the UI thread and acts only if the session is unchanged, the sequence is still the latest and
 * the flag is unclaimed. When the session changes, resetIfSessionChanged bumps all three counters
 * so every in-flight reply is dropped. A redeem result that arrives while the screen is paused is
 * held in pendingBuyResult and shown in onResume.
 */
package com.bravavia.zanzan.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.CoinResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ShopInventory;
import com.bravavia.zanzan.data.StoreCatalog;
import com.bravavia.zanzan.data.StoreItem;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 赞赞商城窗口。
 */
public class ZzShopActivity extends ZzBaseActivity implements StoreProductAdapter.OnRedeemListener {
    /**
     * CATEGORY_ALL is also the category sent to fetchStoreGoods; the three keys are used as the
     * keys of scrollStates.
     */
    private static final String CATEGORY_ALL = "all";
    private static final String CATEGORY_FRAME = "frame";
    private static final String CATEGORY_PROP = "prop";

    /**
     * Full deduplicated catalog; the adapter only ever receives a filtered copy built in
     * selectCategory.
     */
    private final List<StoreItem> items = new ArrayList<StoreItem>();
    /**
     * Saved layout manager state per category, so switching back to a tab restores its scroll
     * position instead of starting at the top.
     */
    private final Map<String, Parcelable> scrollStates = new HashMap<String, Parcelable>();
    private StoreProductAdapter adapter;
    private TextView tabAll;
    private TextView tabFrame;
    private TextView tabProp;
    private TextView coinsView;
    private TextView stateView;
    private ZzPigLoadingView progressView;
    private RecyclerView productList;
    private CustomDialog dialog;
    private String category = CATEGORY_ALL;
    /**
     * Set by resetIfSessionChanged; each request copies it when sent so its reply can be matched
     * against the live session.
     */
    private String sessionKey = "";
    /**
     * Each counter is incremented when a request of its kind is sent, and that value is captured;
     * any later increment makes older callbacks fail their sequence check.
     */
    private int requestSeq;
    private int coinsRequestSeq;
    private int buyRequestSeq;
    /**
     * True only between onResume and onPause; decides whether a redeem result dialog is shown now
     * or deferred.
     */
    private boolean resumed;
    private boolean itemsLoaded;
    private boolean itemsLoading;
    private boolean coinsLoading;
    private boolean buying;
    private boolean backpackOpening;
    /**
     * Null means no deferred redeem result; otherwise it holds the success flag to show on the
     * next resume.
     */
    private Boolean pendingBuyResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_shop);

        applyStatusBarPadding(findViewById(R.id.header));
        applyBottomInsetPadding(findViewById(R.id.rv_store_products));
        tabAll = (TextView) findViewById(R.id.tab_all);
        tabFrame = (TextView) findViewById(R.id.tab_frame);
        tabProp = (TextView) findViewById(R.id.tab_prop);
        coinsView = (TextView) findViewById(R.id.tv_store_coins);
        stateView = (TextView) findViewById(R.id.store_state);
        progressView = (ZzPigLoadingView) findViewById(R.id.store_progress);
        productList = (RecyclerView) findViewById(R.id.rv_store_products);

        // Two-column grid; the spacing decoration receives the column gap and row gap as separate
        // dimensions.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        productList.setLayoutManager(layoutManager);
        productList.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.store_grid_gap),
                getResources().getDimensionPixelSize(R.dimen.store_grid_row_gap)));
        productList.setHasFixedSize(false);
        productList.setItemAnimator(null);
        adapter = new StoreProductAdapter(this);
        productList.setAdapter(adapter);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_backpack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double tap starting two backpack screens; the flag is cleared
                // in onResume when this screen returns.
                if (backpackOpening) {
                    return;
                }
                backpackOpening = true;
                Intent intent = new Intent(ZzShopActivity.this, ZzBackpackActivity.class);
                startActivity(intent);
            }
        });
        tabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(CATEGORY_ALL);
            }
        });
        tabFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(CATEGORY_FRAME);
            }
        });
        tabProp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(CATEGORY_PROP);
            }
        });
        // The state text also acts as a retry button after a load error, since it calls loadItems.
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadItems();
            }
        });
        // Tapping the balance re-requests it; refreshCoins ignores taps while a balance or redeem
        // request is running.
        coinsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCoins();
            }
        });
        // Marks the "all" tab and shows the empty state; loadItems then replaces it with the
        // progress view because items is still empty.
        selectCategory(CATEGORY_ALL);
        loadItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        backpackOpening = false;
        resumed = true;
        // Runs before the loads below so they use the current session key, and any state left from
        // a previous session is cleared.
        resetIfSessionChanged();
        // Retries the catalog if an earlier load failed or was dropped, but never while one is
        // still in flight.
        if (!itemsLoaded && !itemsLoading) {
            loadItems();
        }
        refreshCoins();
        // Cleared before showing so the deferred result appears only once.
        if (pendingBuyResult != null) {
            boolean success = pendingBuyResult.booleanValue();
            pendingBuyResult = null;
            showRedeemResult(success);
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Bumping every counter makes any callback that arrives after destruction fail its
        // sequence check.
        requestSeq++;
        coinsRequestSeq++;
        buyRequestSeq++;
        pendingBuyResult = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroy();
    }

    @Override
    public void onRedeem(final StoreItem item, final TextView view) {
        // Redeems are ignored while another redeem runs or before any catalog has been loaded.
        if (buying || !itemsLoaded || item == null || view == null) {
            return;
        }
        // The tapped item must still match an entry of the current catalog by id, cost and
        // duration, so an item whose price changed in a reload is rejected.
        if (!isCurrentSession(sessionKey) || !containsItem(item)) {
            return;
        }
        final String currentUserId = sessionUserId();
        final String buySession = sessionKey;
        if (TextUtils.isEmpty(currentUserId)) {
            showRedeemResult(false);
            return;
        }
        buying = true;
        // Invalidates any in-flight balance request, because a successful redeem reply carries the
        // new balance itself.
        coinsRequestSeq++;
        coinsLoading = false;
        view.setEnabled(false);
        coinsView.setEnabled(false);
        if (adapter != null) {
            adapter.setBusy(true);
        }
        final int buySeq = ++buyRequestSeq;
        // Shared with the callback so only the first of onSuccess or onError is handled.
        final AtomicBoolean buyDone = new AtomicBoolean(false);
        buyItem(currentUserId, item, new BuyResultCallback(buySession, buySeq, buyDone, view));
    }

    /**
     * Saves the outgoing tab's scroll state, rebuilds the filtered list, then restores state.
     * Example: scrolled in "frame", switch to "prop": frame state is saved and prop's saved state
     * is restored, or the list scrolls to 0. With the same category, as after a reload, the state
     * just taken is reapplied so the list does not jump.
     */
    private void selectCategory(String nextCategory) {
        RecyclerView.LayoutManager layoutManager = productList == null ? null : productList.getLayoutManager();
        boolean sameCategory = nextCategory.equals(category);
        Parcelable state = layoutManager == null ? null : layoutManager.onSaveInstanceState();
        if (!sameCategory && state != null) {
            scrollStates.put(category, state);
        }
        category = nextCategory;
        tabAll.setSelected(CATEGORY_ALL.equals(category));
        tabFrame.setSelected(CATEGORY_FRAME.equals(category));
        tabProp.setSelected(CATEGORY_PROP.equals(category));

        List<StoreItem> filteredItems = new ArrayList<StoreItem>();
        for (StoreItem item : getItemList()) {
            // The frame tab takes items where isFrame() is true and the prop tab takes every other
            // item, so each item appears in exactly one of those two tabs.
            boolean shouldInclude = CATEGORY_ALL.equals(category);
            if (!shouldInclude && CATEGORY_FRAME.equals(category)) {
                shouldInclude = item.isFrame();
            }
            if (!shouldInclude && CATEGORY_PROP.equals(category)) {
                shouldInclude = !item.isFrame();
            }
            if (shouldInclude) {
                filteredItems.add(item);
            }
        }
        adapter.setItems(filteredItems);
        if (layoutManager != null) {
            Parcelable nextState = sameCategory ? state : scrollStates.get(category);
            if (nextState != null) {
                layoutManager.onRestoreInstanceState(nextState);
            } else if (!sameCategory) {
                layoutManager.scrollToPosition(0);
            }
        }
        // The text is reset to the empty message each time, which replaces any earlier load-error
        // text.
        stateView.setVisibility(filteredItems.isEmpty() ? View.VISIBLE : View.GONE);
        stateView.setText(R.string.store_empty);
    }

    public final List<StoreItem> getItemList() {
        return items;
    }

    /**
     * Matches on id, cost and duration together; target is dereferenced, so callers must pass a
     * non-null item, which onRedeem checks first.
     */
    public final boolean containsItem(StoreItem target) {
        for (StoreItem item : items) {
            if (Objects.equals(item.itemId, target.itemId)
                    && item.cost == target.cost
                    && item.durationDays == target.durationDays) {
                return true;
            }
        }
        return false;
    }

    public String sessionUserId() {
        return SessionManager.getBabyId();
    }

    /**
     * Joins session id and baby id with a colon, so a change in either one counts as a new
     * session.
     */
    public String getSessionKey() {
        return SessionManager.getSessionId() + ":" + SessionManager.getBabyId();
    }

    /**
     * Always requests every category; the tabs filter the result locally in selectCategory.
     */
    public void fetchAllItems(HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().fetchStoreGoods(CATEGORY_ALL, listener);
    }

    public void buyItem(String currentUserId, StoreItem item, ShopInventory.ResultCallback<CoinResponse> callback) {
        ShopInventory.redeemProduct(currentUserId, item, callback);
    }

    public void fetchCoinBalance(String currentUserId, ShopInventory.ResultCallback<CoinResponse> callback) {
        ShopInventory.fetchStoreBalance(currentUserId, callback);
    }

    /**
     * Returns without effect once the activity is finishing or destroyed. It dismisses any open
     * dialog first, so at most one dialog is tracked; the result dialog is not cancelable, so only
     * its confirm button closes it.
     */
    public void showRedeemResult(final boolean success) {
        if (!isAlive()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        View resultView = LayoutInflater.from(this).inflate(R.layout.zz_dialog_store_redeem_result, null, false);
        TextView messageView = (TextView) resultView.findViewById(R.id.store_result_message);
        messageView.setText(success ? R.string.store_result_success_message
                : R.string.store_result_failure_message);
        final CustomDialog currentDialog = new CustomDialog.Builder(this)
                .setCustomView(resultView)
                .setCancelable(false)
                .create();
        dialog = currentDialog;
        resultView.findViewById(R.id.store_result_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the field only if it still points to this dialog, so dismissing an old
                // dialog does not forget a newer one.
                if (dialog == currentDialog) {
                    dialog = null;
                }
            }
        });
        currentDialog.show();
        // The window is adjusted after show(); the dim amount comes from a fraction resource with
        // base 1.
        if (currentDialog.getWindow() != null) {
            currentDialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            currentDialog.getWindow().setDimAmount(getResources()
                    .getFraction(R.fraction.store_result_dialog_dim_amount, 1, 1));
        }
        if (currentDialog.getWindow() != null) {
            currentDialog.getWindow().setLayout(
                    getResources().getDimensionPixelSize(R.dimen.store_result_dialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /** 页面仍存活，且请求发出时的会话仍是当前会话。 */
    private boolean isCurrentSession(String requestSession) {
        // Compares against both the stored key and the live key, so a reply is dropped as soon as
        // the session changes, even before resetIfSessionChanged has run.
        return isAlive() && requestSession.equals(sessionKey) && requestSession.equals(getSessionKey());
    }

    /** 会话变化时作废所有进行中的请求并复位页面状态。 */
    private void resetIfSessionChanged() {
        String nextSessionKey = getSessionKey();
        if (nextSessionKey.equals(sessionKey)) {
            return;
        }
        // Clearing the loading and buying flags lets new requests start right away; the bumped
        // counters make the old replies ignore themselves.
        sessionKey = nextSessionKey;
        requestSeq++;
        coinsRequestSeq++;
        buyRequestSeq++;
        itemsLoading = false;
        coinsLoading = false;
        buying = false;
        pendingBuyResult = null;
        if (adapter != null) {
            adapter.setBusy(false);
        }
        if (coinsView != null) {
            coinsView.setText(R.string.store_coins_loading_value);
        }
        if (dialog != null) {
            // The dismiss listener set in showRedeemResult clears the dialog field.
            dialog.dismiss();
        }
    }

    /**
     * Ignored while a load or a redeem is in flight; the spinner appears only when there is
     * nothing to show, otherwise the old list stays visible during the refresh.
     */
    public void loadItems() {
        resetIfSessionChanged();
        if (itemsLoading || buying) {
            return;
        }
        itemsLoading = true;
        final String fetchSession = sessionKey;
        final int fetchSeq = ++requestSeq;
        if (items.isEmpty()) {
            progressView.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.GONE);
        }
        final AtomicBoolean done = new AtomicBoolean(false);
        fetchAllItems(new ItemsFetchListener(fetchSession, fetchSeq, done));
    }

    /**
     * Without a baby id it shows the missing-baby text and sends nothing; otherwise the balance
     * view stays disabled until a callback re-enables it.
     */
    public void refreshCoins() {
        resetIfSessionChanged();
        if (coinsLoading || buying) {
            return;
        }
        final String currentUserId = sessionUserId();
        final String balanceSession = sessionKey;
        if (TextUtils.isEmpty(currentUserId)) {
            coinsView.setText(R.string.store_missing_baby);
            return;
        }
        coinsLoading = true;
        coinsView.setEnabled(false);
        final int balanceSeq = ++coinsRequestSeq;
        final AtomicBoolean balanceDone = new AtomicBoolean(false);
        fetchCoinBalance(currentUserId, new CoinBalanceCallback(balanceSession, balanceSeq, balanceDone));
    }

    /**
     * With an empty list the state text becomes a tappable retry prompt; with items already shown,
     * a toast appears and the old list is kept.
     */
    public void showItemsLoadError() {
        progressView.setVisibility(View.GONE);
        if (items.isEmpty()) {
            stateView.setText("物品暂时没加载出来，点这里重试");
            stateView.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, "物品更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    private class ItemsFetchListener implements HttpModuleHandleListener {
        private final String sessionKey;
        private final int requestSeq;
        private final AtomicBoolean done;

        ItemsFetchListener(String sessionKey, int requestSeq, AtomicBoolean done) {
            this.sessionKey = sessionKey;
            this.requestSeq = requestSeq;
            this.done = done;
        }

        @Override
        public void onComplete(Object tag, Object data) {
            // Replies may arrive off the main thread, so every check and UI change runs inside
            // runOnUiThread; compareAndSet comes last so a stale reply never claims the flag.
            runOnUiThread(() -> {
                if (!isCurrentSession(sessionKey) || requestSeq != ZzShopActivity.this.requestSeq
                        || !done.compareAndSet(false, true)) {
                    return;
                }
                itemsLoading = false;
                Object dataObj = data instanceof Map ? ((Map<?, ?>) data).get("datas") : null;
                Object code = data instanceof Map ? ((Map<?, ?>) data).get("code") : null;
                // Success is a numeric code equal to 200 (200 or 200.0 both pass) or any value
                // whose string form is "200".
                boolean success = code instanceof Number
                        ? ((Number) code).doubleValue() == 200.0
                        : "200".equals(String.valueOf(code));
                // On failure the previous items are kept and itemsLoaded is left unchanged.
                if (!(dataObj instanceof List<?>) || !success) {
                    showItemsLoadError();
                    return;
                }
                itemsLoaded = true;
                getItemList().clear();
                // HashSet.add returns false for a repeat, so the first entry with a given id wins.
                // Example: A(5), A(3), B(-1) keeps only A(5); B is dropped for its negative cost.
                Set<String> seenItemIds = new HashSet<>();
                // 丢弃空 id、负价格和重复 id 的条目。
                for (StoreItem item : StoreCatalog.parseItems((List<?>) dataObj)) {
                    if (!TextUtils.isEmpty(item.itemId)
                            && item.cost >= 0
                            && seenItemIds.add(item.itemId)) {
                        getItemList().add(item);
                    }
                }
                progressView.setVisibility(View.GONE);
                // 按当前分类重新过滤可见列表。
                selectCategory(category);
            });
        }

        @Override
        public void onFail(Object tag, String msg) {
            runOnUiThread(() -> {
                // The same session, sequence and once-only checks as onComplete; a stale failure
                // leaves itemsLoading as the newer request set it.
                if (isCurrentSession(sessionKey) && requestSeq == ZzShopActivity.this.requestSeq
                        && done.compareAndSet(false, true)) {
                    itemsLoading = false;
                    showItemsLoadError();
                }
            });
        }
    }

    private class CoinBalanceCallback implements ShopInventory.ResultCallback<CoinResponse> {
        private final String sessionKey;
        private final int requestSeq;
        private final AtomicBoolean done;

        CoinBalanceCallback(String sessionKey, int requestSeq, AtomicBoolean done) {
            this.sessionKey = sessionKey;
            this.requestSeq = requestSeq;
            this.done = done;
        }

        @Override
        public void onSuccess(CoinResponse response) {
            runOnUiThread(() -> {
                // A redeem start bumps coinsRequestSeq, so a balance reply that arrives during a
                // redeem is dropped here.
                if (!isCurrentSession(sessionKey) || requestSeq != coinsRequestSeq
                        || !done.compareAndSet(false, true)) {
                    return;
                }
                coinsLoading = false;
                coinsView.setEnabled(true);
                // Only codes 0 and 200 count as success; any other code shows the failure text
                // even when the response is non-null.
                coinsView.setText(response != null && (response.code == 0 || response.code == 200)
                        ? getString(R.string.store_coin_value, response.coins)
                        : getString(R.string.store_balance_failed));
            });
        }

        @Override
        public void onError(String error) {
            runOnUiThread(() -> {
                if (!isCurrentSession(sessionKey) || requestSeq != coinsRequestSeq
                        || !done.compareAndSet(false, true)) {
                    return;
                }
                coinsLoading = false;
                coinsView.setEnabled(true);
                coinsView.setText(R.string.store_balance_failed);
            });
        }
    }

    private class BuyResultCallback implements ShopInventory.ResultCallback<CoinResponse> {
        private final String sessionKey;
        private final int requestSeq;
        private final AtomicBoolean done;
        private final TextView view;

        BuyResultCallback(String sessionKey, int requestSeq, AtomicBoolean done, TextView view) {
            this.sessionKey = sessionKey;
            this.requestSeq = requestSeq;
            this.done = done;
            this.view = view;
        }

        /**
         * Both outcomes go through this method; it re-enables the tapped button, the balance view
         * and the adapter, which onRedeem disabled.
         */
        private void handleBuyResult(boolean requestSuccess, CoinResponse response) {
            runOnUiThread(() -> {
                if (!isCurrentSession(sessionKey) || requestSeq != ZzShopActivity.this.buyRequestSeq
                        || !done.compareAndSet(false, true)) {
                    return;
                }
                buying = false;
                view.setEnabled(true);
                coinsView.setEnabled(true);
                if (adapter != null) {
                    adapter.setBusy(false);
                }
                // A failed redeem leaves the old balance text in place; only a successful reply
                // updates it.
                boolean success = requestSuccess && response != null
                        && (response.code == 0 || response.code == 200);
                if (success) {
                    coinsView.setText(getString(R.string.store_coin_value, response.coins));
                }
                // 页面不在前台时，结果留到 onResume 再显示。
                if (resumed) {
                    showRedeemResult(success);
                } else {
                    pendingBuyResult = Boolean.valueOf(success);
                }
            });
        }

        @Override
        public void onSuccess(CoinResponse response) {
            // A delivered response may still be a failure if its code is not 0 or 200.
            handleBuyResult(true, response);
        }

        @Override
        public void onError(String error) {
            // The error text is not used; any error counts as a failed redeem.
            handleBuyResult(false, null);
        }
    }
}
