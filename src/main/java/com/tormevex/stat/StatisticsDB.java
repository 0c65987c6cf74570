/*
 * Keeps pending stats lines in one SQLCipher table whose auto-increment ids give arrival order. A
 * caller reads a batch with queryOldestBatch, uploads it, then passes the returned last id to
 * deleteBeforeId; lines pushed meanwhile get higher ids and survive. Every method synchronizes on
 * the instance.
 */
package com.tormevex.stat;

import android.content.ContentValues;
import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/** The stats log rows waiting for upload, oldest first by id. */
public class StatisticsDB {
    private static final String TABLE = "stat_log";
    private final SQLiteDatabase db;

    public StatisticsDB(SQLiteDatabase db) {
        this.db = db;
        // IF NOT EXISTS makes building a second StatisticsDB on the same database harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT NOT NULL)");
    }

    public synchronized long push(String log) {
        ContentValues values = new ContentValues();
        values.put("log", log);
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(TABLE, null, values);
    }

    public synchronized int count() {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, new String[0])) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized void deleteOldest(int n) {
        // SQLite treats a negative LIMIT as no limit, so a negative n deletes every row and zero
        // deletes none.
        db.execSQL("DELETE FROM " + TABLE + " WHERE id IN (SELECT id FROM " + TABLE + " ORDER BY id LIMIT ?)",
                new Object[]{n});
    }

    public synchronized void deleteBeforeId(long id) {
        // Inclusive bound: a batch of ids 5, 6 and 7 reports 7, and deleteBeforeId(7) removes all
        // three.
        db.delete(TABLE, "id <= ?", new String[]{String.valueOf(id)});
    }

    public synchronized void deleteAll() {
        db.delete(TABLE, null, null);
    }

    /** {last id, rows joined by newlines} of the oldest n rows; null when there are none. */
    public synchronized String[] queryOldestBatch(int n) {
        try (Cursor c = db.rawQuery("SELECT id, log FROM " + TABLE + " ORDER BY id LIMIT ?", new String[]{String.valueOf(n)})) {
            long last = -1;
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                last = c.getLong(0);
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(c.getString(1));
            }
            // Example: rows 3 "a" and 4 "b" give {"4", "a\nb"}.
            return last < 0 ? null : new String[]{String.valueOf(last), sb.toString()};
        }
    }
}
