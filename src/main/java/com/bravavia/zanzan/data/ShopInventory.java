/*
 * Runs store actions for one baby id. Balance, inventory fetch, redeem and use go through
 * ZanzanApiClient. Purchase and equip work on a local inventory that is kept as Gson JSON in
 * preferences under a per-baby key. Every result reaches a ResultCallback through notifySuccess or
 * notifyError, which skip a null callback, and errors are short code strings. The local methods
 * load the list, change it and save it back, and purchaseItem and equipItem are synchronized on
 * the class so that those steps do not interleave with each other. An item's duration comes from
 * the item itself, then the catalog, then 30 days.
 */
package com.bravavia.zanzan.data;

import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ShopInventory {

    public interface ResultCallback<T> {
        void onSuccess(T value);

        void onError(String message);
    }

    /**
     * The local inventory JSON is saved under this prefix plus the baby id, so each baby keeps a
     * separate list.
     */
    public static final String storeInventoryKeyPrefix = "gdn_local_store_inventory_";

    /**
     * Per-baby counter for local item ids, read and advanced only through nextId.
     */
    public static final String storeNextIdKeyPrefix = "gdn_local_store_next_id_";
    public static final String errInsufficientCoins = "insufficient_coins";

    public static final String errItemNotFound = "inventory_item_not_found";

    public static final String errItemExpired = "inventory_item_expired";

    /**
     * One Gson instance shared by saveInventory and loadInventory, so both use the same field
     * mapping.
     */
    public static final Gson gson = new Gson();

    /**
     * Lets fetchInventoryWith take any source of inventory replies; fetchInventory passes the API
     * client's fetchStoreInventory.
     */
    public interface InventoryFetcher {
        void fetch(String babyId, HttpModuleHandleListener listener);
    }

    /**
     * Fails at once with missing_baby_id on an empty id. Otherwise it passes the fixed argument 1
     * with the request and accepts only a CoinResponse payload; any other payload fails as
     * store_balance_invalid.
     */
    public static void fetchStoreBalance(String current_baby_id, final ResultCallback<CoinResponse> listener) {
        if (isEmpty(current_baby_id)) {
            notifyError(listener, "missing_baby_id");
            return;
        }
        ZanzanApiClient.getInstance().fetchStoreBalance(current_baby_id, 1, new HttpModuleHandleListener() {
            public void onComplete(Object o, Object data) {
                if (data instanceof CoinResponse) {
                    succeed(listener, (CoinResponse) data);
                    return;
                }
                fail(listener, "store_balance_invalid");
            }

            public void onFail(Object httpModule, String error) {
                fail(listener, error == null ? "store_balance_failed" : error);
            }
        });
    }

    public static void fetchInventory(String current_baby_id, ResultCallback<FrameInventoryResponse> callback) {
        fetchInventoryWith(current_baby_id, callback, (babyId, listener) -> ZanzanApiClient.getInstance().fetchStoreInventory(babyId, listener));
    }


    /**
     * Success needs code 200 and a non-null item list. A 200 reply with null items still fails,
     * using the reply's msg or inventory_failed, and a payload that is not a
     * FrameInventoryResponse fails as inventory_invalid.
     */
    public static void fetchInventoryWith(String current_baby_id, final ResultCallback<FrameInventoryResponse> callback, final InventoryFetcher fetcher) {
        if (isEmpty(current_baby_id)) {
            notifyError(callback, "missing_baby_id");
            return;
        }
        // Only the first terminal callback is delivered.
        final AtomicBoolean completed = new AtomicBoolean();
        fetcher.fetch(current_baby_id, new HttpModuleHandleListener() {
            public void onComplete(Object o, Object data) {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                if (!(data instanceof FrameInventoryResponse)) {
                    fail(callback, "inventory_invalid");
                    return;
                }
                FrameInventoryResponse response = (FrameInventoryResponse) data;
                if (response.getCode() == 200 && response.getItems() != null) {
                    succeed(callback, response);
                    return;
                }
                // isBlank treats only null or zero-length text as blank, so a msg made of spaces
                // is passed on as the error.
                fail(callback, isBlank(response.msg) ? "inventory_failed" : response.msg);
            }

            public void onFail(Object httpModule, String error) {
                if (completed.compareAndSet(false, true)) {
                    fail(callback, isBlank(error) ? "inventory_failed" : error);
                }
            }
        });
    }

    /**
     * Fails with invalid_product on an empty baby id or a null product; the current user id from
     * SessionManager goes along with the request.
     */
    public static void redeemProduct(String current_baby_id, StoreItem product, final ResultCallback<CoinResponse> callback) {
        if (isEmpty(current_baby_id) || product == null) {
            notifyError(callback, "invalid_product");
            return;
        }
        ZanzanApiClient.getInstance().redeemStoreItem(current_baby_id, product, SessionManager.getUserId(), new HttpModuleHandleListener() {
            @SuppressWarnings("unchecked")
            public void onComplete(Object o, Object data) {
                // Success needs a map whose ok is a number equal to 1. Then code is set to 0, and
                // coins and stars are copied only when they are numbers, otherwise they keep their
                // defaults. Any other reply, including a payload that is not a map, fails with the
                // map's msg or, lacking one, insufficient_coins.
                Map<String, Object> map = (data instanceof Map) ? (Map<String, Object>) data : null;
                int ok = 0;
                if (map != null && map.get("ok") instanceof Number) ok = ((Number) map.get("ok")).intValue();
                if (ok == 1) {
                    CoinResponse response = new CoinResponse();
                    response.code = 0;
                    if (map.get("coins") instanceof Number) response.coins = ((Number) map.get("coins")).intValue();
                    if (map.get("stars") instanceof Number) response.stars = ((Number) map.get("stars")).intValue();
                    succeed(callback, response);
                } else {
                    String err = (map != null && map.get("msg") != null) ? String.valueOf(map.get("msg")) : errInsufficientCoins;
                    fail(callback, err);
                }
            }

            public void onFail(Object httpModule, String error) {
                fail(callback, (error != null) ? error : "redeem_error");
            }
        });
    }

    /**
     * Buys an item locally. budget is the caller's coin count and is only compared with the cost;
     * the reply's coins is budget minus cost, so budget 100 and cost 30 gives 70, and no balance
     * is stored here. Any exception, such as one from a null product, is reported as
     * local_store_error.
     */
    public static synchronized void purchaseItem(String current_baby_id, StoreItem product, int budget, ResultCallback<CoinResponse> callback) {

        try {
            if (budget < product.cost) {
                notifyError(callback, errInsufficientCoins);
                return;
            }
            List<AvatarFrame> items = loadInventory(current_baby_id);
            AvatarFrame item = new AvatarFrame();
            item.id = nextId(current_baby_id);
            item.inventoryId = item.id;
            item.itemId = product.itemId;
            item.itemType = product.itemType;
            item.itemName = product.itemName;
            item.previewUrl = product.previewUrl;
            item.overlayUrl = product.overlayUrl;
            item.assetVersion = product.assetVersion;
            // Durations are at least one day: a durationDays of 0 or less gives 86400 seconds, and
            // 7 gives 604800.
            item.durationSeconds = Math.max(1L, product.durationDays) * 86400L;
            item.avatarLeft = product.avatarLeft;
            item.avatarTop = product.avatarTop;
            item.avatarRight = product.avatarRight;
            item.avatarBottom = product.avatarBottom;
            item.overlayOnTop = product.overlayOnTop;
            // New items go to the front of the list, so they come first in the inventory and are
            // checked first by buildInventory.
            items.add(0, item);
            saveInventory(current_baby_id, items);
            CoinResponse response = new CoinResponse();
            response.code = 0;
            response.coins = budget - product.cost;
            succeed(callback, response);
        } catch (Exception e) {
            notifyError(callback, "local_store_error");
        }
    }

    /**
     * Locates the target by getInventoryKey, taking the first match and skipping null entries,
     * then checks expiry, clears other frames, starts the clock on first use and saves.
     */
    public static synchronized void equipItem(String current_baby_id, long inventory_id, ResultCallback<FrameInventoryResponse> callback) {
        if (isEmpty(current_baby_id)) {
            notifyError(callback, "missing_baby_id");
            return;
        }

        try {
            long now = System.currentTimeMillis();
            List<AvatarFrame> items = loadInventory(current_baby_id);
            AvatarFrame target = null;
            for (AvatarFrame item : items) {
                if (item == null || item.getInventoryKey() != inventory_id) continue;
                target = item;
                break;
            }
            if (target == null) {
                notifyError(callback, errItemNotFound);
                return;
            }
            // An expired target is unequipped and saved before the error is sent, so the stored
            // list matches what the caller is told.
            if (target.isExpiredAt(now)) {
                target.equipped = false;
                saveInventory(current_baby_id, items);
                notifyError(callback, errItemExpired);
                return;
            }
            // Equipping a frame first clears the equipped flag on every frame, so the target ends
            // up the only equipped frame; items that are not frames are left alone.
            if (target.isFrame()) {
                for (AvatarFrame item : items) {
                    if (item == null || !item.isFrame()) continue;
                    item.equipped = false;
                }
            }
            // The timer starts only on first equip and later equips keep it. For example, a 30-day
            // item first equipped at time T expires at T plus 2,592,000,000 ms.
            if (target.startedAt <= 0) {
                target.startedAt = now;
                target.expiresAt = now + (getItemDurationSeconds(target) * 1000L);
            }
            target.status = 1;
            target.equipped = true;
            saveInventory(current_baby_id, items);
            succeed(callback, buildInventory(items, now));
        } catch (Exception e) {
            notifyError(callback, "local_store_error");
        }
    }

    /**
     * Unlike equipItem this goes to the server, and both code 200 and code 0 count as success; any
     * other payload type fails as use_failed.
     */
    public static synchronized void useItem(String current_baby_id, long inventory_id, final ResultCallback<FrameInventoryResponse> listener) {
        if (isEmpty(current_baby_id)) {
            notifyError(listener, "missing_baby_id");
            return;
        }
        ZanzanApiClient.getInstance().useStoreItem(current_baby_id, inventory_id, new HttpModuleHandleListener() {
            public void onComplete(Object o, Object data) {
                if (data instanceof FrameInventoryResponse) {
                    FrameInventoryResponse response = (FrameInventoryResponse) data;
                    if (response.code != 200 && response.code != 0) {
                        fail(listener, (response.msg != null) ? response.msg : "use_failed");
                        return;
                    }
                    succeed(listener, response);
                    return;
                }
                fail(listener, "use_failed");
            }

            public void onFail(Object httpModule, String error) {
                fail(listener, (error != null) ? error : "use_error");
            }
        });
    }

    /**
     * Unequips each equipped item that has expired by now and sets its status to 2, saving only if
     * something changed. It then returns the whole list with the active frame worked out again.
     * Unlike purchaseItem and equipItem it is not synchronized.
     */
    public static FrameInventoryResponse refreshInventory(String current_baby_id) {
        long now = System.currentTimeMillis();
        List<AvatarFrame> items = loadInventory(current_baby_id);
        boolean changed = false;
        for (AvatarFrame item : items) {
            if (item == null || !item.isExpiredAt(now) || !item.equipped) continue;
            item.equipped = false;
            item.status = 2;
            changed = true;
        }
        if (changed) saveInventory(current_baby_id, items);
        return buildInventory(items, now);
    }

    /**
     * A positive stored durationSeconds wins. Otherwise the catalog entry found by itemId and
     * itemName gives the days, and a missing entry gives 30 days, or 2,592,000 seconds.
     */
    public static long getItemDurationSeconds(AvatarFrame item) {
        if (item.durationSeconds > 0) return item.durationSeconds;
        StoreItem defaultProduct = StoreCatalog.findItem(item.itemId, item.itemName);
        return Math.max(1L, defaultProduct == null ? 30 : defaultProduct.durationDays) * 86400L;
    }

    /**
     * Same test as isEmpty: text made only of whitespace is not blank.
     */
    public static boolean isBlank(String text) {
        return isEmpty(text);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void succeed(ResultCallback listener, Object response) {
        notifySuccess(listener, response);
    }

    public static void fail(ResultCallback listener, String error) {
        notifyError(listener, error);
    }

    /**
     * activeFrame is the first equipped, unexpired frame in list order, or null when none
     * qualifies; code 0 marks a reply built from local data.
     */
    public static FrameInventoryResponse buildInventory(List<AvatarFrame> items, long now) {
        FrameInventoryResponse response = new FrameInventoryResponse();
        response.code = 0;
        response.serverTime = now;
        response.items = items;

        for (AvatarFrame item : items) {
            if (item == null || !item.isFrame() || !item.equipped || item.isExpiredAt(now)) continue;
            response.activeFrame = item;
            break;
        }
        return response;
    }

    /**
     * Returns the stored value, starting at 1, and saves the one after it, so ids run 1, 2, 3 for
     * each baby. When the stored value is Long.MAX_VALUE the saved next id goes back to 1.
     */
    public static long nextId(String current_baby_id) {
        String key = storeNextIdKeyPrefix + current_baby_id;
        long id = SuperDataMan.getPref(key, Long.valueOf(1L));
        long next = id == Long.MAX_VALUE ? 1L : id + 1L;
        SuperDataMan.savePref(key, Long.valueOf(next));
        return id;
    }

    /**
     * The list is wrapped in a FrameInventoryResponse so that loadInventory can parse the same
     * shape back; only items is set.
     */
    public static void saveInventory(String current_baby_id, List<AvatarFrame> items) {

        FrameInventoryResponse response = new FrameInventoryResponse();
        response.items = items;
        SuperDataMan.savePref(storeInventoryKeyPrefix + current_baby_id, gson.toJson(response));
    }

    /**
     * Missing, unparsable or item-less stored data all give a new empty list. A found list is
     * copied into a new ArrayList, so callers can add to it and save it back.
     */
    public static List<AvatarFrame> loadInventory(String current_baby_id) {
        String value = SuperDataMan.getPref(storeInventoryKeyPrefix + current_baby_id, "");
        if (isEmpty(value)) return new ArrayList<>();
        try {
            FrameInventoryResponse response = gson.fromJson(value, FrameInventoryResponse.class);
            List<AvatarFrame> items = response == null ? null : response.getItems();
            return items == null ? new ArrayList<>() : new ArrayList<>(items);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * A null callback is skipped, so callers may pass null when they need no result.
     */
    public static <T> void notifyError(final ResultCallback<T> listener, final String error) {
        if (listener == null) return;
        listener.onError(error);
    }

    public static <T> void notifySuccess(final ResultCallback<T> listener, final T response) {
        if (listener == null) return;
        listener.onSuccess(response);
    }
}
