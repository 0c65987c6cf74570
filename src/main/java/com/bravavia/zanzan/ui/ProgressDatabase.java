/*
 * Stores each owner's learning progress per lesson as JSON text in SQLite, with a revision counter
 * for local writes and the highest acknowledged revision, so rows whose revision exceeds acked are
 * unsynced edits. Helpers are cached per database path through get. Local writes raise the
 * revision. Remote records are merged straight in when the lesson has no unacked edits; otherwise
 * they wait in remote_inbox until applyAcks finds the row fully acknowledged and merges them.
 * storeRemote, applyAcks, clearOwner and each migration batch lock ForestLearningStore.class.
 * Legacy progress kept in SharedPreferences is moved in by migrateLegacy, either directly or on a
 * single background thread.
 */
package com.bravavia.zanzan.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProgressDatabase extends SQLiteOpenHelper {
    /**
     * A single worker thread, so queued legacy migrations run one after another; it is named
     * "forest-progress" and runs just below normal priority.
     */
    public static final ExecutorService progressExecutor = Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "forest-progress");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
    /**
     * One helper per absolute database path; it is only read and written inside the synchronized
     * get.
     */
    public static final Map<String, ProgressDatabase> instances =
            new HashMap<>();
    /**
     * Owners whose legacy preferences have been moved; it is read and changed only while holding
     * this instance's monitor, and clearOwner removes an owner so a later migration can run again.
     */
    public final Set<String> migratedOwners = new HashSet<>();
    /**
     * Owners whose migration is queued or running, so migrateLegacyAsync never queues the same
     * owner twice at once.
     */
    public final Set<String> pendingMigrations = new HashSet<>();
    /**
     * Bumped after a write method finishes its transaction, letting readers notice that progress
     * changed; a write that throws skips the bump.
     */
    public final AtomicLong version = new AtomicLong();

    public ProgressDatabase(Context context, String file) {
        // The database uses schema version 2, and write-ahead logging lets reads proceed alongside
        // a writer.
        super(context, file + ".db", null, 2);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Reuses the cached helper for the resolved path; the application context is passed so the
     * cached helper does not keep the caller's context alive.
     */
    public static synchronized ProgressDatabase get(Context context, String file) {
        String path = context.getDatabasePath(file + ".db").getAbsolutePath();
        ProgressDatabase result = instances.get(path);
        if (result == null) {
            result = new ProgressDatabase(context.getApplicationContext(), file);
            instances.put(path, result);
        }
        return result;
    }

    /**
     * Immutable snapshot of one progress row. revision counts local writes and acked is the
     * highest confirmed revision; the writers here keep acked at or below revision, so revision >
     * acked marks unsynced edits.
     */
    public static final class ProgressRow {
        public final String lesson;
        public final String record;
        public final long revision;
        public final long acked;

        public ProgressRow(String lesson, String record, long revision, long acked) {
            this.lesson = lesson;
            this.record = record;
            this.revision = revision;
            this.acked = acked;
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // FULL synchronous mode makes SQLite sync to storage on each commit, trading speed for
        // durability of progress after a crash.
        db.execSQL("PRAGMA synchronous=FULL");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (owner, lesson) primary key gives one row per lesson per owner, which the
        // CONFLICT_REPLACE writes rely on to overwrite in place.
        db.execSQL("CREATE TABLE progress (owner TEXT NOT NULL, lesson TEXT NOT NULL, "
                + "record TEXT NOT NULL, revision INTEGER NOT NULL, acked INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY(owner,lesson))");
        createRemoteInbox(db);
    }

    public static void createRemoteInbox(SQLiteDatabase db) {
        // Holds at most one pending remote record per owner and lesson, waiting until local edits
        // are acknowledged.
        db.execSQL("CREATE TABLE remote_inbox (owner TEXT NOT NULL, lesson TEXT NOT NULL, "
                + "record TEXT NOT NULL, PRIMARY KEY(owner,lesson))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 1-to-2 upgrade is handled, and it just adds the inbox table; any other pair
        // throws instead of opening an unknown schema.
        if (oldVersion != 1 || newVersion != 2) {
            throw new IllegalStateException("Unsupported learning database upgrade");
        }
        createRemoteInbox(db);
    }

    /**
     * The new revision is one past the larger of the argument and the stored revision, while the
     * stored acked is kept (0 for a new row). Stored revision 4 and acked 3 with argument 2 give
     * revision 5 and acked 3; argument 7 gives revision 8. Because acked never exceeds the old
     * revision, the row is always unacked afterwards.
     */
    public void recordProgress(String owner, String lesson, String json, long acked) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Read inside the transaction so the new revision is based on the row being replaced.
            ProgressRow old = getProgress(owner, lesson);
            if (db.insertWithOnConflict("progress", null, progressValues(owner, lesson, json,
                    Math.max(acked, old == null ? 0 : old.revision) + 1,
                    old == null ? 0 : old.acked), SQLiteDatabase.CONFLICT_REPLACE) < 0)
                throw new SQLException("Progress write failed");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        version.incrementAndGet();
    }

    public void storeRemote(String owner, String lesson, JSONObject remote) throws JSONException {
        // Shares the ForestLearningStore.class lock with the other writers, so read, merge and write are
        // not interleaved.
        synchronized (ForestLearningStore.class) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ProgressRow old = getProgress(owner, lesson);
                // Unacked local edits must not be overwritten, so the remote record is parked in
                // the inbox, merged with any record already waiting there, for applyAcks to fold
                // in later.
                if (old != null && old.revision > old.acked) {
                    String pending = getRemoteRecord(owner, lesson);
                    JSONObject merged = pending == null
                            ? remote
                            : SyncManager.mergeProgress(new JSONObject(pending), remote);
                    ContentValues values = new ContentValues();
                    values.put("owner", owner);
                    values.put("lesson", lesson);
                    values.put("record", merged.toString());
                    if (db.insertWithOnConflict("remote_inbox", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE) < 0)
                        throw new SQLException("Remote inbox write failed");
                    db.setTransactionSuccessful();
                    // Returning here skips the version bump, as the progress table is unchanged.
                    return;
                }
                // With nothing pending locally, remote data is merged into the current record, or
                // into an empty object for a new lesson, and stored with acked equal to revision
                // so it never shows as unacked.
                JSONObject current = old == null ? new JSONObject() : new JSONObject(old.record);
                long revision = old == null ? 0 : old.revision;
                if (db.insertWithOnConflict("progress", null, progressValues(owner, lesson,
                        SyncManager.mergeProgress(current, remote).toString(), revision, revision),
                        SQLiteDatabase.CONFLICT_REPLACE) < 0)
                    throw new SQLException("Remote progress write failed");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            version.incrementAndGet();
        }
    }

    public static ContentValues progressValues(String owner, String lesson, String json,
            long revision, long acked) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("lesson", lesson);
        values.put("record", json);
        values.put("revision", revision);
        values.put("acked", acked);
        return values;
    }

    /**
     * For each lesson, acked rises toward the acknowledged value but is capped at the stored
     * revision and never lowered. With revision 5 and acked 2, an ack of 7 gives MAX(2, MIN(5, 7))
     * = 5, and an ack of 1 leaves 2. Lessons with no row are left alone.
     */
    public void applyAcks(String owner, Map<String, Long> acks) {
        synchronized (ForestLearningStore.class) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Map.Entry<String, Long> entry : acks.entrySet()) {
                    db.execSQL("UPDATE progress SET acked=MAX(acked,MIN(revision,?)) "
                            + "WHERE owner=? AND lesson=?",
                            new Object[] { entry.getValue(), owner, entry.getKey() });
                    ProgressRow row = getProgress(owner, entry.getKey());
                    String pending = getRemoteRecord(owner, entry.getKey());
                    // Once the row is fully acknowledged, a waiting inbox record is merged into it
                    // and removed. Revision and acked stay as they are, so the merge does not
                    // count as a local edit.
                    if (row != null && row.revision == row.acked && pending != null) {
                        ContentValues values = new ContentValues();
                        values.put("record", SyncManager.mergeProgress(
                                new JSONObject(row.record), new JSONObject(pending)).toString());
                        db.update("progress", values, "owner=? AND lesson=?",
                                new String[] { owner, entry.getKey() });
                        db.delete("remote_inbox", "owner=? AND lesson=?",
                                new String[] { owner, entry.getKey() });
                    }
                }
                db.setTransactionSuccessful();
            } catch (JSONException exception) {
                // A bad JSON record rolls back the whole batch of acks, since the transaction is
                // never marked successful.
                throw new IllegalStateException("Invalid pending remote record", exception);
            } finally {
                db.endTransaction();
            }
            version.incrementAndGet();
        }
    }

    /**
     * Deletes the owner's rows from both tables in one transaction, then forgets the owner's
     * migration flag so legacy preferences can be migrated again.
     */
    public void clearOwner(String owner) {
        synchronized (ForestLearningStore.class) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("progress", "owner=?", new String[] { owner });
                db.delete("remote_inbox", "owner=?", new String[] { owner });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            version.incrementAndGet();
        }
        synchronized (this) {
            migratedOwners.remove(owner);
        }
    }

    /**
     * Walks unacked lessons in lesson order and stops at the first one the predicate accepts; only
     * lesson names are loaded.
     */
    public boolean hasUnackedLesson(String owner, Predicate<String> predicate) {
        try (Cursor cursor = getReadableDatabase().query("progress", new String[] { "lesson" },
                "owner=? AND revision>acked", new String[] { owner }, null, null, "lesson")) {
            while (cursor.moveToNext())
                if (predicate.test(cursor.getString(0)))
                    return true;
            return false;
        }
    }

    /**
     * Streams unacked rows in lesson order without building a list; returning false from the
     * predicate ends the walk.
     */
    public void forEachUnacked(String owner, Predicate<ProgressRow> predicate) {
        try (Cursor cursor = getReadableDatabase().query("progress",
                new String[] { "lesson", "record", "revision", "acked" },
                "owner=? AND revision>acked", new String[] { owner }, null, null, "lesson")) {
            while (cursor.moveToNext())
                if (!predicate.test(new ProgressRow(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                        cursor.getLong(3))))
                    return;
        }
    }

    public List<ProgressRow> getUnacked(String owner) {
        List<ProgressRow> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("progress",
                new String[] { "lesson", "record", "revision", "acked" },
                "owner=? AND revision>acked", new String[] { owner }, null, null, "lesson")) {
            while (cursor.moveToNext())
                result.add(new ProgressRow(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                        cursor.getLong(3)));
        }
        return result;
    }

    /**
     * Returns null when the owner has no row for the lesson.
     */
    public ProgressRow getProgress(String owner, String lesson) {
        try (Cursor cursor = getReadableDatabase().query("progress",
                new String[] { "record", "revision", "acked" }, "owner=? AND lesson=?",
                new String[] { owner, lesson }, null, null, null)) {
            return cursor.moveToFirst()
                    ? new ProgressRow(lesson, cursor.getString(0), cursor.getLong(1), cursor.getLong(2))
                    : null;
        }
    }

    /**
     * Null means no remote record is waiting for this lesson.
     */
    public final String getRemoteRecord(String owner, String lesson) {
        try (Cursor cursor = getReadableDatabase().query("remote_inbox", new String[] { "record" },
                "owner=? AND lesson=?", new String[] { owner, lesson }, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Lessons are queried in chunks of 400, so each query binds at most 401 parameters, staying
     * under SQLite's host-parameter limit. For example, 950 lessons run three queries of 400, 400
     * and 150 lessons. Lessons without a row are absent from the map, and an empty list runs no
     * query.
     */
    public Map<String, String> getProgressRecords(String owner, List<String> lessons) {
        Map<String, String> result = new HashMap<>();
        for (int start = 0; start < lessons.size(); start += 400) {
            int finish = Math.min(lessons.size(), start + 400);
            StringBuilder selection = new StringBuilder("owner=? AND lesson IN (");
            String[] arguments = new String[finish - start + 1];
            arguments[0] = owner;
            for (int index = start; index < finish; index++) {
                if (index > start)
                    selection.append(',');
                selection.append('?');
                arguments[index - start + 1] = lessons.get(index);
            }
            selection.append(')');
            try (Cursor cursor = getReadableDatabase().query("progress",
                    new String[] { "lesson", "record" }, selection.toString(), arguments, null, null,
                    null)) {
                while (cursor.moveToNext())
                    result.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return result;
    }

    public void migrateLegacyAsync(SharedPreferences preferences, String owner) {
        synchronized (this) {
            // Set.add returns false for an owner already queued, so each owner is queued at most
            // once until the task's finally removes it.
            if (migratedOwners.contains(owner) || !pendingMigrations.add(owner))
                return;
        }
        progressExecutor.execute(() -> {
            try {
                migrateLegacy(preferences, owner);
            } catch (RuntimeException ignored) {
                // The owner stays unmigrated, so a later call tries again.
            } finally {
                synchronized (this) {
                    pendingMigrations.remove(owner);
                }
            }
        });
    }

    /**
     * Migrates one owner's legacy preferences on the calling thread; migrateLegacyAsync runs the
     * same work on the worker.
     */
    public void migrateLegacy(SharedPreferences preferences, String owner) {
        synchronized (this) {
            if (migratedOwners.contains(owner))
                return;
        }
        Map<String, ?> all = preferences.getAll();
        List<String> keys = new ArrayList<>();
        String prefix = owner + ":";
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            // Only string values under "owner:" keys count, and keys with another colon after the
            // prefix, such as the ":revision" and ":acked" companions, are skipped.
            if (!key.startsWith(prefix) || !(entry.getValue() instanceof String))
                continue;
            String lesson = key.substring(prefix.length());
            if (lesson.indexOf(':') >= 0)
                continue;
            // A lesson counts as legacy progress when its id matches the fixed lesson-id pattern
            // or a ":revision" companion exists for it.
            boolean diagnostic = lesson.matches(
                    "(?:A(?:23|46|79|1012)-[LMESRH]\\d{2}|MI-[A-Z]\\d+-\\d+(?:-\\d+)?)")
                    || all.containsKey(key + ":revision");
            if (!diagnostic)
                continue;
            try {
                // Parsed only to confirm it is a JSON object; values that fail stay in
                // preferences.
                new JSONObject((String) entry.getValue());
                keys.add(key);
            } catch (JSONException ignored) {
                // Never remove records that were not valid learning progress.
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        // Keys move in batches of 48, each in its own transaction under the shared lock, so other
        // writers can run between batches and a failure keeps the earlier batches.
        for (int start = 0; start < keys.size(); start += 48) {
            synchronized (ForestLearningStore.class) {
                db.beginTransaction();
                try {
                    for (int index = start; index < Math.min(keys.size(), start + 48); index++) {
                        String key = keys.get(index);
                        // Missing or non-numeric companions read as 0. The revision is raised to
                        // at least 1 and acked is capped at it: no revision with acked 3 gives
                        // revision 1 and acked 1, while revision 5 with acked 2 stays unacked at 5
                        // and 2.
                        long revision = toLong(all.get(key + ":revision"));
                        long acked = toLong(all.get(key + ":acked"));
                        String lesson = key.substring(prefix.length());
                        // CONFLICT_IGNORE keeps any row already in the database, and a failed
                        // insert counts as an error only when no row exists afterwards.
                        if (db.insertWithOnConflict("progress", null,
                                progressValues(owner, lesson, (String) all.get(key), Math.max(1, revision),
                                        Math.min(Math.max(1, revision), acked)),
                                SQLiteDatabase.CONFLICT_IGNORE) < 0)
                            if (getProgress(owner, lesson) == null)
                                throw new SQLException("Legacy progress was not migrated");
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                version.incrementAndGet();
            }
        }
        // A key and its companions are removed only if the stored string still equals the
        // snapshot, so a value written during migration is kept.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys)
            if (all.get(key).equals(preferences.getString(key, null)))
                editor.remove(key).remove(key + ":revision").remove(key + ":acked");
        // A failed commit throws before the owner is marked migrated, so a later call retries.
        if (!editor.commit())
            throw new IllegalStateException("Legacy learning cleanup was not saved");
        synchronized (this) {
            migratedOwners.add(owner);
        }
    }

    /**
     * Non-numeric values, including null, read as 0.
     */
    public static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }
}
