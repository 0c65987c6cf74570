/*
 * Maps story events to cells of sprite sheets and draws them as rounded cards. An event's text is
 * looked up to get an index, which picks a sheet (art index) and a cell on it. prefetchEvents
 * decodes the needed sheets on a one-thread background executor into a shared LruCache, then posts
 * a callback to the main thread; drawEventCard only reads that cache and draws a plain
 * paper-coloured card while a sheet is missing. CancellableLoad lets a caller stop a prefetch and
 * suppress its callback.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads and draws story event illustrations. */
public final class StoryEventArt {

    private static final int EVENTS_PER_SCENE = 9;
    /**
     * LruCache counts entries here, so at most three decoded sheets are kept and the least
     * recently used is evicted first.
     */
    private static final int MAX_CACHED_SHEETS = 3;
    private static final float CORNER_RADIUS_RATIO = 0.07f;

    public static final android.util.LruCache<Integer, Bitmap> bitmapCache =
            new android.util.LruCache<>(MAX_CACHED_SHEETS);
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public static final Rect tmpRect = new Rect();
    public static final Path clipPath = new Path();
    public static final android.os.Handler mainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * One worker decodes sheets one at a time in submission order; with core timeout allowed, it
     * exits after 10 seconds idle.
     */
    public static final java.util.concurrent.ThreadPoolExecutor loaderExecutor =
            new java.util.concurrent.ThreadPoolExecutor(1, 1, 10L, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.LinkedBlockingQueue<>());
    static {
        loaderExecutor.allowCoreThreadTimeOut(true);
    }

    /** Main-thread handler that receives the completed callback. */
    public static android.os.Handler getMainHandler() {
        return mainHandler;
    }

    /** Returns the single-thread executor that decodes the illustrations. */
    public static java.util.concurrent.ThreadPoolExecutor getLoaderExecutor() {
        return loaderExecutor;
    }

    /**
     * A negative art index loads the bundled drawable sheet; any other opens a numbered asset,
     * e.g. 1 gives events_v13_01.png. Returns null when the asset cannot be opened.
     */
    public static Bitmap decodeEventArt(Context context, int artIndex) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            throw new IllegalStateException("Story illustrations must decode off the UI thread");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keep the sprite-sheet pixels unchanged instead of applying density scaling.
        options.inScaled = false;
        if (artIndex < 0) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.zz_story_events_v12, options);
        }
        try (InputStream input = LearningPackStore.openAsset(context,
                String.format(java.util.Locale.ROOT, "zz_story_art/events_v13_%02d.png", artIndex))) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Draws the matching event cell into the target rectangle. */
    public static boolean drawEventCard(Context context, Canvas canvas,
                                        JSONObject event, RectF dest) {
        int eventIndex = getEventIndex(event);
        if (eventIndex < 0) {
            return false;
        }

        // Only the cache is read; nothing is decoded on this path.
        Bitmap sheet = bitmapCache.get(toArtIndex(eventIndex));
        if (sheet == null) {
            // Placeholder while the sheet is not loaded; it still counts as drawn, so false means
            // only an unknown event.
            paint.setColor(context.getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(dest, dest.width() * 0.07f,
                    dest.width() * 0.07f, paint);
            return true;
        }
        // Event 5 uses slot 5 of sheet -1; event 20 uses slot (20 - 9) % 9 = 2 of sheet (20 - 9) /
        // 9 = 1.
        int slot = eventIndex < 9 ? eventIndex : (eventIndex - 9) % 9;
        int artIndex = toArtIndex(eventIndex);
        SceneLayouts.computeCellRect(artIndex, slot,
                sheet.getWidth(), sheet.getHeight(), tmpRect);

        clipPath.rewind();
        // Corner radius is 7% of the shorter side, e.g. 14 for a 200×300 card.
        clipPath.addRoundRect(dest,
                Math.min(dest.width(), dest.height()) * CORNER_RADIUS_RATIO,
                Math.min(dest.width(), dest.height()) * CORNER_RADIUS_RATIO,
                Path.Direction.CW);

        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawBitmap(sheet, tmpRect, dest, paint);
        canvas.restoreToCount(saveCount);
        return true;
    }

    public static int toArtIndex(int eventIndex) {
        return eventIndex < EVENTS_PER_SCENE
                ? -1
                : (eventIndex - EVENTS_PER_SCENE) / EVENTS_PER_SCENE;
    }

    public static int getEventIndex(JSONObject event) {
        // A null event, or text absent from StoryLines.indexByLine, yields -1.
        Integer legacyIndex = event == null ? null : StoryLines.indexByLine.get(event.optString("text"));
        return legacyIndex == null ? -1 : legacyIndex;
    }

    /** Handle for a background prefetch that can be cancelled. */
    public static final class CancellableLoad {
        public volatile boolean cancelled;
        public Runnable pending;
        public FutureTask<Void> future;
        /**
         * Clears pending before running it, so the callback runs at most once and not after
         * cancel.
         */
        public final Runnable runOnce = () -> {
            if (!cancelled) {
                Runnable callback = pending;
                if (callback != null) {
                    pending = null;
                    callback.run();
                }
            }
        };

        /**
         * cancel(false) does not interrupt a decode already running; the worker checks the flag
         * afterwards. Removing the future drops it from the queue if it has not started.
         */
        public void cancel() {
            cancelled = true;
            pending = null;
            getMainHandler().removeCallbacks(runOnce);
            if (future != null) {
                future.cancel(false);
                getLoaderExecutor().remove(future);
            }
        }
    }

    /** Prefetches the named event illustrations in the background, then runs the callback. */
    public static CancellableLoad prefetchEvents(Context context, JSONArray events, Runnable callback) {
        CancellableLoad job = new CancellableLoad();
        job.pending = callback;
        Context appContext = context.getApplicationContext();
        // LinkedHashSet drops duplicate sheets and keeps the order the events were listed in.
        Set<Integer> artIndexes = new LinkedHashSet<>();
        for (int event = 0; events != null && event < events.length(); event++) {
            int eventIndex = getEventIndex(events.optJSONObject(event));
            if (eventIndex >= 0) {
                artIndexes.add(toArtIndex(eventIndex));
            }
        }
        job.future = new FutureTask<>(() -> {
            for (int artIndex : artIndexes) {
                if (job.cancelled) {
                    return null;
                }
                if (bitmapCache.get(artIndex) != null) {
                    continue;
                }
                Bitmap bitmap = decodeEventArt(appContext, artIndex);
                // Checked again after the decode, so a cancelled job caches and posts nothing.
                if (job.cancelled) {
                    return null;
                }
                // A failed decode is skipped, and the callback is still posted.
                if (bitmap != null) {
                    bitmapCache.put(artIndex, bitmap);
                }
            }
            if (!job.cancelled) {
                // Runs the callback on the main thread, even when no sheet needed decoding.
                getMainHandler().post(job.runOnce);
            }
            return null;
        });
        getLoaderExecutor().execute(job.future);
        return job;
    }

    /** Returns true when the referenced artwork has already been decoded. */
    public static boolean isCached(JSONObject event) {
        // False for unknown events and for sheets not yet decoded or already evicted.
        int eventIndex = getEventIndex(event);
        return eventIndex >= 0 && bitmapCache.get(toArtIndex(eventIndex)) != null;
    }
}
