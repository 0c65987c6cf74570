/*
 * Sets up the app process: onCreate fills UserConfig and SlotConfig, starts a repeating close
 * check, registers activity tracking and then calls initSdks. initSdks does the device,
 * statistics, push, analytics and crash setup only once the agreement preference is false. Every
 * created activity is kept in the activities list so exitAllActivities can finish them together,
 * and both the close check and the crash handler end the app that way. Background state is
 * recorded in onTrimMemory and cleared when an activity resumes.
 */
package com.bravavia.zanzan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.inject.BaseApplication;

import dagger.hilt.android.HiltAndroidApp;

import com.tormevex.base.AdMgr;
import com.tormevex.base.ETApplication;
import com.tormevex.base.SlotConfig;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.CrashHandler;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.storage.SecureStorage;
import com.tormevex.base.util.GroupIdCalculator;
import com.tormevex.base.util.MiitHelper;
import com.tormevex.base.util.PermissionUtils;
import com.tormevex.ebase.basic.SystemSettingDataMan;
import com.tormevex.stat.util.StatAgentUtils;
import com.umeng.analytics.MobclickAgent;
import com.bravavia.zanzan.data.DataSyncManager;
import com.bravavia.zanzan.data.EyeCareOverlay;
import com.bravavia.zanzan.log.ZzStatUserProvider;

import app.analytics.Analytics;

import startup.Bootstrap;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import login.LoginManager;

import setup.DeviceSetup;
import setup.PushSetup;

import network.HttpConnections;

@HiltAndroidApp
public class ZzApplication extends BaseApplication implements DefaultLifecycleObserver {

    /**
     * Both typefaces are cached in static fields for the whole process, and the getters below
     * create each one from assets on first use without locking.
     */
    public static Typeface segoeTypeface;
    public static Typeface robotoLightTypeface;
    /**
     * Assigned in onCreate after HttpConnections, ETApplication and EyeCareOverlay setup, so
     * getInstance returns null before that point.
     */
    public static ZzApplication instance;

    public static ZzApplication getInstance() {
        return instance;
    }


    /**
     * Appended in onActivityCreated and pruned in onActivityDestroyed by the tracker callbacks,
     * and emptied by exitAllActivities.
     */
    public List<Activity> activities = new ArrayList<>();

    public TimerTask timerTask;
    public Timer timer;
    /**
     * Created while the application object is constructed on the main thread, so work posted to it
     * runs on the main looper.
     */
    public Handler handler = new Handler();
    public boolean appInitialized;
    public volatile boolean inBackground = false;//是否进入后台
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at the last UI-hidden trim.
     */
    public volatile long backgroundTimeMillis = 0;//记录进入后台的时间
    public boolean splashPending = false;
    public boolean firstLaunch = false;

