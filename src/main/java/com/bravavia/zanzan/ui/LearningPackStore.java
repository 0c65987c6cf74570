/*
 * Reads a bundled JSON manifest of learning packs, downloads each missing pack's archive over
 * HTTPS into a resumable .part file, checks its SHA-256, extracts and verifies every listed entry
 * into a staging folder, then renames that folder into place and writes a .ready marker holding
 * the archive hash. loadManifest caches the manifest and fills assetPackIndex, which maps asset
 * paths to packs; asset lookups see packs only after it has run, and otherwise fall back to the
 * app's bundled assets. One CancelToken is passed through download, hashing and extraction, which
 * poll it between buffer reads.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Download and integrity management for remote learning asset packs. */
public final class LearningPackStore {
    /**
     * installPacks reports bytes summed across all requested packs, and passes complete as true
     * only on the report made right after one pack's archive finishes downloading.
     */
    public interface ProgressListener { void onProgress(long downloaded, long total, boolean complete); }

    /** Cooperative cancellation signal used by pack download/verification. */
    public static final class CancelToken {
        /**
         * Flips from false to true at most once; the compareAndSet in cancel makes only the first
         * call act.
         */
        public final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Set by downloadFileInternal while a request is open and cleared in its finally block, so
         * cancel can reach the live connection from another thread.
         */
        public volatile HttpURLConnection connection;

        public void cancel() {
            if (!cancelled.compareAndSet(false, true)) return;
            // Copied to a local so the connection checked for null is the same one disconnected,
            // even if the field is cleared meanwhile.
            HttpURLConnection active = connection;
            if (active == null) return;
            // Disconnecting on a daemon thread lets cancel return without waiting for network
            // teardown, while the download's blocked read is cut off.
            Thread disconnector = new Thread(() -> {
                try {
                    active.disconnect();
                } catch (RuntimeException ignored) {
                    // The connection may already have completed or closed.
                }
            }, "zz-pack-cancel");
            disconnector.setDaemon(true);
            disconnector.start();
        }

        /**
         * Polled between buffer reads in downloading, hashing and extraction, so cancellation
         * takes effect within one 64 KiB buffer.
         */
        public void throwIfCancelled() throws IOException {
            if (cancelled.get()) throw new IOException("cancelled");
        }
    }


    /**
     * Asset path to pack id, filled only by loadManifest; paths named in bundledAssets are left
     * out so they keep being served from the app's bundled assets.
     */
    public static final Map<String, String> assetPackIndex = new HashMap<>();
    /**
     * Stays null until loadManifest succeeds; getAssetFile treats null as no packs and returns
     * null.
     */
    public static volatile JSONObject manifest;

    /**
     * Adds each listed pack's compressed size, plus its unpacked size when unpacked is true: packs
     * of 10 and 20 bytes unpacking to 30 and 40 give 30, or 100 with unpacked. Installed packs
     * count too, and a pack listed twice counts twice.
     */
    public static long totalPackBytes(Context context, List<String> packIds, boolean unpacked) throws Exception {
        long total = 0;
        for (String packId : packIds) {
            JSONObject pack = loadManifest(context).getJSONObject("packs").getJSONObject(packId);
            total += pack.getLong("bytes") + (unpacked ? pack.getLong("unpackedBytes") : 0);
        }
        return total;
    }

    /**
     * The name joins id and manifest version, so pack a at version 2 lives in
     * learning-packs-v1/a-2 and a version change points to a different directory.
     */
    public static File getPackDir(Context context, String packId) throws Exception {
        JSONObject pack = loadManifest(context).getJSONObject("packs").getJSONObject(packId);
        return resolveSafeChild(getPacksRoot(context), packId
                + "-" + pack.getString("version"));
    }

