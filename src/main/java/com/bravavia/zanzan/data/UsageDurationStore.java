/*
 * Records how long each user spends per day in an encrypted SQLite table, with one row per user
 * and day enforced by a unique index. addDuration reads that day's row and either adds to it or
 * inserts a new row with a random client UUID. It then asks DataSyncManager to schedule an upload
 * of the table. Readers return one day, today in milliseconds or whole minutes, or a sum over a
 * day range. Days are yyyyMMdd integers in the device's default time zone, and getInstance builds
 * one shared instance lazily.
 */
package com.bravavia.zanzan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tormevex.base.storage.SecureSQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class UsageDurationStore {
    public static final String DB_NAME = "secure_usage_duration_v1.db";
    public static final int DB_VERSION = 2;
    public static final String TABLE_NAME = "usage_duration";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_DURATION_MS = "durationMs";
    public static final String COLUMN_UPDATE_TIME = "updateTime";
    public static final String COLUMN_CLIENT_UUID = "client_uuid";
    public static final String COLUMN_SYNC_STATUS = "sync_status";

    /**
     * SimpleDateFormat is not thread-safe, so today() formats under a lock on this object.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile UsageDurationStore instance;

    public final Context context;
    public final UsageDbHelper dbHelper;

    public UsageDurationStore(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        this.context = context.getApplicationContext();
        this.dbHelper = new UsageDbHelper(this.context);
    }

    public static UsageDurationStore getInstance(Context context) {
        if (instance == null) {
            synchronized (UsageDurationStore.class) {
                if (instance == null) {
                    instance = new UsageDurationStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static int today() {
        synchronized (DATE_FORMAT) {
            // Yields an eight-digit number whose numeric order matches calendar order, which the
            // range query relies on.
            return Integer.parseInt(DATE_FORMAT.format(new Date()));
        }
    }

    /**
     * Synchronized so the read-then-write below cannot interleave between two callers on this
     * instance and insert the same day twice.
     */
    public synchronized void addDuration(String userId, long deltaMs) {
        if (userId == null) {
            // Null becomes the empty string, because a stored NULL would never equal the bound
            // parameter and each call would miss the existing row.
            userId = "";
        }
        // Zero or negative deltas change nothing and schedule no upload.
        if (deltaMs <= 0) {
            return;
        }

        int day = today();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long now = System.currentTimeMillis();

        long id = -1;
        long current = 0;
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{COLUMN_ID, COLUMN_DURATION_MS},
                COLUMN_USER_ID + "=? AND " + COLUMN_DAY + "=?",
                new String[]{userId, String.valueOf(day)},
                null,
                null,
                null
        );
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                current = cursor.getLong(1);
            }
        } finally {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_UPDATE_TIME, now);
        // AUTOINCREMENT ids start at 1, so id stays -1 only when no row was found; for example,
        // 120000 stored plus a delta of 30000 writes 150000.
        if (id > 0) {
            values.put(COLUMN_DURATION_MS, current + deltaMs);
            db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        } else {
            values.put(COLUMN_USER_ID, userId);
            values.put(COLUMN_DAY, day);
            values.put(COLUMN_DURATION_MS, deltaMs);
            // With the dashes removed, the UUID is 32 hex characters.
            values.put(COLUMN_CLIENT_UUID, UUID.randomUUID().toString().replace("-", ""));
            db.insert(TABLE_NAME, null, values);
        }
        // Reached on both the update and the insert path.
        DataSyncManager.getInstance().scheduleUpload(context, TABLE_NAME);
    }

    public long getDuration(String userId, int day) {
        if (userId == null) {
            userId = "";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{COLUMN_DURATION_MS},
                COLUMN_USER_ID + "=? AND " + COLUMN_DAY + "=?",
                new String[]{userId, String.valueOf(day)},
                null,
                null,
                null
        );
        try {
            if (cursor.moveToFirst()) {
                // A missing row reads as zero duration.
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    public SQLiteDatabase writableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    public int getTodayMinutes(String userId) {
        // Integer division truncates, so 119999 ms reports 1 minute.
        return (int) (getTodayDuration(userId) / 60000);
    }

    public long getTodayDuration(String userId) {
        return getDuration(userId, today());
    }

    /**
     * Both bounds are inclusive yyyyMMdd days.
     */
    public long getDurationInRange(String userId, int startDay, int endDay) {
        if (userId == null) {
            userId = "";
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT SUM(" + COLUMN_DURATION_MS + ") FROM " + TABLE_NAME
                        + " WHERE " + COLUMN_USER_ID + "=? AND " + COLUMN_DAY + ">=? AND " + COLUMN_DAY + "<=?",
                new String[]{userId, String.valueOf(startDay), String.valueOf(endDay)}
        );
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the database through SecureSQLiteOpenHelper under DB_NAME, and files older than
     * DB_VERSION go through onUpgrade.
     */
    public static class UsageDbHelper extends SecureSQLiteOpenHelper {
        public UsageDbHelper(Context context) {
            super(context, DB_NAME, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_USER_ID + " TEXT, " +
                    COLUMN_DAY + " INTEGER NOT NULL, " +
                    COLUMN_DURATION_MS + " INTEGER NOT NULL DEFAULT 0, " +
                    COLUMN_UPDATE_TIME + " INTEGER NOT NULL DEFAULT 0, " +
                    COLUMN_CLIENT_UUID + " TEXT DEFAULT '', " +
                    COLUMN_SYNC_STATUS + " INTEGER NOT NULL DEFAULT 0" +
                    ")";
            db.execSQL(sql);
            // The unique index on userId and day backs the one-row-per-day lookups in addDuration
            // and getDuration.
            db.execSQL("CREATE UNIQUE INDEX uk_user_day ON " + TABLE_NAME + "(" + COLUMN_USER_ID + "," + COLUMN_DAY + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 tables lack the client UUID and sync status columns; each ALTER sits in
            // its own try, so a failure of one, such as a column already present, does not stop
            // the other.
            if (oldVersion < 2) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CLIENT_UUID + " TEXT DEFAULT ''");
                } catch (Exception ignored) {
                }
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SYNC_STATUS + " INTEGER DEFAULT 0");
                } catch (Exception ignored) {
                }
            }
        }
    }
}
