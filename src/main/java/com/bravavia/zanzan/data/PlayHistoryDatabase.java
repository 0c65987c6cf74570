/*
 * Keeps per-owner playback history in a SQLCipher database with two tables sharing the same
 * columns. audio_history holds one row per owner, content type and content id with the latest
 * position. episode_history adds chapter_index to the key, so each chapter keeps its own progress.
 * save writes both tables in one transaction. Reads use baseSelect on the audio table, and episode
 * reads swap its FROM clause. sync_status FLAG_ON marks a row as waiting for upload: listUnsynced
 * returns such rows and markSynced clears them. The public methods that touch the shared instance
 * are synchronized, so their calls run one at a time.
 */
package com.bravavia.zanzan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tormevex.base.storage.SecureSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlayHistoryDatabase extends SecureSQLiteOpenHelper {

    public static final String DATABASE_NAME = "secure_gd_audio_v1.db";
    /**
     * onUpgrade has steps for versions below 3 and below 4; raising this number needs a matching
     * new step there.
     */
    public static final int DATABASE_VERSION = 4;
    /**
     * finished and sync_status are stored only as these two values; save and readRecord turn any
     * value other than FLAG_ON into FLAG_OFF, except readRecord's syncStatus.
     */
    public static final int FLAG_OFF = 0, FLAG_ON = 1;
    public static final String AUDIO_TABLE = "audio_history";
    /**
     * Temporary name used only inside migrateToV3, which renames it to AUDIO_TABLE before the
     * transaction ends.
     */
    public static final String AUDIO_TABLE_V3 = "audio_history_v3";
    public static final String EPISODE_TABLE = "episode_history";
    /**
     * Filled lazily by getInstance; every later call returns this object.
     */
    public static PlayHistoryDatabase instance;

    public PlayHistoryDatabase(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Wraps the application context, so the helper never keeps an Activity alive. Once the
     * instance exists, the context argument of later calls is ignored.
     */
    public static synchronized PlayHistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PlayHistoryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the exact string "drama" is kept; null, "Drama" or anything else becomes "audio". Every
     * write and lookup goes through this, so stored and queried types always match.
     */
    public static String toContentType(String value) {
        return "drama".equals(value) ? "drama" : "audio";
    }

    /**
     * A null or empty key returns without touching the database. Both deletes share one
     * transaction, so the two tables are cleared together or not at all.
     */
    public synchronized void deleteByOwner(String ownerKey) {
        if (isEmpty(ownerKey)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(AUDIO_TABLE, "owner_key=?", new String[]{ownerKey});
            db.delete(EPISODE_TABLE, "owner_key=?", new String[]{ownerKey});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install creates the audio table straight under its final name, so no migration
        // runs.
        createAudioTable(db, AUDIO_TABLE);
        createEpisodeTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run one after another: an install at version 1 or 2 runs migrateToV3 and then the
        // version 4 step, while version 3 runs only the version 4 step.
        if (oldVersion < 3) {
            migrateToV3(db);
        }
        if (oldVersion < 4) {
            // IF NOT EXISTS in createEpisodeTable lets this step run even when the table already
            // exists.
            createEpisodeTable(db);
            // Seeds the episode table with one row per audio row, at that row's chapter_index. A
            // row is marked finished if its flag is set or its position has reached a positive
            // duration. For example, duration 600 and position 600 gives 1, while duration 0 keeps
            // the flag as it was. OR IGNORE keeps any episode row that already has the same key.
            db.execSQL("INSERT OR IGNORE INTO " + EPISODE_TABLE
                    + " SELECT owner_key,content_type,content_id,title,cover_url,chapter_index,"
                    + "position_sec,duration_sec,"
                    + "CASE WHEN finished=" + FLAG_ON + " OR (duration_sec>0 AND position_sec>=duration_sec) THEN "
                    + FLAG_ON + " ELSE " + FLAG_OFF + " END,update_time,sync_status FROM " + AUDIO_TABLE);
        }
    }

    public final void createAudioTable(SQLiteDatabase db, String table) {
        // Has no IF NOT EXISTS, so it fails if the table already exists; migrateToV3 drops its
        // temporary table first for this reason. The primary key allows one row per owner, type
        // and id.
        db.execSQL("CREATE TABLE " + table + " ("
                + "owner_key TEXT NOT NULL,"
                + "content_type TEXT NOT NULL,"
                + "content_id TEXT NOT NULL,"
                + "title TEXT,"
                + "cover_url TEXT,"
                + "chapter_index INTEGER NOT NULL DEFAULT 1,"
                + "position_sec INTEGER NOT NULL DEFAULT 0,"
                + "duration_sec INTEGER NOT NULL DEFAULT 0,"
                + "finished INTEGER NOT NULL DEFAULT 0,"
                + "update_time INTEGER NOT NULL DEFAULT 0,"
                + "sync_status INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY(owner_key,content_type,content_id)"
                + ")");
        // Serves queryHistory and findLatestForOwner, which filter by owner and sort by
        // update_time descending.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + table + "_owner_time ON " + table
                + "(owner_key,update_time DESC)");
        // Serves listUnsynced, which filters by owner and sync_status.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + table + "_owner_sync ON " + table
                + "(owner_key,sync_status,update_time)");
    }

    public final void createEpisodeTable(SQLiteDatabase db) {
        // chapter_index is part of the key and has no default, so every insert must supply it;
        // save always does, with a value of at least 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + EPISODE_TABLE + " ("
                + "owner_key TEXT NOT NULL,"
                + "content_type TEXT NOT NULL,"
                + "content_id TEXT NOT NULL,"
                + "title TEXT,"
                + "cover_url TEXT,"
                + "chapter_index INTEGER NOT NULL,"
                + "position_sec INTEGER NOT NULL DEFAULT 0,"
                + "duration_sec INTEGER NOT NULL DEFAULT 0,"
                + "finished INTEGER NOT NULL DEFAULT 0,"
                + "update_time INTEGER NOT NULL DEFAULT 0,"
                + "sync_status INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY(owner_key,content_type,content_id,chapter_index)"
                + ")");
    }

    // Rebuilds the old audio table in the v3 layout, copying the old rows under the current owner key.
    public final void migrateToV3(SQLiteDatabase db) {
        // The whole rebuild runs in one transaction. If any step throws, endTransaction runs
        // without success and rolls everything back, so the old table stays as it was.
        db.beginTransaction();
        try {
            // Clears a temporary table left by an earlier attempt, since createAudioTable would
            // fail on it.
            db.execSQL("DROP TABLE IF EXISTS " + AUDIO_TABLE_V3);
            createAudioTable(db, AUDIO_TABLE_V3);
            // With no old table, only the rename below runs, which leaves an empty audio table in
            // the v3 layout.
            if (tableExists(db, AUDIO_TABLE)) {
                // Older layouts may lack content_type; every row from them is then stored as
                // "audio".
                boolean hasContentType = hasColumn(db, AUDIO_TABLE, "content_type");
                // The old rows have no owner column, so all of them are given this one userKey.
                String ownerKey = ProfileStore.currentSession().userKey;
                // Maps album_id to content_id. Drama chapters are kept, raised to at least 1 (3
                // stays 3, 0 becomes 1). Audio chapters are shifted up by one (0 becomes 1, 4
                // becomes 5, null becomes 1). position_ms is turned into whole seconds by integer
                // division (61500 becomes 61) with negatives clamped to 0. Duration, finished and
                // sync_status start at 0. With OR REPLACE, when two old rows map to the same key
                // only one of them remains.
                db.execSQL("INSERT OR REPLACE INTO " + AUDIO_TABLE_V3
                                + "(owner_key,content_type,content_id,title,cover_url,chapter_index,position_sec,"
                                + "duration_sec,finished,update_time,sync_status) "
                                + "SELECT ?,"
                                + (hasContentType
                                ? "CASE WHEN content_type='drama' THEN 'drama' ELSE 'audio' END"
                                : "'audio'")
                                + ",album_id,title,cover_url,"
                                + (hasContentType
                                ? "CASE WHEN content_type='drama' THEN MAX(COALESCE(chapter_index,1),1) ELSE MAX(COALESCE(chapter_index,0)+1,1) END"
                                : "MAX(COALESCE(chapter_index,0)+1,1)")
                                + ",MAX(COALESCE(position_ms,0)/1000,0),0,0,COALESCE(update_time,0),0 "
                                + "FROM " + AUDIO_TABLE,
                        new Object[]{ownerKey});
                // The old table must be gone before the rename can take its name.
                db.execSQL("DROP TABLE " + AUDIO_TABLE);
            }
            // The rename makes the rebuilt table the live audio table.
            db.execSQL("ALTER TABLE " + AUDIO_TABLE_V3 + " RENAME TO " + AUDIO_TABLE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the item to both tables and returns the update_time it stored.
     */
    public synchronized long save(HistoryItem item) {
        // Returns 0 without writing when the item, its owner key or its content id is missing, so
        // 0 means nothing was saved.
        if (item == null || isEmpty(item.ownerKey) || isEmpty(item.contentId)) {
            return 0;
        }

        SQLiteDatabase db = getWritableDatabase();
        // Reads the stored time for this item, or 0 if none is stored. If the stored time is 1500
        // and the clock reads 1000, the new time becomes 1501, so each save gets a time different
        // from any earlier one that markSynced might be matching.
        long oldTime = queryUpdateTime(db, item.ownerKey, item.contentType, item.contentId);
        // update_time always moves forward for the same item
        long now = Math.max(System.currentTimeMillis(), oldTime + 1);

        ContentValues values = new ContentValues();
        values.put("owner_key", item.ownerKey);
        values.put("content_type", toContentType(item.contentType));
        values.put("content_id", item.contentId);
        values.put("title", item.title);
        values.put("cover_url", item.coverUrl);
        // Values are clamped on the way in: a chapter below 1 is stored as 1, and negative
        // positions or durations are stored as 0.
        values.put("chapter_index", Math.max(1, item.chapterIndex));
        values.put("position_sec", Math.max(0, item.positionSec));
        values.put("duration_sec", Math.max(0, item.durationSec));
        // Only exactly FLAG_ON counts; a value such as 2 is stored as FLAG_OFF.
        values.put("finished", item.finished == FLAG_ON ? FLAG_ON : FLAG_OFF);
        values.put("update_time", now);
        // The caller decides whether this save is queued for upload; FLAG_ON makes the row show up
        // in listUnsynced.
        values.put("sync_status", item.syncStatus == FLAG_ON ? FLAG_ON : FLAG_OFF);

        db.beginTransaction();
        try {
            // Replacing on the primary key keeps one audio row per item and overwrites its
            // previous chapter and position.
            db.insertWithOnConflict(AUDIO_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The episode row gets the same values, but its key also includes chapter_index, so
            // other chapters keep their own rows.
            ContentValues episodeValues = new ContentValues(values);
            // Uses the item's unclamped fields. With duration 300 and position 300, the episode
            // row is stored as finished even when item.finished is 0, while the audio row stays 0.
            boolean fullFinished = item.finished == FLAG_ON
                    || (item.durationSec > 0 && item.positionSec >= item.durationSec);
            episodeValues.put("finished", fullFinished ? FLAG_ON : FLAG_OFF);
            db.insertWithOnConflict(EPISODE_TABLE, null, episodeValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Writes the stored time back onto the caller's item, so it can be passed to markSynced
        // later. positionMs is an int product, so it holds positions up to 2,147,483 seconds.
        item.updateTime = now;
        item.positionMs = item.positionSec * 1000;
        return now;
    }

    /**
     * Returns the owner's most recently updated item, across all types when contentType is empty,
     * or null when the owner has no rows.
     */
    public synchronized HistoryItem findLatestForOwner(String ownerKey, String contentType) {
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder(" WHERE owner_key=?");
            List<String> args = new ArrayList<>();
            args.add(ownerKey);
            if (!isEmpty(contentType)) {
                where.append(" AND content_type=?");
                // The type is normalised the same way save stores it.
                args.add(toContentType(contentType));
            }
            cursor = getReadableDatabase().rawQuery(baseSelect() + where
                    + " ORDER BY update_time DESC LIMIT 1", args.toArray(new String[0]));
            return cursor.moveToFirst() ? readRecord(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reuses baseSelect by swapping the table in its FROM clause; both tables list the same
     * columns in the same order, so readRecord reads either one. Returns null when that chapter
     * has no row.
     */
    public synchronized HistoryItem findEpisode(String ownerKey, String contentType,
                                                 String contentId, int chapterIndex) {
        // The chapter number is bound as a string.
        Cursor cursor = getReadableDatabase().rawQuery(baseSelect()
                        .replace(" FROM " + AUDIO_TABLE, " FROM " + EPISODE_TABLE)
                        + " WHERE owner_key=? AND content_type=? AND content_id=? AND chapter_index=?",
                new String[]{ownerKey, toContentType(contentType), contentId,
                        String.valueOf(chapterIndex)});
        try {
            return cursor.moveToFirst() ? readRecord(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every stored chapter of one item in ascending chapter order, or an empty list when
     * there is none.
     */
    public synchronized List<HistoryItem> listEpisodes(String ownerKey, String contentType,
                                                       String contentId) {
        List<HistoryItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(baseSelect()
                        .replace(" FROM " + AUDIO_TABLE, " FROM " + EPISODE_TABLE)
                        + " WHERE owner_key=? AND content_type=? AND content_id=? ORDER BY chapter_index",
                new String[]{ownerKey, toContentType(contentType), contentId});
        try {
            while (cursor.moveToNext()) {
                list.add(readRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads the single aggregate row for one item from the audio table, or returns null when there
     * is none.
     */
    public synchronized HistoryItem findHistory(String ownerKey, String contentType, String contentId) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(baseSelect()
                            + " WHERE owner_key=? AND content_type=? AND content_id=? LIMIT 1",
                    new String[]{ownerKey, toContentType(contentType), contentId});
            return cursor.moveToFirst() ? readRecord(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Newest first; a limit of 0 or less means 100 rows.
     */
    public synchronized List<HistoryItem> listByOwner(String ownerKey, int limit) {
        return queryHistory("owner_key=?", new String[]{ownerKey}, limit);
    }

    /**
     * Returns only rows still marked FLAG_ON, newest first.
     */
    public synchronized List<HistoryItem> listUnsynced(String ownerKey, int limit) {
        return queryHistory("owner_key=? AND sync_status=?",
                new String[]{ownerKey, String.valueOf(FLAG_ON)}, limit);
    }

    /**
     * Clears the flag only when the stored update_time equals the given one. If a save has
     * happened since then, the time has moved on, so nothing matches and the method returns false
     * while the newer row stays queued. Only the audio table is changed; episode rows keep their
     * sync_status.
     */
    public synchronized boolean markSynced(String ownerKey, String contentType, String contentId, long updateTime) {
        ContentValues values = new ContentValues();
        values.put("sync_status", FLAG_OFF);
        int changed = getWritableDatabase().update(AUDIO_TABLE, values,
                "owner_key=? AND content_type=? AND content_id=? AND update_time=?",
                new String[]{ownerKey, toContentType(contentType), contentId, String.valueOf(updateTime)});
        return changed > 0;
    }

    /**
     * The where fragment is pasted into the SQL and its values are bound from args. The limit is
     * appended as a number: 20 gives LIMIT 20, while 0 or -1 gives LIMIT 100.
     */
    public final List<HistoryItem> queryHistory(String where, String[] args, int limit) {
        List<HistoryItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(baseSelect()
                            + " WHERE " + where
                            + " ORDER BY update_time DESC LIMIT " + (limit > 0 ? limit : 100),
                    args);
            while (cursor.moveToNext()) {
                list.add(readRecord(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Runs on the handle the caller passes in; save passes its writable database. Returns 0 when
     * no row exists, which save then treats as the oldest possible time.
     */
    public final long queryUpdateTime(SQLiteDatabase db, String ownerKey, String contentType, String contentId) {
        Cursor cursor = db.rawQuery("SELECT update_time FROM " + AUDIO_TABLE
                        + " WHERE owner_key=? AND content_type=? AND content_id=? LIMIT 1",
                new String[]{ownerKey, toContentType(contentType), contentId});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads columns by position, so it depends on the column order set in baseSelect. It applies
     * the same clamps as save, but copies syncStatus unchanged.
     */
    public final HistoryItem readRecord(Cursor cursor) {
        HistoryItem item = new HistoryItem();
        item.ownerKey = cursor.getString(0);
        item.contentType = cursor.getString(1);
        item.contentId = cursor.getString(2);
        item.title = cursor.getString(3);
        item.coverUrl = cursor.getString(4);
        item.chapterIndex = Math.max(1, cursor.getInt(5));
        item.positionSec = Math.max(0, cursor.getInt(6));
        item.durationSec = Math.max(0, cursor.getInt(7));
        item.finished = cursor.getInt(8) == FLAG_ON ? FLAG_ON : FLAG_OFF;
        item.updateTime = cursor.getLong(9);
        item.syncStatus = cursor.getInt(10);
        // Derived from the seconds read here; it is not a stored column.
        item.positionMs = item.positionSec * 1000;
        return item;
    }

    /**
     * Column positions 0 to 10 here are the indexes readRecord uses. The episode queries look for
     * the exact text " FROM " plus the table name, so this suffix must keep that form.
     */
    public final String baseSelect() {
        return "SELECT owner_key,content_type,content_id,title,cover_url,chapter_index,"
                + "position_sec,duration_sec,finished,update_time,sync_status "
                + "FROM " + AUDIO_TABLE;
    }

    /**
     * Looks the name up in sqlite_master; only a table of that name counts.
     */
    public final boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public final boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * A mutable record used both as input to save and as the result of every read. chapterIndex
     * starts at 1, which matches the stored minimum.
     */
    public static class HistoryItem {
        public String ownerKey;
        public String contentType;
        public String contentId;
        public String title;
        public String coverUrl;
        public int chapterIndex = 1;
        public int positionSec;
        public int durationSec;
        public int finished;
        public long updateTime;
        public int syncStatus;
        /**
         * Filled from positionSec by save and readRecord; save never reads it.
         */
        public int positionMs;

        /**
         * The same test as isEmpty, inverted, applied to contentId.
         */
        public boolean hasContentId() {
            return contentId != null && contentId.length() > 0;
        }

        /**
         * Copies field by field; the string fields share the same objects as the source.
         */
        public HistoryItem copy() {
            HistoryItem other = new HistoryItem();
            other.ownerKey = ownerKey;
            other.contentType = contentType;
            other.contentId = contentId;
            other.title = title;
            other.coverUrl = coverUrl;
            other.chapterIndex = chapterIndex;
            other.positionSec = positionSec;
            other.durationSec = durationSec;
            other.finished = finished;
            other.updateTime = updateTime;
            other.syncStatus = syncStatus;
            other.positionMs = positionMs;
            return other;
        }
    }
}
