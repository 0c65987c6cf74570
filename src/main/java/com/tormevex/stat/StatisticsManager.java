/*
 * Queues log strings in an encrypted SQLCipher database and posts them in batches to a stats
 * endpoint. The constructor opens the database and starts a worker thread whose Looper runs
 * StatisticsHandler. push, checkAndUpload and forceUpload only post messages to that handler, so
 * database writes and uploads in those paths run on the worker thread. Adding an item uploads at
 * once when the network is up. When it is offline, or a batch post fails, scheduleRetry posts a
 * delayed RETRY_UPLOAD, guarded by retryPending so a queued retry is not posted again.
 */
package com.tormevex.stat;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tormevex.base.storage.SecureSQLiteOpenHelper;
import com.tormevex.base.http.ApiHost;
import com.tormevex.base.storage.SecureStorage;
import com.tormevex.stat.util.DeviceUtils;
import com.tormevex.stat.util.HttpClientUtils.HttpApnSetting;
import com.tormevex.stat.util.StatAgentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * per app per manager for storing log in database.
 * <p/>
 * 1 per app
 */
public class StatisticsManager {

    private static final String STATS_URL = "https://stats.example/stat/api.s?h=UKeepHandler";

    private static final int CHECK_AND_UPLOAD = 0x01;
    private static final int FORCE_UPLOAD = 0x02;
    private static final int ADD_ITEM = 0x03;

    /**
     * When the table holds MAX (2048) rows, ADD_ITEM deletes the EVICT_STEP (128) oldest rows
     * before inserting, and each upload request carries up to BATCH (100) rows.
     */
    private static final int EVICT_STEP = 128;
    private static final int MAX = 2048;
    private static final int BATCH = 100;

    /**
     * Delay in milliseconds (15 s) before a queued RETRY_UPLOAD is handled.
     */
    private static final int UPLOAD_INTERVAL = 15 * 1000;

    private StatisticsDB sdb;
    private HttpApnSetting apnSetting;
    private Context mContext;
    private Agent agent;

    public static StatisticsDB getSdb(StatisticsManager sm) {
        return sm.sdb;
    }

    /**
     * True while a RETRY_UPLOAD is queued; the handler clears it before acting so the next retry
     * can be scheduled.
     */
    private volatile boolean retryPending = false;
    public static void setRetryPending(StatisticsManager sm, boolean flag) {
        sm.retryPending = flag;
    }
    public static void requestRetry(StatisticsManager sm) {
        sm.scheduleRetry();
    }
    private void scheduleRetry() {
        if(retryPending){
            return;
        }
        // The handler is created on the worker thread after the constructor returns, so an early
        // call may find it null, and then no retry is queued.
        if(runnable == null || runnable.handler == null){
            return;
        }
        retryPending = true;
        runnable.handler.sendEmptyMessageDelayed(RETRY_UPLOAD, UPLOAD_INTERVAL);
    }


    private static final int RETRY_UPLOAD = 0x04;


    public class StatisticsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_AND_UPLOAD: {
                    // Skips work when the database failed to open or holds no rows.
                    if (getSdb(StatisticsManager.this) == null || getSdb(StatisticsManager.this).count() <= 0) {
                        return;
                    }
                    StatisticsManager.this.doUpload();
                }
                break;
                case RETRY_UPLOAD: {
                    // Clearing the flag first lets requestRetry below, or a failed post inside
                    // doUpload, queue the next attempt.
                    setRetryPending(StatisticsManager.this,false);
                    if(isNetwork()){
                        StatisticsManager.this.doUpload();
                    } else {
                        requestRetry(StatisticsManager.this);
                    }
                }
                break;
                case FORCE_UPLOAD: {
                    // Unlike CHECK_AND_UPLOAD there is no count check here, but doUpload itself
                    // returns at once on a null or empty table.
                    StatisticsManager.this.doUpload();
                }
                break;

