/*
 * Keeps a table of locally cached media items keyed by a cache id, in an encrypted SQLite database
 * whose open helper is this class, shared as one synchronized instance. saveItem inserts or
 * replaces a CacheItem by cache id. The readers append clauses to selectAllSql and map rows with
 * readRow, which reads by column position, so both must list columns in the same order. All the
 * read and write methods catch exceptions and answer with an empty list, null, false or 0, or do
 * nothing, instead of throwing.
 */
package com.bravavia.zanzan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tormevex.base.storage.SecureSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * 缓存数据库（SQLCipher版）
 *
 * 特点：
 * - v2 起新增字段：ep_no/subtitle_path/cover_path
 */
public class CacheDatabase extends SecureSQLiteOpenHelper {

    /**
     * Row holder: id maps to content_id, and updateTime is only filled when a row is read back.
     */
    public static class CacheItem {
        /** 缓存唯一标识 */
        public String cacheId;
        /** 内容类型（如 audio） */
        public String contentType;
        /** 内容 id */
        public String id;
        /** 集序号 */
        public int epNo;
        /** 标题 */
        public String title;
        /** 封面原始 URL */
        public String coverUrl;
        /** 媒体本地文件路径 */
        public String localPath;
        /** 字幕本地路径 */
        public String subtitlePath;
        /** 封面本地路径 */
        public String coverPath;
        /**
         * Added across all rows by getTotalSizeBytes.
         */
        public long sizeBytes;
        /**
         * saveItem ignores this field and writes the current time instead.
         */
        public long updateTime;

        /**
         * Null-safe: a null contentType gives false.
         */
        public boolean isAudio() {
            return "audio".equals(contentType);
        }
    }

    public static final String DB_NAME = "secure_gd_cache_v1.db";
    public static final int DB_VERSION = 2;
    public static final String TABLE_NAME = "cache_item";

    public static CacheDatabase instance;

    /**
     * Synchronized on the class, so concurrent first calls create one instance; only the first
     * call's context is used.
     */
    public static synchronized CacheDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public CacheDatabase(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New databases get the version-2 columns directly; cache_id as PRIMARY KEY is what lets
        // saveItem replace by id.
        String sql = "CREATE TABLE " + TABLE_NAME + " (" +
                "cache_id TEXT PRIMARY KEY," +
                "content_type TEXT," +
                "content_id TEXT," +
                "ep_no INTEGER," +
                "title TEXT, cover_url TEXT," +
                "local_path TEXT," +
                "subtitle_path TEXT," +
                "cover_path TEXT," +
                "size_bytes INTEGER," +
                "update_time INTEGER" +
                ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases below version 2 get ep_no, subtitle_path and cover_path, each added on
        // its own.
        if (oldVersion < 2) {
            addColumn(db, "ep_no", "INTEGER");
            addColumn(db, "subtitle_path", "TEXT");
            addColumn(db, "cover_path", "TEXT");
        }
    }

