/*
 * Downloads media for offline playback on a two-thread pool and records each result in
 * CacheDatabase under a cache id, which lookups, listing, size totals and deletion all read.
 * startCache checks the index and merges duplicate requests through the shared pendingCallbacks
 * map. It then saves a pending task and, on a worker, fetches either one file or a whole HLS
 * playlist with its segments, encrypts the subtitle and cover, saves the index item and posts
 * every waiting callback on the main thread. An id counts as cached only when its indexed file
 * exists and is non-empty, so a lost file reads as uncached.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.HttpConnections;

/**
 * 离线缓存管理
 *
 * 功能：
 * 1. startCache — 下载视频+字幕+封面，回调缓存结果
 * 2. getCachedPath(cacheId) — 本地文件存在返回路径，否则 null
 * 3. listCachedDramas() — 返回所有缓存的剧集列表
 * 4. deleteCache(item) — 删除
 * 5. getCacheSize() — 磁盘占用
 */
public class MediaCache {

    /**
     * Every callback goes through postCallback onto this handler, so onResult runs on the main
     * thread whichever pool thread finished the download.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each cache id being downloaded to the callbacks waiting on it. It is guarded by
     * synchronizing on the map itself, and an id's presence marks a download in flight, so a
     * second request joins it instead of starting another.
     */
    public static final Map<String, List<CacheCallback>> pendingCallbacks = new HashMap<>();
    /**
     * At most two downloads run at once; further tasks wait in the executor's queue.
     */
    public static final ExecutorService downloadExecutor = Executors.newFixedThreadPool(2);

    /**
     * success is true only when the media was fetched and the index item was saved and then read
     * back as cached.
     */
    public interface CacheCallback { void onResult(boolean success); }

