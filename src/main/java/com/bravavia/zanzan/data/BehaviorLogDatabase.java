/*
 * Stores user action records (type, target, optional content and remark) in an encrypted SQLite
 * table and answers paged, filtered, counted and streak queries over them, all through one shared
 * instance per process. An insert stamps each row with the current millisecond time, a yyyyMMdd
 * day integer and a random client id, then asks DataSyncManager to schedule an upload of the
 * table; the two update methods also schedule one. List reads go through queryPage and counts
 * mostly through countWhere, both built from a selection plus bound arguments, and readRow maps
 * cursor rows to BehaviorLog. The nested open helper creates the schema and migrates older
 * databases up to version 3.
 */
package com.bravavia.zanzan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tormevex.base.storage.SecureSQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * 行为记录数据库
 * 记录用户的各种行为（播放、搜索、登录等）
 */
public class BehaviorLogDatabase {

    public static final String DB_NAME = "secure_behavior_log_v1.db";
    /**
     * Raising this makes the helper run onUpgrade with the stored version as oldVersion, so each
     * new step must sit behind its own oldVersion check.
     */
    public static final int DB_VERSION = 3; // v2: userId字段; v3: client_uuid、sync_status字段
    public static final String TABLE_NAME = "behavior_log";

    // 列名
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_OPERATE_TYPE = "operateType";
    public static final String COLUMN_TARGET = "target";
    public static final String COLUMN_UPDATE_TIME = "updateTime";
    public static final String COLUMN_UPDATE_DAY = "updateDay";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_REMARK = "remark";
    public static final String COLUMN_CLIENT_UUID = "client_uuid";
    public static final String COLUMN_SYNC_STATUS = "sync_status";

    // 操作类型常量
    public static final String TYPE_PLAY = "PLAY";
    public static final String TYPE_SEARCH = "SEARCH";
    public static final String TYPE_CLICK = "CLICK";
    public static final String TYPE_LOGIN = "LOGIN";
    public static final String TYPE_REGISTER = "REGISTER";
    public static final String TYPE_COLLECT = "COLLECT";
    public static final String TYPE_SHARE = "SHARE";
    public static final String TYPE_STUDY = "STUDY";
    public static final String TYPE_EXERCISE = "EXERCISE";
    public static final String TYPE_PAGE_VIEW = "PAGE_VIEW";
    /**
     * Unlike the other types this value is lowercase; the '=' filters below compare it exactly as
     * stored.
     */
    public static final String TYPE_LOOKUP = "lookup";

    // 字段长度限制
    private static final int MAX_OPERATE_TYPE_LENGTH = 20;
    /**
     * Insert cuts operateType to 20 and target to 100 characters; content and remark are stored
     * uncut.
     */
    private static final int MAX_TARGET_LENGTH = 100;

    /**
     * Set once by getInstance; volatile so a thread that reads a non-null value also sees the
     * fully constructed object under double-checked locking.
     */
    public static volatile BehaviorLogDatabase instance;
    /**
     * Holds the encrypted database connection; every read and write in this class goes through it.
     */
    public final BehaviorLogOpenHelper helper;
    /**
     * SimpleDateFormat is not thread-safe, so insertLogWithDetails locks on this object while
     * turning a timestamp into the day key for updateDay.
     */
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    /**
     * Application context, handed to DataSyncManager on each scheduled upload; keeping it instead
     * of the caller's context stops the singleton from retaining a short-lived component.
     */
    public final Context context;

    public BehaviorLogDatabase(Context context) {
        this.context = context.getApplicationContext();
        helper = new BehaviorLogOpenHelper(this.context);
    }