    /**
     * Each time a network becomes available, the callback forces a statistics upload. Any failure
     * in registration or upload is swallowed, so the caller never sees an error.
     */
    public final void registerNetworkUploadCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }

            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // 触发一次立即上传
                    try {
                        com.tormevex.stat.Stats.forceUpload();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            };

            // From API 24 the callback follows the system default network. Older versions register
            // a request that matches any network with the internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(cb);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                cm.registerNetworkCallback(request, cb);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Walks from the end and compares by reference. On a match, List.remove(Object) drops the
     * first equal element.
     */
    public final void removeActivity(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i) == activity) {
                Log.v("removeActivity===", activities.get(i).getClass().getSimpleName());
                activities.remove(activity);
            }
        }
    }

    /**
     * Adds this object as an observer of the process lifecycle. initSdks calls it, so the observer
     * is attached only after the agreement check passes.
     */
    public final void removeLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Network and base config come first, before instance is published and before the
        // UserConfig values are written.
        HttpConnections.init(this);
        ETApplication.initConfig(this);

        EyeCareOverlay.initDefaults(this);
        instance = this;

        UserConfig.WX_APP_ID = "YOUR_WX_APP_ID";
        UserConfig.WX_SECRET_KEY = "";
        // product is read below to build every slot key, so it has to be assigned before them.
        UserConfig.product = "zanzan";
        UserConfig.TATA_MENU_FAVOR_SUPPORT = true;
        UserConfig.APP_NAME = "小猪赞赞";
        UserConfig.verCode = "v1";
        UserConfig.APP_LOGO_TEXT = "好故事，一起发现";
        UserConfig.APP_LOGO_RES = R.drawable.zz_app_logo_official;
        UserConfig.APP_UPDATE_HANDLER = "AppUpdateAllHandler";
        UserConfig.WEIBO_APPKEY = "YOUR_WEIBO_APP_KEY";
        UserConfig.WEIBO_CALLBACK = "https://app.example/callback";
        UserConfig.COMPANY_NAME = "Example Co.";
        UserConfig.TATA_MENU_FAVOR_SUPPORT = false;
        UserConfig.TATA_SUPPORT_TATA_SHARE = false;
        initNoop();
        // Starts the two-second close check right away, before initSdks decides whether to run.
        startRefreshTimer();
        registerActivityTracker();

        //广告位编号
        SlotConfig.SPLASH_SLOT_KEY = UserConfig.product+"-splash-qqttv1";
        // Each key is product plus a fixed suffix, e.g. "zanzan" gives "zanzan-splash-qqttv1" for
        // the splash slot.
        SlotConfig.FLOAT_SLOT_KEY = UserConfig.product+"-float-qqttv4";
        SlotConfig.INTERSTITIAL_SLOT_KEY = UserConfig.product+"-interstitial-qqttv1";
        SlotConfig.SHELF_TOP_SLOT_KEY = UserConfig.product+"-shelf-top-qqttv4";
        SlotConfig.BOOK_BROWSER_SLOT_KEY = UserConfig.product+"-category-edushu-qqttv4";

        // Runs after the slot keys are set, and returns at once while the agreement preference is
        // still true.
        initSdks();

        StatAgentUtils.isAgentForbidden = true;

        Bootstrap.initCore();
        Bootstrap.initExtras();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Both were created in onCreate by startRefreshTimer. Cancelling the task and then the
        // timer stops further close checks.
        timerTask.cancel();
        timer.cancel();
        timerTask = null;
        timer = null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // UI_HIDDEN means all of the app's UI has left the screen. The flag and time set here are
        // read and reset in onActivityResumed.
        if (level == TRIM_MEMORY_UI_HIDDEN) {//app退到后台时调用
            inBackground = true;
            backgroundTimeMillis = System.currentTimeMillis();
            Log.i("bo", "APP遁入后台");
        }
    }

    public void addActivity(Activity activity) {
        Log.v("addActivity===", activity.getClass().getSimpleName());
        activities.add(activity);
    }

    public void startRefreshTimer() {

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the check is posted to handler
                // to run on the main thread, where activities are finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndCloseApp();
                    }

                });
            }
        };
        // The first run is at 0 ms and then every 2000 ms, e.g. checks at about 0, 2 and 4
        // seconds.
        timer.schedule(timerTask, 0, 2000);
    }

    public final boolean isPlayBackgroundEnabled() {
        // Gives false when the setting was never stored.
        return SuperDataMan.getPref(SuperDataMan.SETTING_PLAY_BACKGROUND, false);
    }


    public final void exitAllActivities() {
        Log.v("exit===", "" + activities.size());
        // Finishes the newest activity first. The list is cleared right after, so later
        // onActivityDestroyed calls find nothing to remove.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Log.v("exit===", i + "-" + activities.get(i).getClass().getSimpleName());
            activities.get(i).finish();
        }
        activities.clear();
    }

    public Typeface getSegoeTypeface() {
        // The font file is read once per process and reused afterwards.
        if (segoeTypeface == null) {
            segoeTypeface = Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
        }
        return segoeTypeface;
    }

    public Typeface getRobotoLightTypeface() {
        if (robotoLightTypeface == null) {
            robotoLightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        }
        return robotoLightTypeface;
    }

    public final void checkAndCloseApp() {
        // When the setting asks to close, closeApp runs at once and the activities are finished
        // about 1000 ms later on the main thread. For example, a tick at 4 s leads to exit near 5
        // s, while ticks keep running every 2 s.
        if (SystemSettingDataMan.getDataMan().isShouldClose()) {
            SystemSettingDataMan.getDataMan().closeApp();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitApp2(ZzApplication.this);
                }
            }, 1000);

        }
    }

    public final void initNoop() {
    }

    /**
     * synchronized together with the appInitialized flag makes the body complete at most once. A
     * call that returns early, or throws before the end, leaves the flag false, so a later call
     * tries again.
     */
    public synchronized void initSdks() {
        if (appInitialized) {
            return;
        }
        // The preference defaults to true, so on a first launch nothing below runs until it has
        // been stored as false.
        boolean isShowDialog = SuperDataMan.getPref("isShowAgreement", true);
        if (isShowDialog) {
            return;
        }
        // 重置所有权限请求状态
        PermissionUtils.resetAllPermissionRequestStatus();
        removeLifecycleObserver();

        DeviceSetup.init(this);

        DataSyncManager.getInstance().syncAll(this);
        // Clears stored device identifiers in the ad SDK preferences and the "deviceId" entry,
        // before device ids are fetched again below.
        SuperDataMan.saveAdSdkPref("app_imei", null);
        SuperDataMan.saveAdSdkPref("app_android_id", null);
        SuperDataMan.saveAdSdkPref("app_mac", null);
        SuperDataMan.saveAdSdkPref("app_ssid", null);
        SuperDataMan.saveAdSdkPref("app_networkoperator", null);
        SuperDataMan.saveAdSdkPref("app_networkoperator_name", null);
        SecureStorage.defaultPreferences(this).edit().remove("deviceId").apply();
        // GROUP_ID is derived from the ETApplication instance configured in onCreate.
        UserConfig.GROUP_ID = GroupIdCalculator.getGroupId(ETApplication.getInstance());
        MiitHelper.getInstance().getDeviceIds(ETApplication.getInstance());

        // The stat module is initialized with the product name before its user provider is
        // registered and its session opened.
        com.tormevex.stat.StatApplication.init(ETApplication.getInstance(), "zanzan");
        com.tormevex.stat.util.StatUserProvider.register(new ZzStatUserProvider());
        com.tormevex.stat.graph.StatGraph.openSession();

        PushSetup.init(this);

        // Registered after statistics are initialized, so forced uploads only happen once the stat
        // module is set up.
        registerNetworkUploadCallback();

        String channel = "";
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, metaData is null, the NullPointerException is
            // caught and channel stays the empty string. If only the key is missing, getString
            // gives null.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserConfig.CHANNEL = channel;

        Analytics.initialize(true, channel);

        // In debug builds MobclickAgent does not catch uncaught exceptions; otherwise it does.
        if (UserConfig.DEBUG_FLAG) {
            MobclickAgent.setCatchUncaughtExceptions(false);
        } else {
            MobclickAgent.setCatchUncaughtExceptions(true);
        }

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(ZzApplication.this.getApplicationContext());
        // When the crash handler finishes, it finishes every tracked activity through exitApp2.
        crashHandler.setCrashHandleEndListener(new CrashHandler.CrashHandleEndListener() {
            @Override
            public void exitApp() {
                exitApp2(ZzApplication.this);
            }
        });
        SystemSettingDataMan.getDataMan().closeApp();
        LoginManager.getInstance().syncLoginUser();
        // Set last, so only a run that reaches the end marks initialization as done.
        appInitialized = true;
    }

    @SuppressLint("NewApi")
    public final void registerActivityTracker() {
        // The callbacks log each lifecycle step and keep the activities list and the
        // current-activity reference up to date.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {


            @Override
            public void onActivityStopped(Activity activity) {
                Log.v("devuser", activity + "onActivityStopped");
            }


            @Override
            public void onActivityStarted(Activity activity) {
                Log.v("devuser", activity + "onActivityStarted");
            }


            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.v("devuser", activity + "onActivitySaveInstanceState");
            }


            @Override
            public void onActivityResumed(Activity activity) {
                Log.v("devuser", activity + "onActivityResumed");
                // A resume after a UI-hidden trim clears the background flag, so this branch runs
                // once per return to the foreground.
                if (isInBackground(ZzApplication.this)) {//判断应用是否进入后台
                    setInBackground(ZzApplication.this, false);
                    long currentTimeMillis = System.currentTimeMillis();
                    List<Integer> remindTime = AdMgr.getAdMgr().getSplash();
                    if (remindTime.size() > 0) {
                        remindTime.size();
                    }
                    getBackgroundTime(ZzApplication.this);
                }
                //返回记录最后一个使用顶层应用的Activity
                ETApplication.setCurrentInstance(activity);
                // Every resumed activity is recorded as current and gets the eye-care overlay,
                // whether or not it came from the background.
                EyeCareOverlay.applyOverlay(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.v("devuser", activity + "onActivityPaused");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.v("devuser", activity + "onActivityDestroyed");
                removeActivity(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.v("devuser", activity + "onActivityCreated");
                addActivity(activity);
            }
        });
    }

    /**
     * These static helpers read or change one instance's fields or call its methods, for callers
     * that hold a ZzApplication reference.
     */
    public static boolean isInBackground(ZzApplication app) {
        return app.inBackground;
    }

    public static long getBackgroundTime(ZzApplication app) {
        return app.backgroundTimeMillis;
    }

    public static Handler getHandler(ZzApplication app) {
        return app.handler;
    }

    public static void setInBackground(ZzApplication app, boolean b) {
        app.inBackground = b;
    }

    public static void runCloseCheck(ZzApplication app) {
        app.checkAndCloseApp();
    }

    public static void untrackActivity(ZzApplication app, Activity activity) {
        app.removeActivity(activity);
    }

    /**
     * Ends the app by finishing all tracked activities; the process itself is not killed here.
     */
    public static void exitApp2(ZzApplication app) {
        app.exitAllActivities();
    }


}
