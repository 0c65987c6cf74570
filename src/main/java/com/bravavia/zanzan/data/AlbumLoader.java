/*
 * Builds a CategoryStats tally of recently played audio and drama titles. start gathers candidates
 * from local play records and, when a user is signed in with a display name, from the cloud
 * history. addCandidate merges them into itemsByKey, and startQueue sorts and trims them into
 * queue. Two loadCurrent chains then walk that queue, and each result goes through recordResult
 * until pending reaches zero and finish reports once. Network results are posted to the
 * main-thread handler, and each step that resumes after a wait first checks isActive, so cancel, a
 * finished run or a change of user stops further work; details are shared across loaders through
 * the static CACHE.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按「收听时间」递减加载作品信息：① 本地播放记录 ② 云端收听历史（已登录时）。合并去重（按最新的那条），
 * 按 updateTime 从新到旧加载对应 audio / drama 详情，取真实标题、cat 栏目、题材（drama 的 theme）、
 * 语言（drama 用 isEnglish 覆盖 lang，audio 用专辑 lang），最多 100 条；同时进行 2 条请求，总超时 25s 收尾。
 */
public final class AlbumLoader {

    /** 缓存有效期 15 分钟。 */
    private static final long CACHE_TTL = 15 * 60 * 1000L;
    /** LRU 上限，防无限增长。 */
    private static final int CACHE_MAX = 300;

    /** 一条作品的真实信息（入缓存的值）。 */
    public static final class ItemDetail {
        /**
         * theme is always the empty string for audio items, since the album reply has none; lang
         * is "en" for a drama whose isEnglish is 1.
         */
        public final String title, cat, theme, lang;
        /**
         * Stamped at construction; loadCurrent reuses an entry only while its age is under
         * CACHE_TTL, so an entry 16 minutes old is fetched again and replaced.
         */
        public final long cachedAt = System.currentTimeMillis();

        public ItemDetail(String title, String cat, String theme, String lang) {
            this.title = title; this.cat = cat; this.theme = theme; this.lang = lang;
        }
    }

    /** 共享 LRU 缓存（key = accountState.userKey:contentType:contentId）。
     * 同进程内多次加载同一作品时复用，免额外详情请求。
     */
    public static final LruCache<String, ItemDetail> CACHE =
            new LruCache<>(CACHE_MAX);

    /**
     * Called at most once per run; timedOut is set when the 25-second limit fired or the cloud
     * history failed or was not a list, and truncated is set when any source reached MAX_ITEMS.
     */
    public interface LoadCallback {
        void onFinished(CategoryStats result, boolean timedOut, boolean truncated);
    }

    /** 最多加载多少条作品——超过按收听时间从新到旧取 100 条，并标记 truncated。 */
    public static final int MAX_ITEMS = 100;

    /**
     * Lower bound in milliseconds; addCandidate drops any play older than this after converting
     * second-based times.
     */
    public final long minTime;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ZanzanApiClient audioManager = ZanzanApiClient.createLongTimeoutInstance();
    /**
     * Captured at construction; isActive compares its userKey with the current session, and cache
     * keys carry it so different users never share details.
     */
    public final ProfileStore.Session accountState = ProfileStore.currentSession();
    /** key=contentType+":"+contentId，多源（云端/本地）按同一作品稳定去重；value=该作品最新的一条记录 */
    public final Map<String, QueueItem> itemsByKey = new LinkedHashMap<>();
    public final CategoryStats quota = new CategoryStats();
    /**
     * Null until startQueue runs, which is how the timeout tells the collecting phase from the
     * loading phase.
     */
    public List<QueueItem> queue;
    /**
     * Next queue position, shared by both chains so no item is taken twice.
     */
    public int index;
    /**
     * Items not yet recorded; startQueue sets it to the queue size and recordResult counts it
     * down.
     */
    public int pending;
    public boolean finished;
    public boolean cancelled;
    public boolean truncated;
    public boolean timedOut;
    public LoadCallback callback;

    public AlbumLoader(long minTime) {
        this.minTime = minTime;
    }

    /**
     * Any Number becomes a long; everything else, including null or a numeric string, becomes 0.
     */
    public static long getLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * Maps null to the empty string and anything else to its String.valueOf form, so a non-string
     * id still yields a key.
     */
    public static String getString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** 记录一条作品的结果；全部走完后收尾。 */
    public final void recordResult(QueueItem item, ItemDetail detail) {
        // A failed or unusable fetch still reaches addEntry, with empty strings for title, cat,
        // theme and lang.
        quota.addEntry(item.contentType + ":" + item.contentId,
                detail == null ? "" : detail.title,
                detail == null ? "" : detail.cat,
                detail == null ? "" : detail.theme,
                detail == null ? "" : detail.lang);
        // Because the count is decremented first, whichever chain records the last item is the one
        // that finishes.
        if (--pending == 0) finish();
    }

    /** 终态 / 账号切换（用户切换/登出）后都不该再继续. */
    public final boolean isActive() {
        // Reading the session again here makes any callback that lands after a sign-out or account
        // switch a no-op.
        return !cancelled && !finished
                && accountState.userKey.equals(ProfileStore.currentSession().userKey);
    }