    /**
     * The class lock plus a second null check make concurrent first calls build exactly one
     * instance; later calls return it without locking, and their context argument goes unused.
     */
    public static BehaviorLogDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (BehaviorLogDatabase.class) {
                if (instance == null) {
                    instance = new BehaviorLogDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * onCreate builds the table with all version-3 columns at once, while onUpgrade adds columns
     * to databases made by earlier versions.
     */
    public static class BehaviorLogOpenHelper extends SecureSQLiteOpenHelper {

        /**
         * updateTime and updateDay are NOT NULL, so every insert must supply both; the
         * autoincrement id is what queryById, the update methods and deleteById key on.
         */
        public static final String CREATE_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_USER_ID + " TEXT, " +
                        COLUMN_OPERATE_TYPE + " TEXT, " +
                        COLUMN_TARGET + " TEXT, " +
                        COLUMN_UPDATE_TIME + " INTEGER NOT NULL, " +
                        COLUMN_UPDATE_DAY + " INTEGER NOT NULL, " +
                        COLUMN_CONTENT + " TEXT, " +
                        COLUMN_REMARK + " TEXT, " +
                        COLUMN_CLIENT_UUID + " TEXT DEFAULT '', " +
                        COLUMN_SYNC_STATUS + " INTEGER DEFAULT 0" +
                        ");";

        public BehaviorLogOpenHelper(Context context) {
            super(context, DB_NAME, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
            // These four indexes match the filters used below: by user, by type, by day, and by
            // user together with type.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_user ON " + TABLE_NAME + "(" + COLUMN_USER_ID + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_type ON " + TABLE_NAME + "(" + COLUMN_OPERATE_TYPE + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_day ON " + TABLE_NAME + "(" + COLUMN_UPDATE_DAY + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_user_type ON " + TABLE_NAME + "(" + COLUMN_USER_ID + "," + COLUMN_OPERATE_TYPE + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Separate ifs rather than else-ifs, so a version-1 database gets the v2 and then the
            // v3 changes in one upgrade.
            if (oldVersion < 2) {
                // v1 -> v2: 添加userId字段
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER_ID + " TEXT DEFAULT ''");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_user ON " + TABLE_NAME + "(" + COLUMN_USER_ID + ");");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_user_type ON " + TABLE_NAME + "(" + COLUMN_USER_ID + "," + COLUMN_OPERATE_TYPE + ");");
            }
            if (oldVersion < 3) {
                // Each ALTER has its own try, so a failure on one column, such as one that already
                // exists, is swallowed and the other column is still attempted.
                try { db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CLIENT_UUID + " TEXT DEFAULT ''"); } catch (Exception ignored) {}
                try { db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SYNC_STATUS + " INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            }
        }
    }

   /**
    * 插入行为记录
    * @param userId 用户ID
    * @param operateType 操作类型
    * @param target 目标
    **/
    public long insertLog(String userId, String operateType, String target) {
        // Leaves content and remark null.
        return insertLogWithDetails(userId, operateType, target, null, null);
    }

    /**
     * 插入行为记录（带详细信息）
     * @param userId 用户ID
     * @param operateType 操作类型
     * @param target 目标
     * @param content 内容
     * @param remark 备注
     * @return 插入记录的行ID，失败返回-1
     */
    public long insertLogWithDetails(String userId, String operateType, String target, String content, String remark) {
        // One timestamp feeds both updateTime and updateDay, so the two columns agree for every
        // new row.
        long now = System.currentTimeMillis();
        int day;
        synchronized (dayFormat) {
            // The eight digits parse to year*10000 + month*100 + day, so month 3 day 5 of year Y
            // becomes the integer Y0305.
            day = Integer.parseInt(dayFormat.format(new Date(now)));
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userId);
        // truncate keeps the first N characters: a 130-character target is stored as its first
        // 100.
        values.put(COLUMN_OPERATE_TYPE, truncate(operateType, MAX_OPERATE_TYPE_LENGTH));
        values.put(COLUMN_TARGET, truncate(target, MAX_TARGET_LENGTH));
        values.put(COLUMN_UPDATE_TIME, now);
        values.put(COLUMN_UPDATE_DAY, day);
        values.put(COLUMN_CONTENT, content);
        values.put(COLUMN_REMARK, remark);
        // A random UUID with its four dashes removed gives a 32-character hex id per row;
        // sync_status is not put here, so the column default of 0 applies.
        values.put(COLUMN_CLIENT_UUID, UUID.randomUUID().toString().replace("-", ""));

        long res = helper.getWritableDatabase().insert(TABLE_NAME, null, values);
        // Runs after the insert returns, whatever row id it gave, passing the application context
        // and this table's name.
        DataSyncManager.getInstance().scheduleUpload(context, TABLE_NAME); // 插入后调度上传
        return res;
    }

    /**
     * Gives callers outside this class the helper's writable handle.
     */
    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    // ========== 增删改查操作 ==========

    /**
     * 查询所有行为记录（分页）
     * @param offset 偏移量
     * @param limit 限制数量
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryAll(int offset, int limit) {
        // No selection, so every row, newest updateTime first.
        return queryPage(null, null, offset, limit);
    }

    /**
     * 根据记录ID查询
     * @param id 记录ID
     * @return 行为记录，不存在则返回null
     */
    public BehaviorLog queryById(int id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Limit "1" stops at the first match; no match leaves the cursor empty and the method
        // returns null.
        Cursor cursor = db.query(TABLE_NAME, null,
                COLUMN_ID + "=?", new String[]{String.valueOf(id)},
                null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return readRow(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 根据用户ID查询行为记录
     * @param userId 用户ID
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByUserId(String userId, int offset, int limit) {
        return queryPage(COLUMN_USER_ID + "=?", new String[]{userId}, offset, limit);
    }

    /**
     * 根据日期查询行为记录
     * @param day yyyyMMdd格式的日期
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByDay(int day, int offset, int limit) {
        return queryPage(COLUMN_UPDATE_DAY + "=?", new String[]{String.valueOf(day)}, offset, limit);
    }

    /**
     * 根据用户ID查询特定日期的行为记录
     * @param userId 用户ID
     * @param day yyyyMMdd格式的日期
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByUserIdAndDay(String userId, int day, int offset, int limit) {
        return queryPage(COLUMN_USER_ID + "=? AND " + COLUMN_UPDATE_DAY + "=?",
                new String[]{userId, String.valueOf(day)}, offset, limit);
    }

    /**
     * 根据用户ID和日期范围查询行为记录
     * @param userId 用户ID
     * @param startDay yyyyMMdd格式的开始日期
     * @param endDay yyyyMMdd格式的结束日期
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByUserIdAndDayRange(String userId, int startDay, int endDay, int offset, int limit) {
        // Both ends are inclusive, so startDay equal to endDay returns that single day's rows.
        return queryPage(COLUMN_USER_ID + "=? AND " + COLUMN_UPDATE_DAY + ">=? AND " + COLUMN_UPDATE_DAY + "<=?",
                new String[]{userId, String.valueOf(startDay), String.valueOf(endDay)}, offset, limit);
    }

    /**
     * 根据目标查询行为记录（模糊匹配）
     * @param target 目标（模糊匹配）
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByTarget(String target, int offset, int limit) {
        // The target is wrapped in % on both sides, so "abc" matches any target containing abc; %
        // or _ inside the argument also act as wildcards.
        return queryPage(COLUMN_TARGET + " LIKE ?", new String[]{"%" + target + "%"}, offset, limit);
    }

    /**
     * 根据用户ID和目标查询行为记录（模糊匹配）
     * @param userId 用户ID
     * @param target 目标（模糊匹配）
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByUserIdAndTarget(String userId, String target, int offset, int limit) {
        return queryPage(COLUMN_USER_ID + "=? AND " + COLUMN_TARGET + " LIKE ?",
                new String[]{userId, "%" + target + "%"}, offset, limit);
    }

    /**
     * 根据操作类型查询行为记录
     * @param operateType 操作类型
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByOperateType(String operateType, int offset, int limit) {
        // A null or empty type drops the type filter and falls back to queryAll.
        if (TextUtils.isEmpty(operateType)) {
            return queryAll(offset, limit);
        }
        return queryPage(COLUMN_OPERATE_TYPE + "=?", new String[]{operateType}, offset, limit);
    }

    /**
     * 根据用户ID和操作类型查询行为记录
     * @param userId 用户ID
     * @param operateType 操作类型
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByUserIdAndOperateType(String userId, String operateType, int offset, int limit) {
        // A null or empty type drops the type filter and returns all of the user's rows.
        if (TextUtils.isEmpty(operateType)) {
            return queryByUserId(userId, offset, limit);
        }
        return queryPage(COLUMN_USER_ID + "=? AND " + COLUMN_OPERATE_TYPE + "=?",
                new String[]{userId, operateType}, offset, limit);
    }

    /**
     * 根据用户ID、操作类型和日期查询行为记录
     * @param userId 用户ID
     * @param operateType 操作类型
     * @param day yyyyMMdd格式的日期
     * @return 行为记录列表
     */
    public List<BehaviorLog> queryByUserIdOperateTypeAndDay(String userId, String operateType, int day, int offset, int limit) {
        // Unlike the two methods above, an empty operateType here is bound as-is rather than
        // meaning any type.
        return queryPage(COLUMN_USER_ID + "=? AND " + COLUMN_OPERATE_TYPE + "=? AND " + COLUMN_UPDATE_DAY + "=?",
                new String[]{userId, operateType, String.valueOf(day)}, offset, limit);
    }

    /**
     * 统计用户在指定日期范围内的学习天数（STUDY 类型，按天去重）
     * @param userId 用户ID
     * @param startDay yyyyMMdd格式的开始日期
     * @param endDay yyyyMMdd格式的结束日期
     * @return 学习天数
     */
    public int countStudyDaysInRange(String userId, int startDay, int endDay) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Counts distinct day values of STUDY rows in the inclusive range, so three STUDY rows on
        // one day and one on another give 2.
        String sql = "SELECT COUNT(DISTINCT " + COLUMN_UPDATE_DAY + ") FROM " + TABLE_NAME
                + " WHERE " + COLUMN_USER_ID + " = ? AND " + COLUMN_OPERATE_TYPE + " = ?"
                + " AND " + COLUMN_UPDATE_DAY + " >= ? AND " + COLUMN_UPDATE_DAY + " <= ?";
        Cursor cursor = db.rawQuery(sql, new String[]{userId, TYPE_STUDY,
                String.valueOf(startDay), String.valueOf(endDay)});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 统计用户某年中最长的连续学习天数
     * @param userId 用户ID
     * @param year 年份
     * @return 连续学习天数
     */
    public int countConsecutiveStudyDays(String userId, int year) {
        SQLiteDatabase db = helper.getReadableDatabase();

        // 获取该年所有学习天数，按日期排序
        String sql = "SELECT DISTINCT " + COLUMN_UPDATE_DAY + " FROM " + TABLE_NAME
                + " WHERE " + COLUMN_USER_ID + " = ? AND " + COLUMN_OPERATE_TYPE + " = ?"
                + " AND " + COLUMN_UPDATE_DAY + " >= ? AND " + COLUMN_UPDATE_DAY + " <= ?"
                + " ORDER BY " + COLUMN_UPDATE_DAY + " ASC";

        // For year Y the bounds are Y*10000+101 and Y*10000+1231, the first and last day keys of
        // that year.
        Cursor cursor = db.rawQuery(sql, new String[]{userId, TYPE_STUDY,
                String.valueOf(year * 10000 + 101), String.valueOf(year * 10000 + 1231)});

        // DISTINCT and ascending order in the query give strictly increasing day keys here.
        List<Integer> days = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                days.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }

        // A year with no STUDY rows gives 0; any rows give at least 1.
        if (days.isEmpty()) {
            return 0;
        }

        // 计算最大连续天数
        int maxConsecutive = 1;
        int currentConsecutive = 1;

        // A local formatter rather than the shared dayFormat, so this loop needs no lock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        // Walks adjacent pairs, extending the run on a one-day gap and restarting at 1 otherwise:
        // keys ending 0101, 0102, 0103, 0105 give runs of 3 then 1 and a result of 3. The gap
        // comes from parsed dates, not the integers, so 0131 to 0201 counts as one day rather than
        // 70.
        for (int i = 1; i < days.size(); i++) {
            // A pair that fails to parse is skipped, neither extending nor resetting the current
            // run.
            try {
                Date prevDate = sdf.parse(String.valueOf(days.get(i - 1)));
                Date currDate = sdf.parse(String.valueOf(days.get(i)));

                // The millisecond gap divided by 86,400,000 and rounded gives whole days, even across a
                // daylight-saving shift, and 1 means adjacent
                // days. DISTINCT plus ASC ordering keep the gap at 1 or more.
                long diffDays = Math.round((currDate.getTime() - prevDate.getTime()) / (1000.0 * 60 * 60 * 24));

                if (diffDays == 1) {
                    currentConsecutive++;
                    maxConsecutive = Math.max(maxConsecutive, currentConsecutive);
                } else {
                    currentConsecutive = 1;
                }
            } catch (Exception e) {
                // 忽略解析错误
            }
        }

        return maxConsecutive;
    }

    /**
     * 更新行为记录的内容
     * @param id 记录ID
     * @param content 新内容
     * @return 受影响的行数
     */
    public int updateContent(int id, String content) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTENT, content);
        // Refreshing updateTime moves the row to the front of queryPage's newest-first order;
        // updateDay keeps the day of the original insert.
        values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
        int res = helper.getWritableDatabase().update(TABLE_NAME, values,
                COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        // Scheduled whether or not a row matched, so res may be 0 here.
        DataSyncManager.getInstance().scheduleUpload(context, TABLE_NAME);
        return res;
    }

    /**
     * 更新行为记录的备注
     * @param id 记录ID
     * @param remark 新备注
     * @return 受影响的行数
     */
    public int updateRemark(int id, String remark) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_REMARK, remark);
        values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
        int res = helper.getWritableDatabase().update(TABLE_NAME, values,
                COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        // Scheduled whether or not a row matched, as in updateContent.
        DataSyncManager.getInstance().scheduleUpload(context, TABLE_NAME);
        return res;
    }

    /**
     * 根据记录ID删除
     * @param id 记录ID
     * @return 受影响的行数
     */
    public int deleteById(int id) {
        // Returns the number of rows removed, 0 when the id is absent.
        return helper.getWritableDatabase().delete(TABLE_NAME,
                COLUMN_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * 根据用户ID删除行为记录
     * @param userId 用户ID
     * @return 受影响的行数
     */
    public int deleteByUserId(String userId) {
        return helper.getWritableDatabase().delete(TABLE_NAME,
                COLUMN_USER_ID + "=?", new String[]{userId});
    }

    /**
     * 根据日期删除行为记录
     * @param day yyyyMMdd格式的日期
     * @return 受影响的行数
     */
    public int deleteByDay(int day) {
        return helper.getWritableDatabase().delete(TABLE_NAME,
                COLUMN_UPDATE_DAY + "=?", new String[]{String.valueOf(day)});
    }

    /**
     * 根据用户ID和操作类型删除行为记录
     * @param userId 用户ID
     * @param operateType 操作类型
     * @return 受影响的行数
     */
    public int deleteByUserIdAndOperateType(String userId, String operateType) {
        return helper.getWritableDatabase().delete(TABLE_NAME,
                COLUMN_USER_ID + "=? AND " + COLUMN_OPERATE_TYPE + "=?",
                new String[]{userId, operateType});
    }

    /**
     * 根据操作类型删除行为记录
     * @param operateType 操作类型
     * @return 受影响的行数
     */
    public int deleteByOperateType(String operateType) {
        return helper.getWritableDatabase().delete(TABLE_NAME,
                COLUMN_OPERATE_TYPE + "=?", new String[]{operateType});
    }

    /**
     * 删除指定日期之前的行为记录
     * @param beforeDay yyyyMMdd格式的日期
     * @return 受影响的行数
     */
    public int deleteBeforeDay(int beforeDay) {
        // Strict less-than: rows dated beforeDay itself are kept.
        return helper.getWritableDatabase().delete(TABLE_NAME,
                COLUMN_UPDATE_DAY + "<?", new String[]{String.valueOf(beforeDay)});
    }

    /**
     * 删除所有行为记录
     */
    public void deleteAll() {
        // No where clause, so every row goes; with AUTOINCREMENT, new ids keep rising past the old
        // maximum.
        helper.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    // ========== 统计操作 ==========

    /**
     * 统计指定用户的行为记录数量
     * @param userId 用户ID
     * @return 记录数量
     */
    public int countByUserIdQuery(String userId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Gives the same count as countByUserId, built with query() and a COUNT(*) projection
        // instead of countWhere.
        Cursor cursor = db.query(TABLE_NAME, new String[]{"COUNT(*)"},
                COLUMN_USER_ID + "=?", new String[]{userId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 统计指定用户有记录的天数（去重）
     * @param userId 用户ID
     * @return 天数
     */
    public int countStudyDaysByUser(String userId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Counts distinct days with rows of any operateType for the user, unlike
        // countStudyDaysInRange, which counts only STUDY rows.
        String sql = "SELECT COUNT(DISTINCT " + COLUMN_UPDATE_DAY + ") FROM " + TABLE_NAME + " WHERE " + COLUMN_USER_ID + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{userId});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 统计某种操作类型的记录数量
     * @param operateType 操作类型
     * @return 记录数量
     */
    public int countByOperateType(String operateType) {
        // A null or empty type counts every row.
        if (TextUtils.isEmpty(operateType)) {
            return countWhere(null, null);
        }
        return countWhere(COLUMN_OPERATE_TYPE + "=?", new String[]{operateType});
    }

    /**
     * 统计某天的记录数量
     * @param day yyyyMMdd格式的日期
     * @return 记录数量
     */
    public int countByDay(int day) {
        return countWhere(COLUMN_UPDATE_DAY + "=?", new String[]{String.valueOf(day)});
    }

    /**
     * 统计指定用户的记录数量
     * @param userId 用户ID
     * @return 记录数量
     */
    public int countByUserId(String userId) {
        return countWhere(COLUMN_USER_ID + "=?", new String[]{userId});
    }

    /**
     * 根据用户ID和操作类型统计记录数量
     * @param userId 用户ID
     * @param operateType 操作类型
     * @return 记录数量
     */
    public int countByUserIdAndOperateType(String userId, String operateType) {
        return countWhere(COLUMN_USER_ID + "=? AND " + COLUMN_OPERATE_TYPE + "=?",
                new String[]{userId, operateType});
    }

    // ========== 辅助方法 ==========

    public final String truncate(String str, int maxLength) {
        // Null and empty strings come back as given, so a null stays null in the inserted values.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        return str.length() > maxLength ? str.substring(0, maxLength) : str;
    }

    /**
     * Every list query ends here: it filters by selection, orders by newest updateTime, and pages
     * with SQLite's "offset,count" LIMIT form, so offset 20 with limit 10 returns rows 21 to 30 of
     * that order. A page past the end gives an empty list, never null.
     */
    public final List<BehaviorLog> queryPage(String selection, String[] selectionArgs, int offset, int limit) {
        List<BehaviorLog> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        String orderBy = COLUMN_UPDATE_TIME + " DESC";
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, offset + "," + limit);
        try {
            while (cursor.moveToNext()) {
                list.add(readRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public final int countWhere(String selection, String[] selectionArgs) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(TABLE_NAME);
        // Without a selection the whole table is counted; selectionArgs go to rawQuery unchanged
        // and must match the ? marks in selection.
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks columns up by name, so any projection holding these eight columns works and a missing
     * one throws; client_uuid and sync_status are not read.
     */
    public final BehaviorLog readRow(Cursor cursor) {
        BehaviorLog log = new BehaviorLog();
        log.id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        log.userId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_ID));
        log.operateType = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_OPERATE_TYPE));
        log.target = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TARGET));
        log.updateTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        log.updateDay = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_UPDATE_DAY));
        log.content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
        log.remark = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REMARK));
        return log;
    }

    // ========== 实体类 ==========

    /**
     * 行为记录实体类
     */
    public static class BehaviorLog {
        public int id;              // 记录ID
        public String userId;       // 用户ID
        public String operateType;  // 操作类型
        public String target;       // 目标
        /**
         * Milliseconds since the epoch, set at insert and refreshed by updateContent and
         * updateRemark.
         */
        public long updateTime;     // 更新时间
        public int updateDay;       // 日期 yyyyMMdd
        public String content;      // 内容
        public String remark;       // 备注

        /**
         * Debug text listing every field, with content and remark printed in full.
         */
        @Override
        public String toString() {
            return "BehaviorLog{" +
                    "id=" + id +
                    ", userId=" + userId +
                    ", type=" + operateType +
                    ", target=" + target +
                    ", time=" + updateTime +
                    ", day=" + updateDay +
                    ", content=" + content +
                    ", remark=" + remark +
                    '}';
        }
    }
}
