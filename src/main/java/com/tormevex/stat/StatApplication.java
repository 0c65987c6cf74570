/*
 * Process-wide entry point for the stats module. The first init call stores the application
 * context and app key in statics, starts Stats and asks it to upload pending logs, and later calls
 * are ignored. getClientId and getApplicationContext read the stored context, so they expect init
 * to have run first.
 */
package com.tormevex.stat;

import android.content.Context;

import com.tormevex.stat.util.ClientMetadata;

public class StatApplication {
    private static StatApplication application;
    private static Context mContext;
    public static String mAppKey;

    private StatApplication(Context context, String appKey) {
        this.mContext = context.getApplicationContext();
        mAppKey = appKey;

        Stats.init(mContext);
        Stats.checkAndUpload();
    }

    public static boolean hasInit() {
        return application != null;
    }

    public static void init(Context context, String appKey) {
        if (application == null) {
            application = new StatApplication(context, appKey);
        }
    }

    public String getAppKey() {
        return mAppKey;
    }

    public static String getClientId() {
        ClientMetadata clientMetadata = ClientMetadata.getInstance(mContext);
        return clientMetadata.getClientId();
    }

    public static Context getApplicationContext() {
        return mContext;
    }


}