    /** 外部主动取消——取消后不应再 finish。 */
    public void cancel() {
        // Requests already in flight still answer, but their posted tasks see isActive false and
        // return.
        cancelled = true;
        callback = null;
        handler.removeCallbacksAndMessages(null); // 也停掉 25s 总超时
    }

    public final void finish() {
        // Prevents a second report, for example when the timeout fires and the last pending item
        // then completes.
        if (!isActive()) return;
        finished = true;
        // Drops the pending timeout and any posted loadCurrent steps.
        handler.removeCallbacksAndMessages(null);
        LoadCallback cb = callback;
        // Cleared before the call, so the result is delivered at most once even if the callback
        // re-enters this loader.
        callback = null;
        if (cb != null) cb.onFinished(quota, timedOut, truncated);
    }

    /**
     * Call once per loader: it schedules the timeout, then chains local records, the optional
     * cloud history and startQueue.
     */
    public void start(Context context, LoadCallback callback) {
        this.callback = callback;
        // 总超时：到点无论结果如何都收尾.
        // isActive() 防止登出切号或主动 cancel 后的陈旧回调.
        handler.postDelayed(() -> {
                    if (!isActive()) return;
                    timedOut = true;
                    // Items that never got a result count as skipped: all candidates if the queue
                    // was not built yet, otherwise those still pending; for example, 30 queued
                    // with 12 recorded adds 18.
                    quota.skippedCount += queue == null ? itemsByKey.size() : pending;
                    finish();
                },
                25_000);
        ProfileStore.getInstance(context).listRecordsAsync(accountState, MAX_ITEMS, localRecords -> {
            if (!isActive()) return;
            // Getting the full MAX_ITEMS local records back is taken to mean older ones were cut
            // off.
            truncated = localRecords.size() >= MAX_ITEMS;
            for (PlayHistoryDatabase.HistoryItem item : localRecords) {
                // Only records that CategoryStats.anyPositive accepts, judged by position,
                // finished flag and chapter index, become candidates.
                if (CategoryStats.anyPositive(item.positionSec, item.finished != 0, item.chapterIndex)) {
                    addCandidate(item.contentType, item.contentId, item.title, item.updateTime);
                }
            }
            com.bravavia.zanzan.data.ProfileStore.Session account = accountState;
            // With no signed-in user who has a display name, there is no cloud history to merge,
            // so loading starts with local candidates alone.
            if (!account.loggedIn || account.displayName.isEmpty()) {
                startQueue();
                return;
            }
            audioManager.fetchHistory(account.displayName, MAX_ITEMS, new HttpModuleHandleListener() {
                @Override public void onComplete(Object complete, Object data) {
                    handler.post(() -> {
                        if (!isActive()) return;
                        // A reply that is not a list is handled like a failure: timedOut is set
                        // and only the candidates gathered so far are loaded.
                        if (data instanceof List) {
                            List<?> items = (List<?>) data;
                            // The or-assign keeps a truncation already found in the local records.
                            truncated |= items.size() >= MAX_ITEMS;
                            for (Object o : items) {
                                if (!(o instanceof Map)) continue;
                                Map<?, ?> h = (Map<?, ?>) o;
                                long progress = getLong(h.get("progress"));
                                long finished = getLong(h.get("finished"));
                                long lastNo = getLong(h.get("lastNo"));
                                // The same filter as for local records, using the cloud fields
                                // progress, finished and lastNo.
                                if (!CategoryStats.anyPositive(progress, finished != 0, lastNo)) continue;
                                Object updateTime = h.get("updateTime");
                                String contentType = getString(h.get("contentType"));
                                String contentId = getString(h.get("contentId"));
                                String title = getString(h.get("title"));
                                // A missing or non-numeric updateTime becomes 0, which
                                // addCandidate drops unless minTime is 0 or below.
                                addCandidate(contentType, contentId, title,
                                        updateTime instanceof Number ? ((Number) updateTime).longValue() : 0);
                            }
                        } else timedOut = true;
                        startQueue();
                    });
                }
                @Override public void onFail(Object complete, String error) {
                    handler.post(() -> {
                        if (!isActive()) return;
                        // A failed history fetch is reported through timedOut, and the local
                        // candidates are still loaded.
                        timedOut = true;
                        startQueue();
                    });
                }
            });
        });
    }

    /**
     * Keeps, for each key, the record with the newest play time; on a tie the entry added first
     * stays.
     */
    public final void addCandidate(String contentType, String contentId, String title, long updateTime) {
        // 秒级时间戳换算成毫秒
        long playMs = updateTime > 0 && updateTime < 100_000_000_000L ? updateTime * 1000L : updateTime;
        // Drops plays older than minTime, blank ids and any type other than audio or drama, the
        // only two that loadCurrent can fetch.
        if (playMs < minTime || contentId == null || contentId.isEmpty()
                || !"audio".equals(contentType) && !"drama".equals(contentType)) return;
        String key = contentType + ":" + contentId;
        QueueItem existing = itemsByKey.get(key);
        // A local record at 8,000 ms and a cloud record at 9,000 ms for the same item leave the
        // cloud entry, with its title.
        if (existing == null || playMs > existing.updateTime) {
            itemsByKey.put(key, new QueueItem(contentType, contentId, title, playMs));
        }
    }

