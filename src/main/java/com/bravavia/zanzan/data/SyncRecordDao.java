/*
 * Reads and writes the rows of two local tables that take part in sync, behavior_log and
 * usage_duration. queryRecords selects one user's rows changed after a given time, oldest first
 * and capped by a limit, and turns them into JSONObjects with snake_case keys. insertRecord writes
 * a JSONObject with the same keys back into the matching table. Behavior logs are deduplicated by
 * client_uuid, while usage durations keep one row per user and day and keep the newer updateTime.
 * An unknown table name yields an empty list on read and is ignored on write.
 */
package com.bravavia.zanzan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONObject;

public final class SyncRecordDao {

    // ==================== behavior_log ====================

    public static List<JSONObject> queryBehaviorLogs(Context context, String userId,
                                                      long lastSyncTime, int limit) {
        List<JSONObject> result = new ArrayList<>();
        SQLiteDatabase db = BehaviorLogDatabase.getInstance(context).getWritableDatabase();
        // updateTime>? is strict, so rows stamped exactly at lastSyncTime are left out; the limit
        // is bound as a string parameter like the others.
        Cursor cursor = db.rawQuery(
                "SELECT client_uuid,operateType,target,content,remark,updateTime,updateDay,sync_status"
                        + " FROM behavior_log WHERE userId=? AND updateTime>? ORDER BY updateTime ASC LIMIT ?",
                new String[]{userId, String.valueOf(lastSyncTime), String.valueOf(limit)});
        // Any exception while reading stops the loop quietly and returns the rows built so far;
        // the cursor is closed either way.
        try {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("user_id", userId);
                // Null text columns become empty strings through getStringOrEmpty, so the JSON
                // always has these keys.
                obj.put("client_uuid", getStringOrEmpty(cursor, 0));
                obj.put("operate_type", getStringOrEmpty(cursor, 1));
                obj.put("target", getStringOrEmpty(cursor, 2));
                obj.put("content", getStringOrEmpty(cursor, 3));
                obj.put("remark", getStringOrEmpty(cursor, 4));
                obj.put("update_time", cursor.getLong(5));
                obj.put("update_day", cursor.getInt(6));
                obj.put("sync_status", cursor.getInt(7));
                result.add(obj);
            }
        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }
        return result;
    }

    // ==================== usage_duration ====================

    public static List<JSONObject> queryUsageDurations(Context context, String userId,
                                                        long lastSyncTime, int limit) {
        List<JSONObject> result = new ArrayList<>();
        SQLiteDatabase db = UsageDurationStore.getInstance(context).writableDatabase();
        // Same query shape as behavior_log: this user only, strictly after lastSyncTime, ordered
        // by updateTime and limited.
        Cursor cursor = db.rawQuery(
                "SELECT client_uuid,day,durationMs,updateTime,sync_status"
                        + " FROM usage_duration WHERE userId=? AND updateTime>? ORDER BY updateTime ASC LIMIT ?",
                new String[]{userId, String.valueOf(lastSyncTime), String.valueOf(limit)});
        try {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("user_id", userId);
                obj.put("client_uuid", getStringOrEmpty(cursor, 0));
                obj.put("day", cursor.getInt(1));
                obj.put("duration_ms", cursor.getLong(2));
                obj.put("update_time", cursor.getLong(3));
                obj.put("sync_status", cursor.getInt(4));
                result.add(obj);
            }
        } catch (Exception ignored) {
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 生成新的客户端UUID
     */
    public static String newClientUuid() {
        // Gives 32 hex characters: a random UUID with its four dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 批量查询需要同步的数据（按表名分发）
     */
    public static List<JSONObject> queryRecords(Context context, String table, String userId,
                                                 long lastSyncTime, int limit) {
        // Any table name other than the two handled ones returns an empty list.
        switch (table) {
            case "behavior_log":
                return queryBehaviorLogs(context, userId, lastSyncTime, limit);
            case "usage_duration":
                return queryUsageDurations(context, userId, lastSyncTime, limit);
            default:
                return new ArrayList<>();
        }
    }

    public static String getStringOrEmpty(Cursor cursor, int columnIndex) {
        String value = cursor.getString(columnIndex);
        return value == null ? "" : value;
    }

    public static void insertBehaviorLog(Context context, JSONObject record) {
        SQLiteDatabase db = BehaviorLogDatabase.getInstance(context).getWritableDatabase();
        String uuid = record.optString("client_uuid");

        // 去重：检查 client_uuid 是否已存在
        Cursor check = db.rawQuery("SELECT 1 FROM behavior_log WHERE client_uuid=?", new String[]{uuid});
        boolean exists;
        try {
            exists = check.moveToFirst();
        } finally {
            check.close();
        }
        // Returning here makes receiving the same record twice a no-op.
        if (exists) return;

        ContentValues values = new ContentValues();
        values.put("client_uuid", uuid);
        values.put("userId", record.optString("user_id"));
        values.put("operateType", record.optString("operate_type"));
        values.put("target", record.optString("target"));
        values.put("content", record.optString("content"));
        values.put("remark", record.optString("remark"));
        // Missing numeric fields default to 0 through optLong and optInt.
        values.put("updateTime", record.optLong("update_time"));
        values.put("updateDay", record.optInt("update_day"));
        values.put("sync_status", record.optInt("sync_status"));
        db.insert("behavior_log", null, values);
    }

    /**
     * 插入一条同步下来的数据（按表名分发）
     */
    public static void insertRecord(Context context, String table, JSONObject record) {
        // Records for any other table are dropped without error.
        switch (table) {
            case "behavior_log":
                insertBehaviorLog(context, record);
                break;
            case "usage_duration":
                upsertUsageDuration(context, record);
                break;
        }
    }

    /**
     * Rows are keyed by user and day, not by client_uuid, and an update overwrites the stored
     * client_uuid with the incoming one.
     */
    public static void upsertUsageDuration(Context context, JSONObject record) {
        SQLiteDatabase db = UsageDurationStore.getInstance(context).writableDatabase();
        int day = record.optInt("day");
        String uid = record.optString("user_id");
        long serverTime = record.optLong("update_time", 0);

        Cursor exist = db.rawQuery("SELECT updateTime FROM usage_duration WHERE userId=? AND day=?",
                new String[]{uid, String.valueOf(day)});
        // Stays -1 when no row exists for this user and day, which sends the record to insert
        // below.
        long localTime = -1;
        try {
            if (exist.moveToFirst()) {
                localTime = exist.getLong(0);
            }
        } finally {
            exist.close();
        }

        // 本地记录不比传入的旧时跳过
        if (localTime >= 0 && serverTime <= localTime) return;

        // Reaching this point means no row exists or the incoming time is newer. With a local
        // updateTime of 1000, an incoming 1001 updates the row, while 1000 or 900 has already
        // returned above.
        ContentValues values = new ContentValues();
        values.put("client_uuid", record.optString("client_uuid"));
        values.put("userId", uid);
        values.put("day", day);
        values.put("durationMs", record.optLong("duration_ms"));
        values.put("updateTime", serverTime);
        values.put("sync_status", record.optInt("sync_status"));

        // An update happens only when a row was found, so there is still one row per user and day.
        if (localTime >= 0) {
            db.update("usage_duration", values, "userId=? AND day=?",
                    new String[]{uid, String.valueOf(day)});
        } else {
            db.insert("usage_duration", null, values);
        }
    }
}