    public static void installPacks(Context context, List<String> packIds, CancelToken cancellation, ProgressListener listener) throws Exception {
        File root = getPacksRoot(context);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("storage");
        // 32 MiB of headroom on top of what the packs still need.
        long total = totalPackBytes(context, packIds, false), done = 0, requiredAvailable = 33554432L;
        // Space is counted only for packs not yet installed: unpacked size plus the archive bytes
        // still to fetch, since a .part file is resumed. With bytes 100, unpacked 300 and 40 bytes
        // already in .part, 300 + 100 - 40 = 360 is added.
        for (String packId : packIds) {
            if (isPackInstalled(context, packId)) continue;
            JSONObject pack = loadManifest(context).getJSONObject("packs").getJSONObject(packId);
            File partial = resolveSafeChild(root, pack.getString("file") + ".part");
            requiredAvailable += pack.getLong("unpackedBytes") + pack.getLong("bytes") - Math.min(pack.getLong("bytes"), partial.length());
        }
        // Checked once before any download, so a too-small volume fails before network use begins.
        if (root.getUsableSpace() < requiredAvailable) throw new IOException("space");
        for (String packId : packIds) {
            cancellation.throwIfCancelled();
            JSONObject pack = loadManifest(context).getJSONObject("packs").getJSONObject(packId);
            long compressed = pack.getLong("bytes");
            // Installed packs still advance done by their compressed size, because total counts
            // every listed pack and must be reachable.
            if (isPackInstalled(context, packId)) { done += compressed; listener.onProgress(done, total, false); continue; }
            File partial = resolveSafeChild(root, pack.getString("file") + ".part");
            // before is a frozen copy of done for the lambda, which offsets this pack's byte
            // counts by everything finished earlier.
            long before = done;
            URL url = new URL(loadManifest(context).getString("baseUrl") + pack.getString("file"));
            downloadFile(url, partial, compressed, cancellation,
                    (packDownloaded, packTotal, complete) -> listener.onProgress(before + packDownloaded, total, false));
            cancellation.throwIfCancelled();
            // done is set to exactly the pack size whatever was last reported; complete marks the
            // end of this download, before hashing and extraction.
            done = before + compressed; listener.onProgress(done, total, true);
            if (!pack.getString("sha256").equals(sha256OfFile(partial, cancellation))) {
                // The mismatching archive is deleted so the next attempt downloads from scratch
                // instead of resuming a bad file.
                if (!partial.delete()) throw new IOException("storage");
                throw new IOException("checksum");
            }
            File staging = resolveSafeChild(root, packId + "-" + pack.getString("version") + ".staging");
            // Leftovers from an earlier failed attempt are cleared; mkdirs would return false on
            // an existing folder.
            deleteRecursively(root, staging);
            if (!staging.mkdirs()) throw new IOException("storage");
            try {
                extractVerified(partial, staging, pack.getJSONArray("files"), cancellation);
                cancellation.throwIfCancelled();
                File destination = getPackDir(context, packId);
                deleteRecursively(root, destination);
                // Only a fully verified extraction is renamed over the cleared destination, so a
                // half-extracted pack is only ever seen under the .staging name.
                if (!staging.renameTo(destination)) throw new IOException("storage");
                // Written last and synced; isPackValid needs this hash to match the manifest, so a
                // crash before this point leaves the pack counted as not installed.
                try (FileOutputStream ready = new FileOutputStream(new File(destination, ".ready"))) {
                    ready.write(pack.getString("sha256").getBytes("UTF-8")); ready.getFD().sync();
                }
                // If the archive can't be removed now, it is deleted at process exit.
                if (!partial.delete()) partial.deleteOnExit();
            } finally { deleteRecursively(root, staging); }
            listener.onProgress(done, total, false);
        }
    }