    /** 添加列（忽略执行错误） */
    public final void addColumn(SQLiteDatabase db, String columnName, String dataType) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnName + " " + dataType);
        } catch (Exception e) {
            // 忽略列已存在等错误
        }
    }

    public void saveItem(CacheItem item) {
        // Items without a cache id are dropped silently, since cache_id is the key.
        if (item == null || item.cacheId == null || item.cacheId.isEmpty()) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_CACHE_ID, item.cacheId);
            values.put(COL_CONTENT_TYPE, item.contentType);
            values.put(COL_CONTENT_ID, item.id);
            values.put(COL_EP_NO, item.epNo);
            values.put(COL_TITLE, item.title);
            values.put(COL_COVER_URL, item.coverUrl);
            values.put(COL_LOCAL_PATH, item.localPath);
            values.put(COL_SUBTITLE_PATH, item.subtitlePath);
            values.put(COL_COVER_PATH, item.coverPath);
            values.put(COL_SIZE_BYTES, item.sizeBytes);
            // The stored time is always the save time, which is why getAll lists the most recently
            // saved item first.
            values.put(COL_UPDATE_TIME, System.currentTimeMillis());
            // CONFLICT_REPLACE turns a save with an existing cache_id into a full overwrite of
            // that row, so saving the same item twice leaves one row.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // ignore
        }
    }

    public static final String COL_CACHE_ID = "cache_id";
    public static final String COL_CONTENT_TYPE = "content_type";
    public static final String COL_CONTENT_ID = "content_id";
    public static final String COL_EP_NO = "ep_no";
    public static final String COL_TITLE = "title";
    public static final String COL_COVER_URL = "cover_url";
    public static final String COL_LOCAL_PATH = "local_path";
    public static final String COL_SUBTITLE_PATH = "subtitle_path";
    public static final String COL_COVER_PATH = "cover_path";
    public static final String COL_SIZE_BYTES = "size_bytes";
    public static final String COL_UPDATE_TIME = "update_time";

    /**
     * Column order 0 to 10 here is the order readRow reads by position; adding or moving a column
     * means changing both together.
     */
    public final String selectAllSql() {
        return "SELECT " +
                    COL_CACHE_ID + "," +
                    COL_CONTENT_TYPE + "," +
                    COL_CONTENT_ID + "," +
                    COL_EP_NO + "," +
                    COL_TITLE + "," +
                    COL_COVER_URL + "," +
                    COL_LOCAL_PATH + "," +
                    COL_SUBTITLE_PATH + "," +
                    COL_COVER_PATH + "," +
                    COL_SIZE_BYTES + "," +
                    COL_UPDATE_TIME +
            " FROM " + TABLE_NAME;
    }

    /**
     * Reads by position, 0 being cache_id and 10 update_time, as listed in selectAllSql.
     */
    public final CacheItem readRow(Cursor c) {
        CacheItem item = new CacheItem();
        item.cacheId = c.getString(0);
        item.contentType = c.getString(1);
        item.id = c.getString(2);
        item.epNo = c.getInt(3);
        item.title = c.getString(4);
        item.coverUrl = c.getString(5);
        item.localPath = c.getString(6);
        item.subtitlePath = c.getString(7);
        item.coverPath = c.getString(8);
        item.sizeBytes = c.getLong(9);
        item.updateTime = c.getLong(10);
        return item;
    }

    /**
     * 查询所有缓存项（按更新时间倒序）
     */
    public List<CacheItem> getAll() {
        // If an error occurs partway through, the rows read so far are returned.
        List<CacheItem> list = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql = selectAllSql() + " ORDER BY " + COL_UPDATE_TIME + " DESC";
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                list.add(readRow(c));
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    public List<CacheItem> getByTypeAndContentId(String contentType, String contentId) {
        List<CacheItem> list = new ArrayList<>();
        // A null contentId returns an empty list at once; matches come in ascending ep_no order.
        if (contentId == null) return list;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql =
                    selectAllSql() + " WHERE " + COL_CONTENT_TYPE + "=?" +
                            " AND " + COL_CONTENT_ID + "=?" +
                            " ORDER BY " + COL_EP_NO + " ASC";
            c = db.rawQuery(sql, new String[]{contentType, contentId});
            while (c.moveToNext()) {
                list.add(readRow(c));
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    public CacheItem getById(String cacheId) {
        // A null id or any error returns null.
        if (cacheId == null) return null;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql = selectAllSql() + " WHERE " + COL_CACHE_ID + "=? LIMIT 1";
            c = db.rawQuery(sql, new String[]{cacheId});
            if (c.moveToFirst()) {
                return readRow(c);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    public boolean existsById(String cacheId) {
        if (cacheId == null) return false;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // SELECT 1 reads no real columns; any match makes moveToFirst true, and an error
            // reports false.
            String sql = "SELECT 1 FROM " + TABLE_NAME + " WHERE " + COL_CACHE_ID + "=? LIMIT 1";
            c = db.rawQuery(sql, new String[]{cacheId});
            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Errors are ignored, so a failed delete looks the same to the caller as a successful one.
     */
    public void deleteById(String cacheId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_NAME, COL_CACHE_ID + "=?", new String[]{cacheId});
        } catch (Exception e) {
            // ignore
        }
    }

    public long getTotalSizeBytes() {
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // SUM over no rows is NULL, so IFNULL makes an empty table report 0.
            String sql = "SELECT IFNULL(SUM(" + COL_SIZE_BYTES + "),0) FROM " + TABLE_NAME;
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }
}