    /** 缓存目录 */
    public static File getCacheDir(Context ctx) {
        // Resolved from the application context's files dir, so the path is the same whichever
        // context is passed. The folder is created on demand so callers can write into it
        // directly.
        File dir = new File(ctx.getApplicationContext().getFilesDir(), "cache_media");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 是否已缓存 */
    public static boolean isCached(Context ctx, String cacheId) {
        // True only if the index has an entry whose file is a non-empty regular file; see
        // getCachedPath.
        return getCachedPath(ctx, cacheId) != null;
    }

    /** 获取缓存路径 — 返回本地文件路径，不存在返回 null */
    public static String getCachedPath(Context ctx, String cacheId) {
        // An index row whose file is gone or zero-length reads as uncached, even though the row
        // itself stays in the database.
        CacheDatabase.CacheItem item = CacheDatabase.getInstance(ctx).getById(cacheId);
        if (item != null && item.localPath != null) {
            File f = new File(item.localPath);
            if (f.isFile() && f.length() > 0) return item.localPath;
        }
        return null;
    }

    /** 列出所有缓存 */
    public static List<CacheDatabase.CacheItem> listCachedDramas(Context ctx) {
        // Returns whatever the index holds, so rows whose files were removed are still listed,
        // unlike with isCached.
        return CacheDatabase.getInstance(ctx).getAll();
    }

    /** 缓存占用 — 从 DB 读取 */
    public static long getCacheSize(Context ctx) {
        // Reads the total from the index instead of walking cache_media on disk, so it reflects
        // sizes recorded when each download finished.
        return CacheDatabase.getInstance(ctx).getTotalSizeBytes();
    }

    /** 删除缓存 */
    public static void deleteCache(Context ctx, CacheDatabase.CacheItem item) {
        // A null item is a no-op. With no localPath, both f and dir are null, so only the subtitle
        // and cover paths are tried.
        if (item == null) return;
        try {
            File f = item.localPath != null ? new File(item.localPath) : null;
            File dir = f != null ? f.getParentFile() : null;
            // 文件在独立子目录（cache_media/{cacheId}/）中时删整个目录
            if (dir != null && !"cache_media".equals(dir.getName())) {
                deleteRecursive(dir);
            } else {
                if (f != null && f.exists()) f.delete();
                // 单文件缓存的字幕和封面与文件并列，一并删除
                if (item.subtitlePath != null) new File(item.subtitlePath).delete();
                if (item.coverPath != null) new File(item.coverPath).delete();
            }
        } catch (Exception ignored) {}
        // Runs outside the try, so the index row is removed even when a file deletion throws.
        CacheDatabase.getInstance(ctx).deleteById(item.cacheId);
    }

    /**
     * Works depth-first, removing children before their folder, because File.delete does not
     * remove a non-empty directory. Null or missing input does nothing.
     */
    public static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteRecursive(child);
                else child.delete();
            }
        }
        f.delete();
    }

    public static String formatSize(long bytes) {
        // Example: 1,572,864 bytes is 1.5 MB and prints "1.5 MB". 2,147,483,648 bytes is 2048 MB,
        // which reaches the 1024 MB threshold and prints "2.00 GB". Zero or negative input prints
        // "0 MB".
        if (bytes <= 0) return "0 MB";
        double mb = bytes / 1024.0 / 1024.0;
        if (mb >= 1024) return String.format("%.2f GB", mb / 1024);
        return String.format("%.1f MB", mb);
    }

    /**
     * 开始缓存
     * @param ctx 上下文
     * @param cacheId 缓存 ID（短剧用 episode key，音频用 chKey）
     * @param contentType 内容类型
     * @param contentId 内容 ID（短剧 ID 或音频频道 key）
     * @param epNo 集号
     * @param title 标题
     * @param coverUrl 封面 URL
     * @param videoUrl 视频/音频 URL
     * @param subtitleUrl 字幕 URL（可选）
     * @param callback 完成回调
     */
    public static void startCache(final Context ctx, final String cacheId, final String contentType,
                                   final String contentId, final int epNo, final String title,
                                   final String coverUrl, final String videoUrl,
                                   final String subtitleUrl, final CacheCallback callback) {
        // Only the application context is captured, so the background task does not keep the
        // caller's context.
        final Context appCtx = ctx.getApplicationContext();

        // A missing URL or id fails at once. The failure is still delivered through the main
        // handler rather than synchronously.
        if (videoUrl == null || videoUrl.length() == 0) {
            postCallback(callback, false); return;
        }
        if (cacheId == null || cacheId.length() == 0) {
            postCallback(callback, false); return;
        }

        // Store name used both to record this task and to remove it once the id is cached.
        final String PENDING_STORE = PendingDownloadStore.getPendingStoreName();

        // 注册 callback（复用已有下载队列）
        synchronized (pendingCallbacks) {
            // The cached check and the registration share one lock, so two concurrent calls for
            // the same id cannot both start a download. An id that is already cached clears any
            // leftover pending task and reports success without downloading.
            if (isCached(appCtx, cacheId)) {
                PendingDownloadStore.removePending(appCtx, PENDING_STORE, cacheId);
                postCallback(callback, true); return;
            }
            // If a download for this id is in flight, this callback is added to it and later
            // receives that download's result.
            List<CacheCallback> callbacks = pendingCallbacks.get(cacheId);
            if (callbacks != null) {
                if (callback != null) callbacks.add(callback);
                return;
            }
            // For a first request, the list is registered before the task is queued, so later
            // callers join it.
            callbacks = new ArrayList<>();
            if (callback != null) callbacks.add(callback);
            pendingCallbacks.put(cacheId, callbacks);
        }

        // 写入待下载队列
        PendingDownloadStore.savePending(appCtx, PENDING_STORE,
            new PendingDownloadStore.PendingTask(cacheId, contentType, contentId, epNo,
                title, coverUrl, videoUrl, subtitleUrl));

        // 在 downloadExecutor 中异步下载
        downloadExecutor.execute(new Runnable() {
            // Runs on a pool thread. Both success and any exception end by removing the id from
            // pendingCallbacks and notifying each waiter, so the next startCache for the id starts
            // fresh.
            @Override
            public void run() {
                boolean success = false;
                // dir stays null for single-file downloads; the catch uses that to decide whether
                // to delete a partial file.
                File target = null, subtitleFile = null, coverFile = null, dir = null;
                long totalSize = 0;
                try {
                    // HLS goes into a per-key subdirectory. Other media is one file in
                    // cache_media, named key plus URL extension, with its subtitle and cover
                    // beside it.
                    if (isHlsUrl(videoUrl)) {
                        // Example: cacheId "d12:ep3" becomes folder "d12_ep3", because
                        // sanitizeName replaces each character outside letters, digits and
                        // underscore.
                        File targetDir = new File(getCacheDir(appCtx), toSafeKey(cacheId));
                        dir = targetDir;
                        targetDir.mkdirs();
                        // target here is the rewritten local playlist.m3u8, not a media file.
                        target = downloadHls(videoUrl, targetDir);
                        File sub = null, cov = null;
                        if (subtitleUrl != null && subtitleUrl.length() > 0) {
                            try {
                                // The subtitle and cover are optional: a fetch, encrypt or write
                                // failure leaves that path null without failing the video cache.
                                byte[] raw = fetchBytes(subtitleUrl);
                                byte[] enc = SecureFileUtils.encryptData(appCtx, raw);
                                sub = new File(targetDir, "subtitle.enc");
                                writeBytesSafe(sub, enc);
                            } catch (Exception se) { sub = null; }
                        }
                        if (coverUrl != null && coverUrl.length() > 0) {
                            try {
                                byte[] raw = fetchBytes(coverUrl);
                                byte[] enc = SecureFileUtils.encryptData(appCtx, raw);
                                cov = new File(targetDir, "cover.enc");
                                writeBytesSafe(cov, enc);
                            } catch (Exception ce) { cov = null; }
                        }
                        subtitleFile = sub; coverFile = cov;
                        // The size covers everything in the folder: segments, init files, the
                        // source.txt marker, playlist.m3u8 and both encrypted extras.
                        totalSize = getDirSize(targetDir);
                    } else {
                        // Example: id "d12:ep3" with a URL ending "v.mp4?t=1" is saved as
                        // "d12_ep3.mp4" directly in cache_media.
                        File outFile = new File(getCacheDir(appCtx), toSafeKey(cacheId) + getFileExtension(videoUrl));
                        target = outFile;
                        downloadToFile(videoUrl, outFile);
                        // Measured before the extras; each extra adds its own length only if it
                        // was written.
                        totalSize = outFile.length();
                        // Saved as key_subtitle.enc and key_cover.enc; a failure leaves that
                        // path null, as for HLS.
                        if (subtitleUrl != null && subtitleUrl.length() > 0) {
                            try {
                                subtitleFile = new File(getCacheDir(appCtx), toSafeKey(cacheId) + "_subtitle.enc");
                                writeBytesSafe(subtitleFile, SecureFileUtils.encryptData(appCtx, fetchBytes(subtitleUrl)));
                                totalSize += subtitleFile.length();
                            } catch (Exception se) { subtitleFile = null; }
                        }
                        if (coverUrl != null && coverUrl.length() > 0) {
                            try {
                                coverFile = new File(getCacheDir(appCtx), toSafeKey(cacheId) + "_cover.enc");
                                writeBytesSafe(coverFile, SecureFileUtils.encryptData(appCtx, fetchBytes(coverUrl)));
                                totalSize += coverFile.length();
                            } catch (Exception ce) { coverFile = null; }
                        }
                    }

                    // The index item is written only after the media download completes, so an
                    // interrupted download leaves no index row, only the pending task.
                    CacheDatabase.CacheItem item = new CacheDatabase.CacheItem();
                    item.cacheId = cacheId;
                    item.contentType = contentType;
                    item.id = contentId;
                    item.epNo = epNo;
                    item.title = title;
                    item.coverUrl = coverUrl;
                    item.localPath = target.getAbsolutePath();
                    item.subtitlePath = subtitleFile != null ? subtitleFile.getAbsolutePath() : null;
                    item.coverPath = coverFile != null ? coverFile.getAbsolutePath() : null;
                    item.sizeBytes = totalSize;
                    item.updateTime = System.currentTimeMillis();
                    CacheDatabase.getInstance(appCtx).saveItem(item);
                    // Reads the row back through isCached, so success needs both the row and a
                    // non-empty file. Anything else is thrown into the failure path.
                    if (!isCached(appCtx, cacheId)) throw new IOException("Cache index was not saved");
                    // The pending task is cleared only on success, so a failed id stays in the
                    // pending store.
                    PendingDownloadStore.removePending(appCtx, PENDING_STORE, cacheId);
                    success = true;
                } catch (Exception e) {
                    // HLS 目录保留已下载的分片；单文件下载失败时删除残留文件
                    if (dir == null && target != null && target.exists()) target.delete();
                    success = false;
                }
                List<CacheCallback> cbs;
                // Removal happens under the same lock as registration. A caller therefore either
                // joined earlier and is notified here, or arrives later and finds the id cached or
                // starts a new download.
                synchronized (getPendingCallbacks()) {
                    cbs = (List<CacheCallback>) getPendingCallbacks().remove(cacheId);
                }
                if (cbs != null)
                    for (CacheCallback cb : cbs) notifyCallback(cb, success);
            }
        });
    }

    /** 构建剧集唯一 key */
    public static String buildEpisodeKey(String contentType, String contentId, int epNo) {
        // Example: ("audio", "news", 4) gives "news:ch4"; any other type, such as ("drama", "d12",
        // 3), gives "d12:ep3".
        String prefix = "audio".equals(contentType) ? "ch" : "ep";
        return contentId + ":" + prefix + epNo;
    }

    // ===== 工具方法 =====

    public static void notifyCallback(CacheCallback cb, boolean success) { postCallback(cb, success); }

    /**
     * These one-line methods forward unchanged to the helpers below; getPendingCallbacks instead
     * returns the shared map itself.
     */
    public static void downloadToFile(String url, File targetFile) throws Exception { downloadFile(url, targetFile); }

    public static File downloadHls(String m3u8Url, File targetDir) throws Exception { return downloadPlaylist(m3u8Url, targetDir); }

    public static String getFileExtension(String url) { return getUrlExtension(url); }

    public static byte[] fetchBytes(String url) throws Exception { return downloadBytes(url); }

    public static boolean isHlsUrl(String url) { return isM3u8Url(url); }

    public static String toSafeKey(String value) { return sanitizeName(value); }

    public static void writeBytesSafe(File file, byte[] data) throws Exception { writeBytes(file, data); }

    public static Map getPendingCallbacks() { return pendingCallbacks; }

    public static long getDirSize(File dir) { return calculateSize(dir); }

    /**
     * Any character outside ASCII letters, digits and underscore becomes an underscore. For
     * example, "a:b" and "a.b" both give "a_b".
     */
    public static String sanitizeName(String value) {
        return value.replaceAll("[^a-zA-Z0-9_]", "_");
    }

    public static void postCallback(CacheCallback cb, boolean res) {
        // Null callbacks are dropped, so callers may pass null.
        if (cb == null) return;
        mainHandler.post(new Runnable() { @Override public void run() { cb.onResult(res); } });
    }

    /**
     * Recursive sum of file lengths; directories themselves add nothing, and a plain file or
     * unreadable path gives 0.
     */
    public static long calculateSize(File f) {
        long s = 0; File[] fs = f.listFiles();
        if (fs != null) { for (File ff : fs) s += ff.isDirectory() ? calculateSize(ff) : ff.length(); }
        return s;
    }

    /**
     * Replaces any existing file content. The stream is closed even when the write throws, and a
     * close error is ignored.
     */
    public static void writeBytes(File file, byte[] data) throws Exception {
        FileOutputStream fos = null;
        try { fos = new FileOutputStream(file); fos.write(data); fos.flush(); }
        finally { if (fos != null) try { fos.close(); } catch (Exception e) {} }
    }

    // ===== 下载方法 =====

    public static void downloadFile(String urlStr, File targetFile) throws Exception {
        FileDownloader.downloadFile(urlStr, targetFile);
    }

    // ===== m3u8 HLS 下载 =====

    public static File downloadPlaylist(String url, File dir) throws Exception {
        // Starts at depth 0; downloadPlaylistLevel follows up to three nested master playlists and
        // throws on a fourth.
        return downloadPlaylistLevel(url, dir, 0);
    }

    public static File downloadPlaylistLevel(String url, File dir, int nestedLevel) throws Exception {
        if (nestedLevel > 3) throw new IOException("Nested playlist limit");
        // The fetched text must start with #EXTM3U after trimming, or the download fails.
        String raw = fetchText(url);
        if (!raw.trim().startsWith("#EXTM3U")) throw new IOException("Invalid playlist");

        // CRLF and CR endings are normalized, and limit -1 keeps trailing empty rows so blank
        // lines are reproduced in the local copy.
        String[] rows = raw.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        int variantLine = -1;
        // A master playlist is recognized by its first #EXT-X-STREAM-INF tag, and only the first
        // URI line after that tag is followed.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].trim().startsWith("#EXT-X-STREAM-INF:")) { variantLine = i; break; }
        }
        if (variantLine >= 0) {
            // A master that declares #EXT-X-MEDIA renditions is refused; only one media playlist
            // is ever followed.
            if (raw.contains("#EXT-X-MEDIA:")) throw new IOException("Separate renditions unsupported");
            String next = null;
            for (int i = variantLine + 1; i < rows.length; i++) {
                String trimmed = rows[i].trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) { next = trimmed; break; }
            }
            if (next == null) throw new IOException("Missing variant");
            // A relative variant URI resolves against the master's URL; for example,
            // "hi/index.m3u8" lands under the master's folder.
            URL current = new URL(url), nested = new URL(current, next);
            return downloadPlaylistLevel(nested.toString(), dir, nestedLevel + 1);
        }
        // A playlist without #EXT-X-ENDLIST can still grow, so it is refused.
        if (!raw.contains("#EXT-X-ENDLIST")) throw new IOException("Cannot cache a live playlist");

        // 播放列表内容变化时清空目录重新下载
        File marker = new File(dir, "source.txt");
        // The marker holds the media playlist URL plus its full text. Any difference wipes the
        // whole folder and rewrites the marker. An exact match keeps existing segments, so a retry
        // resumes.
        String expected = url + "\n" + raw;
        // A missing marker reads as empty, which never matches, because expected always contains
        // at least the newline.
        String cached = marker.exists() ? readTextFile(marker) : "";
        if (!expected.equals(cached)) {
            deleteRecursive(dir); dir.mkdirs();
            writeBytes(marker, expected.getBytes(StandardCharsets.UTF_8));
        }

        StringBuilder local = new StringBuilder();
        int segment = 0;
        // Rewrites the playlist line by line: segment URIs become local names, tags are copied,
        // and blank lines are kept.
        for (String line : rows) {
            String trimmed = line.trim();
            if (trimmed.length() == 0) { local.append("\n"); continue; }
            // Each line not starting with "#" is a segment URI, saved as segN.ts in playlist
            // order. A non-empty existing file is reused, so an interrupted run resumes at the
            // first missing segment.
            if (trimmed.charAt(0) != '#') {
                String seg = new URL(new URL(url), trimmed).toString();
                String name = "seg" + segment + ".ts";
                File target = new File(dir, name);
                if (!target.isFile() || target.length() == 0) downloadFile(seg, target);
                local.append(name).append("\n");
                segment++;
                continue;
            }
            if (trimmed.startsWith("#EXT-X-BYTERANGE")) throw new IOException("Byte ranges unsupported");
            // An init segment is saved as initN.mp4, where N is the number of segments seen so
            // far, and its URI value is replaced in place. For example, URI="init.mp4" before any
            // segment becomes URI="init0.mp4".
            if (trimmed.startsWith("#EXT-X-MAP:")) {
                Matcher m = Pattern.compile("URI=\"([^\"]+)\"").matcher(trimmed);
                // A MAP tag carrying its own BYTERANGE is refused, like the standalone byte-range
                // tag.
                if (!m.find() || trimmed.contains("BYTERANGE")) throw new IOException("Invalid init segment");
                String name = "init" + segment + ".mp4";
                File f = new File(dir, name);
                if (!f.isFile() || f.length() == 0) downloadFile(new URL(new URL(url), m.group(1)).toString(), f);
                trimmed = trimmed.substring(0, m.start(1)) + name + trimmed.substring(m.end(1));
            }
            local.append(trimmed).append("\n");
        }
        // A playlist with no segment URIs fails, so an empty folder is never indexed as cached.
        if (segment == 0) throw new Exception("m3u8 no segment");
        // Written only after every segment and init file is present; its entries name files
        // relative to this folder.
        File out = new File(dir, "playlist.m3u8");
        FileOutputStream fos = new FileOutputStream(out);
        try { fos.write(local.toString().getBytes("UTF-8")); } finally { fos.close(); }
        return out;
    }

    /**
     * Reads the whole file as UTF-8; it is used to compare the source.txt marker.
     */
    public static String readTextFile(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[4096];
            int n; while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally { in.close(); }
    }

    public static String getUrlExtension(String url) {
        // The query is cut first, and a dot within the last five characters counts as an
        // extension. Example: "x/v.mp4?t=1" gives ".mp4", while "x/video" has no dot and gives
        // ".dat".
        int q = url.indexOf('?'); if (q > 0) url = url.substring(0, q);
        int dot = url.lastIndexOf('.');
        if (dot > 0 && url.length() - dot <= 5) return url.substring(dot);
        return ".dat";
    }

    public static byte[] downloadBytes(String urlStr) throws Exception {
        InputStream in = null; HttpURLConnection conn = null;
        try {
            // The whole body is buffered in memory. Any non-2xx status throws with the code and
            // URL, and the timeouts are 15 s to connect and 30 s per read.
            conn = HttpConnections.openConnection(urlStr);
            conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.connect();
            if (conn.getResponseCode() / 100 != 2) throw new Exception("http " + conn.getResponseCode() + " " + urlStr);
            in = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int len;
            while ((len = in.read(buf)) != -1) baos.write(buf, 0, len);
            return baos.toByteArray();
        } finally { if (in != null) try { in.close(); } catch (Exception e) {} if (conn != null) conn.disconnect(); }
    }

    /**
     * Same request and status check as downloadBytes, with the body decoded as UTF-8.
     */
    public static String fetchText(String urlStr) throws Exception {
        InputStream in = null; HttpURLConnection conn = null;
        try {
            conn = HttpConnections.openConnection(urlStr);
            conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.connect();
            if (conn.getResponseCode() / 100 != 2) throw new Exception("http " + conn.getResponseCode() + " " + urlStr);
            in = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int len;
            while ((len = in.read(buf)) != -1) baos.write(buf, 0, len);
            return new String(baos.toByteArray(), "UTF-8");
        } finally { if (in != null) try { in.close(); } catch (Exception e) {} if (conn != null) conn.disconnect(); }
    }

    public static boolean isM3u8Url(String url) {
        // Only the part before the query is checked, case-insensitively, so "a/B.M3U8?x" counts as
        // HLS.
        int q = url.indexOf('?'); if (q > 0) url = url.substring(0, q);
        return url.toLowerCase().endsWith(".m3u8");
    }

}