    /**
     * Accepts an archive only if its entries match the manifest list exactly: each entry is
     * listed, is a file, appears once and has the declared size and SHA-256, and every listed path
     * appears. Any mismatch throws, leaving already written files in destination for the caller to
     * remove.
     */
    public static void extractVerified(File source, File destination, JSONArray files, CancelToken cancellation) throws Exception {
        Map<String, JSONObject> expected = new HashMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // A path listed twice in the manifest is rejected before the zip is opened.
            if (expected.put(file.getString("path"), file) != null) throw new IOException("duplicate");
        }
        Set<String> seen = new HashSet<>();
        try (ZipFile zip = new ZipFile(source)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                cancellation.throwIfCancelled();
                ZipEntry entry = entries.nextElement();
                JSONObject description = expected.get(entry.getName());
                // An entry whose size is unknown reports -1, which never matches the declared
                // size, so it is rejected here too.
                if (entry.isDirectory() || description == null || !seen.add(entry.getName()) || entry.getSize() != description.getLong("bytes")) throw new IOException("zip entries");
                // resolveSafeChild rejects entry names that would land outside destination.
                File output = resolveSafeChild(destination, entry.getName());
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("storage");
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long total = 0; byte[] buffer = new byte[65536];
                try (InputStream input = zip.getInputStream(entry); FileOutputStream writer = new FileOutputStream(output)) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        cancellation.throwIfCancelled();
                        total += read;
                        // Counting while copying stops an entry that inflates past its declared
                        // size at the first buffer over the limit.
                        if (total > description.getLong("bytes")) throw new IOException("zip oversize");
                        writer.write(buffer, 0, read); sha.update(buffer, 0, read);
                    }
                }
                // Catches entries shorter than declared and any content whose hash differs.
                if (total != description.getLong("bytes") || !toHex(sha.digest()).equals(description.getString("sha256"))) throw new IOException("checksum");
            }
            // seen holds only names found in expected, so equal sizes mean every listed file was
            // present.
            if (seen.size() != expected.size()) throw new IOException("missing entries");
        }
    }

    public static void downloadFile(URL url, File destination, long expectedBytes,
                                    CancelToken cancellation,
                                    ProgressListener listener) throws Exception {
        // Allows the single restart on a rejected resume range.
        downloadFileInternal(url, destination, expectedBytes, cancellation, listener, true);
    }

    public static void downloadFileInternal(URL url, File destination, long expectedBytes,
                                            CancelToken cancellation,
                                            ProgressListener listener,
                                            boolean allowRangeRetry) throws Exception {
        cancellation.throwIfCancelled();
        if (!"https".equals(url.getProtocol())) throw new IOException("https required");
        // A file longer than expected can't be a prefix and is discarded; an exactly sized file
        // returns at once, its contents left to the caller's hash check.
        long startByte = destination.isFile() ? destination.length() : 0;
        if (startByte > expectedBytes) {
            if (!destination.delete()) throw new IOException("storage");
            startByte = 0;
        }
        if (startByte == expectedBytes) return;   // already downloaded: skip network entirely
        HttpURLConnection connection = network.HttpConnections.openConnection(url.toString());
        // Publishing before the next check closes the gap: a cancel that ran before this
        // assignment is caught by the check, and one after it finds the connection to disconnect.
        cancellation.connection = connection;
        try {
            cancellation.throwIfCancelled();
            connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
            // Redirect responses are not followed, so they fail the status check below and throw.
            connection.setInstanceFollowRedirects(false);
            // Identity encoding keeps byte counts and ranges in terms of the stored bytes rather
            // than a compressed body.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (startByte > 0) connection.setRequestProperty("Range", "bytes=" + startByte + "-");
            int status = connection.getResponseCode();
            // A 206 counts as a resume only when a range was asked for; a 200 means the whole file
            // came back, so startByte resets and the file is overwritten, not appended.
            boolean resumed = status == HttpURLConnection.HTTP_PARTIAL && startByte > 0;
            if (status == 416 && startByte > 0 && allowRangeRetry) {
                // The requested resume range was rejected: drop the partial file
                // and restart the download once from the beginning.
                cancellation.throwIfCancelled();
                if (!destination.delete()) throw new IOException("storage");
                connection.disconnect(); cancellation.connection = null;
                // Passing false means a second 416 falls through to the status check and throws
                // instead of looping.
                downloadFileInternal(url, destination, expectedBytes, cancellation,
                        listener, false);
                return;
            }
            if (status != HttpURLConnection.HTTP_OK && !resumed) throw new IOException("network");
            if (resumed) {
                // For startByte 40 and expectedBytes 100 the header must read exactly bytes
                // 40-99/100; any other span or total throws.
                String expectedRange = "bytes " + startByte + "-" + (expectedBytes - 1) + "/" + expectedBytes;
                if (!expectedRange.equals(connection.getHeaderField("Content-Range"))) throw new IOException("range");
            } else { startByte = 0; }
            listener.onProgress(startByte, expectedBytes, false);
            long downloaded = startByte, lastNanos = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination, resumed)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    cancellation.throwIfCancelled();
                    // A response longer than the manifest size stops before the extra bytes are
                    // written.
                    downloaded += read; if (downloaded > expectedBytes) throw new IOException("oversize");
                    output.write(buffer, 0, read);
                    long readerNanos = System.nanoTime();
                    // Throttle progress reports to one per 100 ms.
                    if (readerNanos - lastNanos > 100_000_000) {
                        listener.onProgress(downloaded, expectedBytes, false);
                        lastNanos = readerNanos;
                    }
                }
                // Synced before returning so the file length used for later resumes and checks
                // matches the disk.
                output.getFD().sync();
            }
            // A stream that ends early leaves the partial file in place for the next resume.
            if (downloaded != expectedBytes) throw new IOException("incomplete");
        } finally { connection.disconnect(); cancellation.connection = null; }
    }

    public static String sha256OfFile(File file, CancelToken cancellation) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                cancellation.throwIfCancelled();
                sha.update(buffer, 0, read);
            }
        }
        return toHex(sha.digest());
    }

    public static String toHex(byte[] bytes) {
        // Each byte is masked to 0-255 and printed as two lowercase digits, so -1 becomes ff;
        // manifest hashes must be lowercase to compare equal.
        StringBuilder builder = new StringBuilder(); for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return builder.toString();
    }

    /**
     * Returns null, meaning use the bundled asset, when the manifest is unloaded or no pack owns
     * the path; a pack that owns it but isn't ready or lacks the file throws instead of falling
     * back.
     */
    public static File getAssetFile(Context context, String path) throws IOException {
        if (manifest == null) return null;
        String packId = assetPackIndex.get(path);
        if (packId == null) return null;
        try {
            File pack = getPackDir(context, packId);
            if (!new File(pack, ".ready").isFile()) throw new IOException("pack not ready");
            File asset = resolveSafeChild(pack, path);
            if (!asset.isFile()) throw new IOException("asset missing");
            return asset;
        } catch (IOException error) { throw error; }
        catch (Exception error) { throw new IOException("asset unavailable", error); }
    }

    /**
     * Synchronized so concurrent first calls parse once; manifest is assigned only after
     * validation and indexing, so a failed load leaves it null and the next call retries.
     */
    public static synchronized JSONObject loadManifest(Context context) throws Exception {
        if (manifest != null) return manifest;
        JSONObject value = BundledJsonParser.parseRootObject(new InputStreamReader(
                context.getAssets().open("zz_learning_packs_v1.json"), "UTF-8"));
        if (value.getInt("schema") != 1) throw new IOException("schema");
        Set<String> bundled = new HashSet<>(); JSONArray bundledAssets = value.optJSONArray("bundledAssets");
        for (int i = 0; bundledAssets != null && i < bundledAssets.length(); i++) bundled.add(bundledAssets.getString(i));
        assetPackIndex.clear(); JSONObject packs = value.getJSONObject("packs");
        for (Iterator<String> iterator = packs.keys(); iterator.hasNext(); ) {
            String packId = iterator.next(); JSONArray files = packs.getJSONObject(packId).getJSONArray("files");
            // A non-bundled path listed by two packs fails the load, since the index maps each
            // path to one pack.
            for (int i = 0; i < files.length(); i++) { String path = files.getJSONObject(i).getString("path"); if (!bundled.contains(path) && assetPackIndex.put(path, packId) != null) throw new IOException("duplicate asset"); }
        }
        manifest = value; return manifest;
    }

    public static List<String> getGroupPacks(Context context, String groupId) throws Exception {
        JSONArray source = loadManifest(context).getJSONObject("groups").getJSONObject(groupId).getJSONArray("packs");
        // Keeps manifest order and drops installed packs; a pack listed twice in the group and not
        // installed appears twice.
        List<String> packs = new ArrayList<>(); for (int i = 0; i < source.length(); i++) if (!isPackInstalled(context, source.getString(i))) packs.add(source.getString(i)); return packs;
    }

    public static InputStream openAsset(Context context, String path) throws IOException { File file = getAssetFile(context, path); return file == null ? context.getAssets().open(path) : new FileInputStream(file); }
    /**
     * Pack files are opened read-only, with a descriptor spanning offset 0 to the file's length.
     */
    public static AssetFileDescriptor openAssetFd(Context context, String path) throws IOException { File file = getAssetFile(context, path); if (file == null) return context.getAssets().openFd(path); ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); return new AssetFileDescriptor(descriptor, 0, file.length()); }


    public static boolean isPackInstalled(Context context, String packId) throws Exception {
        return isPackValid(getPackDir(context, packId), loadManifest(context).getJSONObject("packs").getJSONObject(packId));
    }

    /**
     * A quick check: the marker's first line must equal the manifest hash and each listed file
     * must exist with the listed size; contents are not rehashed.
     */
    public static boolean isPackValid(File directory, JSONObject pack) throws Exception {
        File ready = new File(directory, ".ready");
        if (!ready.isFile()) return false;
        try (BufferedReader marker = new BufferedReader(new FileReader(ready))) {
            if (!pack.getString("sha256").equals(marker.readLine())) return false;
        }
        JSONArray files = pack.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i); File file = resolveSafeChild(directory, item.getString("path"));
            if (!file.isFile() || file.length() != item.getLong("bytes")) return false;
        }
        return true;
    }

    public static void deleteRecursively(File root, File path) throws IOException {
        // Comparing canonical paths with a trailing separator rejects root itself and any path
        // resolving outside it.
        if (!path.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("unsafe removal");
        // listFiles returns null on an I/O error, which is treated as failure rather than an empty
        // folder.
        if (path.isDirectory()) { File[] children = path.listFiles(); if (children == null) throw new IOException("storage"); for (File child : children) deleteRecursively(root, child); }
        if (path.exists() && !path.delete()) throw new IOException("storage");
    }

    public static File getPacksRoot(Context context) {
        // Kept in the no-backup directory so downloaded packs are excluded from automatic backup.
        return new File(context.getNoBackupFilesDir(), "learning-packs-v1");
    }

    public static File resolveSafeChild(File parent, String relativePath) throws IOException {
        // Empty names, backslashes, a leading slash and colons fail outright; the canonical result
        // must then lie strictly under parent, so a/b.png resolves while a/../../x or .. throws.
        if (relativePath.isEmpty() || relativePath.contains("\\") || relativePath.startsWith("/") || relativePath.contains(":")) throw new IOException("unsafe path");
        File child = new File(parent, relativePath).getCanonicalFile();
        if (!child.getPath().startsWith(parent.getCanonicalPath() + File.separator)) throw new IOException("unsafe path");
        return child;
    }

    /** Downloaded and total byte counts of a pack or group. */
    public static final class PackProgress {
        public final long downloadedBytes; public final long totalBytes; public final boolean complete;
        public PackProgress(long downloadedBytes, long totalBytes, boolean complete) {
            this.downloadedBytes = downloadedBytes; this.totalBytes = totalBytes; this.complete = complete;
        }
        /**
         * Held at 99 until complete, so a downloaded but unverified pack shows 99; 50 of 200 bytes
         * gives 25, and max(1, total) avoids dividing by zero for an empty group.
         */
        public int getPercent() { return complete ? 100 : (int) Math.min(99, downloadedBytes * 100 / Math.max(1, totalBytes)); }
    }

    /** Reports the download state of every pack group. */
    public static Map<String, PackProgress> getPackStatuses(Context context) throws Exception { return computePackStatuses(loadManifest(context), getPacksRoot(context)); }

    /**
     * Sums each distinct pack per group, caching pack states so a pack shared by groups is checked
     * on disk once. An installed pack counts fully, otherwise its .part length capped at its size.
     * A group is complete only if all its packs are; an empty group is complete at 0 of 0. Only
     * group states are returned.
     */
    public static Map<String, PackProgress> computePackStatuses(JSONObject source, File root) throws Exception {
        Map<String, PackProgress> packStates = new HashMap<>(), groupStates = new HashMap<>(); JSONObject packs = source.getJSONObject("packs"), groups = source.getJSONObject("groups");
        for (Iterator<String> iterator = groups.keys(); iterator.hasNext(); ) {
            String groupId = iterator.next(); JSONArray ids = groups.getJSONObject(groupId).getJSONArray("packs"); Set<String> seen = new HashSet<>();
            boolean complete = true; long downloaded = 0, total = 0;
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i); if (!seen.add(id)) continue; PackProgress state = packStates.get(id);
                if (state == null) {
                    JSONObject pack = packs.getJSONObject(id); long size = pack.getLong("bytes"); boolean installed = isPackValid(resolveSafeChild(root, id + "-" + pack.getString("version")), pack);
                    long partialBytes = resolveSafeChild(root, pack.getString("file") + ".part").length(); state = new PackProgress(
                            installed ? size : Math.min(size, partialBytes), size, installed);
                    packStates.put(id, state);
                }
                downloaded += state.downloadedBytes; total += state.totalBytes; complete &= state.complete;
            }
            groupStates.put(groupId, new PackProgress(downloaded, total, complete));
        }
        return groupStates;
    }
}