                case ADD_ITEM: {
                    String message = (String) msg.obj;

                    if (getSdb(StatisticsManager.this) != null) {
                        // At 2048 rows the oldest 128 go first, leaving 1920, and the insert
                        // brings it to 1921.
                        if (getSdb(StatisticsManager.this).count() >= MAX) {
                            getSdb(StatisticsManager.this).deleteOldest(EVICT_STEP);
                        }

                        // An upload is attempted only when push reports a positive result;
                        // offline, a delayed retry is queued instead.
                        if (getSdb(StatisticsManager.this).push(message) > 0) {
                            if(isNetwork()){
                                doUpload();
                            } else {
                                requestRetry(StatisticsManager.this);
                            }
                        }
                    }

                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on its own thread: it prepares a Looper, creates the handler bound to it and then
     * loops. handler stays null until this thread gets that far, which is why every sender checks
     * it.
     */
    public class StatisticsRunnable implements Runnable {
        Handler handler = null;

        @Override
        public void run() {

            Looper.prepare();

            handler = new StatisticsHandler();
            Looper.loop();
        }
    }

    private StatisticsRunnable runnable = null;

    /**
     * A null context leaves every field null, so push returns false and the upload requests do
     * nothing. If opening the database throws SQLiteException, sdb stays null, which disables
     * queuing while the worker thread still starts.
     */
    public StatisticsManager(Context context, String appKey) {
        if (context == null) {
            return;
        }

        mContext = context.getApplicationContext();


        agent = new Agent(context);

        SQLiteDatabase tempDB = null;
        try {
            Context contextR = context.getApplicationContext();
            // The file name includes the app key, so each key gets its own store and passphrase
            // lookup.
            String databaseName = "secure_stats_" + appKey + "_v1.db";
            // The native SQLCipher library has to be loaded before openOrCreateDatabase can run.
            SecureSQLiteOpenHelper.loadLibrary();
            tempDB = SQLiteDatabase.openOrCreateDatabase(
                    contextR.getDatabasePath(databaseName),
                    SecureStorage.databasePassphrase(contextR, databaseName),
                    null,
                    null
            );
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (tempDB != null) {
            sdb = new StatisticsDB(tempDB);
        }

        apnSetting = new HttpApnSetting(context.getApplicationContext());

        runnable = new StatisticsRunnable();
        new Thread(runnable).start();
    }

    public void clear() {
        sdb.deleteAll();
    }

    public void checkAndUpload() {
        if (runnable != null && runnable.handler != null) {
            runnable.handler.sendEmptyMessage(CHECK_AND_UPLOAD);
        }
    }

    public void forceUpload() {
        if (runnable != null && runnable.handler != null) {
            runnable.handler.sendEmptyMessage(FORCE_UPLOAD);
        }
    }

    /**
     * Returns whether the message was posted to the worker, not whether it was stored. A null or
     * empty message, a missing database or a handler that is not ready yet all give false.
     */
    public boolean push(String message) {

        if (message == null || message.length() == 0) {
            return false;
        }

        if (sdb != null && runnable != null && runnable.handler != null) {
            Message msg = runnable.handler.obtainMessage(ADD_ITEM, message);
            return runnable.handler.sendMessage(msg);
        }

        return false;
    }

    public void updateLog(String log) {
        push(log);
    }

    /**
     * Posts one batch as a UTF-8 form holding the agent's client parameters plus logs and appkey,
     * and returns true only for a 2xx status. Empty input, a null context or a network that
     * StatAgentUtils reports as forbidden give false with no request. Exceptions are printed and
     * also give false.
     */
    public boolean doUpload(String batchLog) {

        if (batchLog == null || batchLog.length() <= 0) {
            return false;
        }

        if(mContext == null){
            return false;
        }
        if(StatAgentUtils.isNetworkForbidden(StatApplication.getApplicationContext())) return false;
        DefaultHttpClient httpclient = new DefaultHttpClient();

        boolean success = false;
        try {
            HttpPost request = new HttpPost(ApiHost.resolve(STATS_URL));
            request.addHeader("Accept-Encoding", "gzip");
            List<NameValuePair> pairs = new ArrayList<>();

            Map<String, String> allParams = this.agent.clientParams();
            // Any client parameter already named logs or appkey is overwritten by these values.
            allParams.put("logs", batchLog);
            allParams.put("appkey", StatApplication.mAppKey);
            Set<Map.Entry<String, String>> paramsSet = allParams.entrySet();

            for (Map.Entry<String, String> param : paramsSet) {
                String key = param.getKey();
                String value = param.getValue();
                // Entries with a null key or value are dropped rather than sent.
                if (key == null || value == null) {
                    continue;
                }
                pairs.add(new BasicNameValuePair(key, value));
            }



            HttpEntity request_header = new UrlEncodedFormEntity(pairs, "UTF-8");

            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            request.setEntity(request_header);
            apnSetting.setApn(httpclient);
            HttpResponse response = httpclient.execute(request);


            // Integer division groups the status codes, for example 204/100 = 2 counts as success
            // while 302/100 = 3 does not.
            if (response.getStatusLine().getStatusCode() / 100 == 2) {
                success = true;
            }
            request_header.consumeContent();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Each call builds a new client, so its connection manager is shut down here
                // whether the post succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            } catch (Exception ignored) {
            }
        }

        return success;
    }

    /**
     * Drains the table batch by batch. Each batch array holds a row id in its first element and
     * the log text in its second. After a successful post, deleteBeforeId runs with that id and
     * the loop continues while rows remain. A failed post queues a retry and stops, while a null
     * batch or an unparsable id stops without a retry. synchronized keeps concurrent callers from
     * sending the same rows twice.
     */
    public synchronized void doUpload() {
        if (sdb == null || sdb.count() == 0) {
            return;
        }
        boolean done = true;
        while (sdb.count() > 0) {
            String[] a = sdb.queryOldestBatch(BATCH);

            if (a == null) {
                return;
            }

            done = doUpload(a[1]);
            if (done) {
                try {
                    sdb.deleteBeforeId(Long.parseLong(a[0]));
                } catch (Exception ignored) {
                    return;
                }
            } else {
                scheduleRetry();
                return;
            }
        }
    }

    public boolean isNetwork() {
        // With no context the network is assumed available, so an upload is attempted.
        if (mContext == null) {
            return true;
        }
        return DeviceUtils.isNetworkAvailable(mContext);
    }

    /**
     * Builds name=value& pairs, percent-encoding values with Uri.encode and leaving names as they
     * are. Null or empty values are skipped and the result keeps a trailing "&"; for example {a:"x
     * y"} gives "a=x%20y&".
     */
    public String paramString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("");

        Set<Map.Entry<String, String>> paramsSet = params.entrySet();
        for (Map.Entry<String, String> param : paramsSet) {
            String name = param.getKey();
            String value = param.getValue();

            if (TextUtils.isEmpty(value)) {
                continue;
            }

            sb.append(name).append("=");
            sb.append(Uri.encode(value));
            sb.append("&");
        }
        return sb.toString();
    }
}
