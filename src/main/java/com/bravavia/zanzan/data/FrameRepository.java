/*
 * Loads the owned avatar-frame state from the shop inventory and keeps the active frame in a
 * per-baby cache held by SessionManager. fetchFrames and refreshFrames fetch the full inventory
 * and hand it to storeFrames, while fetchActiveFrame shows the cached frame first and then
 * replaces or clears it from the server reply. Each request captures the session id at call time
 * and ignores a successful reply if the session has changed by then.
 */
package com.bravavia.zanzan.data;

/**
 * 已拥有头像框的加载缓存层——从服务端拉取拥有态，并把生效框写入本地缓存（供下次启动即时复用）.
 */
public final class FrameRepository {

    /**
     * fetchActiveFrame can call onActive twice: first with the cached frame, then with the
     * confirmed one.
     */
    public interface FrameCallback {
        /** @param active 生效装饰；null 表示当前没有装备框. */
        void onActive(AvatarOverlay active);
    }

    /** 拉取完整拥有库存的结果回调——账号切换后的结果丢弃. */
    public interface FramesCallback {
        void onLoaded(FrameInventoryResponse response);
        /** 拉取失败。 */
        void onError(String message);
    }

    /**
     * 读取上次确认的生效头像框缓存.
     */
    public static AvatarOverlay loadCachedFrames(String babyId) {
        return SessionManager.loadAvatarFrame(babyId);
    }

    /** 拉取完整拥有库存；返回了库存或生效框时写缓存. */
    public static void fetchFrames(String babyId, long minTime, FramesCallback callback) {
        // Captured now so that a reply arriving after a sign-out or account switch is ignored.
        final String session = SessionManager.getSessionId();
        // Goes through ShopInventory.useItem with minTime, while the other two methods use
        // fetchInventory.
        ShopInventory.useItem(babyId, minTime, new ShopInventory.ResultCallback<FrameInventoryResponse>() {
            @Override
            public void onSuccess(FrameInventoryResponse response) {
                // 账号切换后或无数据时丢弃结果.
                if (!session.equals(SessionManager.getSessionId()) || response == null) return;
                // A reply with no list and no equipped field leaves the cache as it is, whereas
                // refreshFrames would clear it.
                if (response.getItems() != null || response.activeFrame != null || response.equippedFrame != null) {
                    storeFrames(babyId, response);
                }
                if (callback != null) callback.onLoaded(response);
            }
            @Override
            public void onError(String message) {
                if (callback != null) callback.onError(message);
            }
        });
    }

    /** 主动刷新完整拥有库存——成功时写缓存并回调；失败时回传错误. */
    public static void refreshFrames(String babyId, FramesCallback callback) {
        // A missing id fails at once with the message missing_baby_id, and no request is sent.
        if (isBlank(babyId)) {
            if (callback != null) callback.onError("missing_baby_id");
            return;
        }
        final String session = SessionManager.getSessionId();
        ShopInventory.fetchInventory(babyId, new ShopInventory.ResultCallback<FrameInventoryResponse>() {
            @Override
            public void onSuccess(FrameInventoryResponse response) {
                if (!session.equals(SessionManager.getSessionId()) || response == null) return;
                // Always stores, so a reply without a live equipped frame clears the cache.
                storeFrames(babyId, response);
                if (callback != null) callback.onLoaded(response);
            }

            @Override
            public void onError(String message) {
                if (callback != null) callback.onError(message);
            }
        });
    }

    /** 优先用本地确认态立即反绘，再以一次远端库存请求确认其有效性. */
    public static void fetchActiveFrame(String babyId, FrameCallback callback) {
        // The cached frame, possibly null, is delivered before any other step, even when babyId is
        // blank.
        if (callback != null) callback.onActive(loadCachedFrames(babyId));
        if (isBlank(babyId)) return;
        final String session = SessionManager.getSessionId();
        ShopInventory.fetchInventory(babyId, new ShopInventory.ResultCallback<FrameInventoryResponse>() {
            @Override
            public void onSuccess(FrameInventoryResponse response) {
                // 账号切换后或无数据时丢弃结果.
                if (!session.equals(SessionManager.getSessionId()) || response == null) return;
                AvatarOverlay active = StoreCatalog.toAvatarFrame(response.getEquippedFrame());
                // Expiry is judged at the server's time converted to milliseconds, falling back to
                // the device clock when serverTime is missing.
                if (active != null && !active.isExpired(toMillis(response.serverTime))) {
                    SessionManager.saveAvatarFrame(babyId, active, response.serverTime);
                } else {
                    // With no equipped frame, or an expired one, the cache is cleared and null is
                    // reported, so the avatar loses its frame.
                    SessionManager.clearAvatarFrame(babyId);
                    active = null;
                }
                if (callback != null) callback.onActive(active);
            }

            @Override
            public void onError(String message) {
                // 失败时保留已显示的缓存.
            }
        });
    }

    /** 保存未过期的生效框，否则清缓存. */
    public static void storeFrames(String babyId, FrameInventoryResponse data) {
        // Same expiry rule as fetchActiveFrame, without a callback.
        AvatarOverlay active = StoreCatalog.toAvatarFrame(data.getEquippedFrame());
        if (active == null || active.isExpired(toMillis(data.serverTime))) {
            SessionManager.clearAvatarFrame(babyId);
        } else {
            SessionManager.saveAvatarFrame(babyId, active, data.serverTime);
        }
    }

    /**
     * Only null and the empty string count as blank; a string of spaces does not.
     */
    public static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }

    /** 服务端时间小于 1e11 视为秒，否则为 ms；缺失回退客户端时钟。 */
    public static long toMillis(long serverTimeLike) {
        // Zero or a negative value counts as missing and gives the current time; 5,000 gives
        // 5,000,000, and values of 100,000,000,000 or more pass through unchanged.
        if (serverTimeLike <= 0) return System.currentTimeMillis();
        return serverTimeLike < 100_000_000_000L ? serverTimeLike * 1000L : serverTimeLike;
    }
}