    /**
     * Takes the next item and either records it from the cache or sends one detail request; that
     * request's handler records the item and calls back in, so each call moves one chain forward
     * by one item.
     */
    public final void loadCurrent() {
        // 终态 / 陈旧回调直接 return.
        if (!isActive() || index >= queue.size()) return;
        QueueItem item = queue.get(index++);
        final String cacheKey = accountState.userKey + ":" + item.contentType + ":" + item.contentId;
        // 命中 cache（按用户区分、有效期内）：直接复用，省一次详情请求.
        ItemDetail cached = CACHE.get(cacheKey);
        // A stale entry is not removed here; it is skipped, and a successful fetch overwrites it.
        if (cached != null && (System.currentTimeMillis() - cached.cachedAt) < CACHE_TTL) {
            recordResult(item, cached);
            // Posting instead of calling directly runs each step of a long run of cache hits on
            // its own main-loop turn rather than nesting the calls.
            handler.post(this::loadCurrent); // 下一条由 loadCurrent 自带 isActive 检查
            return;
        }
        final com.tormevex.base.http.HttpModuleHandleListener listener = new com.tormevex.base.http.HttpModuleHandleListener() {
            @Override public void onComplete(Object complete, Object data) {
                handler.post(() -> {
                    if (!isActive()) return;
                    ItemDetail detail = null;
                    // The reply's class, not item.contentType, decides how it is read; a reply of
                    // any other class leaves detail null.
                    if (data instanceof com.bravavia.zanzan.data.DramaDetailResponse) {
                        com.bravavia.zanzan.data.DramaDetailResponse d =
                                (com.bravavia.zanzan.data.DramaDetailResponse) data;
                        if (d.code == 200 && d.drama != null) {
                            // isEnglish=1 把 lang 强制覆盖成 en；其他情况用服务端给的 lang.
                            String lang = d.drama.isEnglish == 1 ? "en" : d.drama.lang;
                            detail = new ItemDetail(d.drama.title, d.drama.cat,
                                    d.drama.theme, lang);
                        }
                    } else if (data instanceof AlbumResponse) {
                        AlbumResponse a = (AlbumResponse) data;
                        // audio 没有独立 theme 字段，传空.
                        if (a.getCode() == 200 && a.getData()!=null && a.getData().getAlbum() != null) {
                            detail = new ItemDetail(a.getData().getAlbum().title, a.getData().getAlbum().cat, "", a.getData().album.lang);
                        }
                    }
                    // Only usable details are cached, so a failed or empty reply is fetched again
                    // by the next loader.
                    if (detail != null) CACHE.put(cacheKey, detail);
                    recordResult(item, detail);
                    loadCurrent();
                });
            }
            @Override public void onFail(Object complete, String error) {
                handler.post(() -> {
                    if (!isActive()) return;
                    // 单条失败按无详情记录，不置 timedOut——timedOut 只给总超时用。
                    recordResult(item, null);
                    loadCurrent();
                });
            }
        };
        // Any type other than audio uses the drama endpoint; addCandidate has already limited
        // types to these two.
        if ("audio".equals(item.contentType)) audioManager.fetchAudioPlay(item.contentId, listener);
        else audioManager.fetchDramaDetail(item.contentId, false, listener);
    }

    /**
     * Runs once after collection, either from the signed-out path or from one of the cloud
     * callbacks.
     */
    public final void startQueue() {
        queue = new ArrayList<>(itemsByKey.values());
        // Newest first; List.sort is stable, so equal times keep the order in which their keys
        // were first added.
        queue.sort(java.util.Comparator.comparingLong((QueueItem i) -> i.updateTime).reversed());
        if (queue.size() > MAX_ITEMS) {
            // 超上限：只取最新 MAX_ITEMS 条，并标记 truncated.
            truncated = true;
            // Copied so that queue is no longer a view of the larger list; for example, 140
            // candidates leave the 100 newest.
            queue = new ArrayList<>(queue.subList(0, MAX_ITEMS));
        }
        pending = queue.size();
        // With nothing to load, the callback fires at once with the untouched tally.
        if (pending == 0) finish();
        else {
            // 同时发起 2 条请求，每条完成后接着取下一条。
            loadCurrent();
            // This second call starts the parallel chain; with a single item it returns because
            // index is already past the end.
            loadCurrent();
        }
    }

    public static final class QueueItem {
        public final String contentType;
        public final String contentId;
        public final String title;
        public final long updateTime;
        public QueueItem(String contentType, String contentId, String title, long updateTime) {
            this.contentType = contentType;
            this.contentId = contentId;
            this.title = title;
            this.updateTime = updateTime;
        }
    }
}
