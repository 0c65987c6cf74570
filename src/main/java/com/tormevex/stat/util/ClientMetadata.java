/*
 * Gathers device, app, network and identity facts once per process into a lazily created
 * singleton. The constructor reads Build fields, package info, network operator details and the
 * Android ID. The operator, the operator name and the Android ID are cached in shared preferences,
 * so after the first run they come from there rather than from the system. Network type,
 * orientation and density are read live on each call. getInstance(Context) must run before the
 * no-argument getInstance, which returns null until then.
 */
package com.tormevex.stat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

public class ClientMetadata
{
    private static final String DEVICE_ORIENTATION_LANDSCAPE = "l";
    private static final String DEVICE_ORIENTATION_PORTRAIT = "p";
    private static final String DEVICE_ORIENTATION_SQUARE = "s";
    private static final String DEVICE_ORIENTATION_UNKNOWN = "u";
    private static final String IFA_PREFIX = "ifa:";
    private static final String SHA_PREFIX = "sha:";
    private static final int TYPE_ETHERNET = 9;
    private static final int UNKNOWN_NETWORK = -1;
	private String mScreen;
    /**
     * Volatile so that the double-checked locking in getInstance only ever publishes a fully built
     * object.
     */
    private static volatile ClientMetadata sInstance;
    private final String mAppVersion;
    private final String mDeviceManufacturer;
    private final String mDeviceModel;
    private final String mDeviceProduct;
    private final String mOSVersionRelease;
    private final String mOSVersionSdk;
    private final String mSdkVersion;
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private String mIsoCountryCode;
    private String mNetworkOperator;
    private String mNetworkOperatorName;
    private String mUdid;
    private final String packageName;
	private String mAUid;
    
    private ClientMetadata(final Context context) {
        this.mSdkVersion = "v1";
        this.mDeviceManufacturer = Build.MANUFACTURER;
        this.mDeviceModel = Build.MODEL;
        this.mDeviceProduct = Build.PRODUCT;
        this.mOSVersionRelease = Build.VERSION.RELEASE;
        this.mOSVersionSdk = Build.VERSION.SDK;
        // Keeps the application context, so the singleton holds no reference to the caller's own
        // context object.
        this.mContext = context.getApplicationContext();
        this.mConnectivityManager = (ConnectivityManager)this.mContext.getSystemService("connectivity");
        this.mAppVersion = getAppVersionFromContext(this.mContext);
        this.packageName = getAppPackageNameFromContext(this.mContext);
        final TelephonyManager telephonyManager = (TelephonyManager)this.mContext.getSystemService("phone");
        // The telephony lookup runs only when nothing is stored, so the value stays fixed after
        // the first run.
        final String string = SharedPreferencesHelper.getSharedAdSdkPreferences(context).getString("app_networkoperator", (String)null);
        if (string == null) {
            this.mNetworkOperator = telephonyManager.getNetworkOperator();
            // On a CDMA phone (type 2) with a ready SIM (state 5), the SIM operator replaces the
            // network operator.
            if (telephonyManager.getPhoneType() == 2 && telephonyManager.getSimState() == 5) {
                this.mNetworkOperator = telephonyManager.getSimOperator();
            }
            // Null becomes "" so the stored value is non-null and the next construction takes the
            // cached branch.
            if (this.mNetworkOperator == null) {
                this.mNetworkOperator = "";
            }
            SharedPreferencesHelper.getSharedAdSdkPreferences(context).edit().putString("app_networkoperator", this.mNetworkOperator).commit();
        }
        else {
            this.mNetworkOperator = string;
        }
        // Unlike the operator values, the country code is not cached and is read on every
        // construction.
        this.mIsoCountryCode = telephonyManager.getNetworkCountryIso();
        final String string2 = SharedPreferencesHelper.getSharedAdSdkPreferences(context).getString("app_networkoperator_name", (String)null);
        if (string2 != null) {
            this.mNetworkOperatorName = string2;
        }
        else {
            try {
                this.mNetworkOperatorName = telephonyManager.getNetworkOperatorName();
            }
            catch (SecurityException ex) {
                this.mNetworkOperatorName = null;
            }
            if (this.mNetworkOperatorName == null) {
                this.mNetworkOperatorName = "";
            }
            SharedPreferencesHelper.getSharedAdSdkPreferences(context).edit().putString("app_networkoperator_name", this.mNetworkOperatorName).commit();
        }
        // Must run before getUdidFromContext, which hashes mAUid.
        this.mAUid = getAndroidId(context);
        this.mUdid = this.getUdidFromContext(this.mContext);
        mScreen = getScreen(mContext);
    }
    
    /**
     * The next getInstance(Context) builds a fresh object, but the cached preference values remain
     * and are reused.
     */
    public static synchronized void clearForTesting() {
        ClientMetadata.sInstance = null;
    }
    
    public static String getAndroidId(Context context) {
    	// A missing system Android ID is stored as "" and is never looked up again.
    	String adid = SharedPreferencesHelper.getSharedAdSdkPreferences(context).getString("app_android_id", (String)null);
    	// Logs 1 when the ID was not cached and 0 when it was.
    	Log.e("TAG","stat:getAndroidId " + (adid == null ? 1 : 0));
    	if (adid == null) {
    		adid = Settings.Secure.getString(context.getContentResolver(), "android_id");
    		if (adid == null) {
    			adid = "";
    		}
    		SharedPreferencesHelper.getSharedAdSdkPreferences(context).edit().putString("app_android_id", adid).commit();
    	}
    	return adid;
    }
    
    
    private static String getAppPackageNameFromContext(final Context context) {
        try {
            return context.getPackageName();
        }
        catch (Exception ex) {
            YouDaoLog.d("Failed to retrieve PackageInfo#versionName.");
            return null;
        }
    }
    
    private static String getAppVersionFromContext(final Context context) {
        try {
            // Returns the versionName from package info, or null when the lookup throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception ex) {
            YouDaoLog.d("Failed to retrieve PackageInfo#versionName.");
            return null;
        }
    }
    
    public static ClientMetadata getInstance(final Context context) {
        ClientMetadata sInstance;
        // The lock is taken only while no instance exists; once one exists, the context argument
        // of later calls is ignored.
        if ((sInstance = ClientMetadata.sInstance) == null) {
            synchronized (ClientMetadata.class) {
                if ((sInstance = ClientMetadata.sInstance) == null) {
                    ClientMetadata.sInstance = (sInstance = new ClientMetadata(context));
                }
            }
        }
        return sInstance;
    }
    
    private static String getScreen(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width then height in pixels, e.g. "1080x1920", captured once at construction.
        return String.valueOf(displayMetrics.widthPixels) + "x" + displayMetrics.heightPixels;
    }
    
    private String getUdidFromContext(Context context) {
    	String auid = mAUid;
        // Always starts with "sha:"; the Android ID is hashed with Utils.sha1 and never sent raw.
        return "sha:" + (auid == null ? "" : Utils.sha1(auid));
    }
    
    public int getActiveDetailNetworkType() {
        // Without the permission the method returns -1.
        if (this.mContext.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            final NetworkInfo activeNetworkInfo = this.mConnectivityManager.getActiveNetworkInfo();
            // A null active network maps to UNKNOWN, so getSubtype is called only on a non-null
            // mobile network.
            if (YouDaoNetworkType.fromAndroidNetworkType((activeNetworkInfo != null) ? activeNetworkInfo.getType() : -1) == YouDaoNetworkType.MOBILE) {
                return activeNetworkInfo.getSubtype();
            }
        }
        return -1;
    }
    
    public YouDaoNetworkType getActiveNetworkType() {
        // -1 maps to UNKNOWN when the permission is missing or no network is active.
        int type = -1;
        if (this.mContext.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            final NetworkInfo activeNetworkInfo = this.mConnectivityManager.getActiveNetworkInfo();
            type = -1;
            if (activeNetworkInfo != null) {
                type = activeNetworkInfo.getType();
            }
        }
        return YouDaoNetworkType.fromAndroidNetworkType(type);
    }
    
    public String getAppVersion() {
        return this.mAppVersion;
    }
    
    public String getAuid() {
    	return this.mAUid;
    }
    
	/**
	 * The client id is the raw Android ID, not the hashed udid.
	 */
	public String getClientId() {
		return getAuid();
	}
    
    public float getDensity() {
        return this.mContext.getResources().getDisplayMetrics().density;
    }
    
    public String getDeviceManufacturer() {
        return this.mDeviceManufacturer;
    }
    
    public String getDeviceModel() {
        return this.mDeviceModel;
    }
    
    public String getDeviceProduct() {
        return this.mDeviceProduct;
    }
    
    public String getImei() {
    	// Always empty; no device identifier is read.
    	return "";
    }
    
    public String getIsoCountryCode() {
        return this.mIsoCountryCode;
    }
    
    public String getNetworkOperator() {
        return this.mNetworkOperator;
    }
    
    public String getNetworkOperatorName() {
        return this.mNetworkOperatorName;
    }
    
    public String getOrientationString() {
        final int orientation = this.mContext.getResources().getConfiguration().orientation;
        // Configuration orientation 1 is portrait, 2 is landscape and 3 is square; any other value
        // gives "u".
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "p";
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "l";
        }
        if (orientation == Configuration.ORIENTATION_SQUARE) {
            return "s";
        }
        return "u";
    }
    
    public String getPackageName() {
        return this.packageName;
    }
    
    public String getSdkVersion() {
        // Returns the literal rather than mSdkVersion; both hold "v1".
        return "v1";
    }
    
    public String getUdid() {
        return this.mUdid;
    }

    public String getmIsoCountryCode() {
        return this.mIsoCountryCode;
    }

    public String getmOSVersionRelease() {
        return this.mOSVersionRelease;
    }

    public String getmOSVersionSdk() {
        return this.mOSVersionSdk;
    }
    
    /**
     * Never creates an instance; it returns null until getInstance(Context) has run, or after
     * clearForTesting.
     */
    public static ClientMetadata getInstance() {
        ClientMetadata sInstance;
        if ((sInstance = ClientMetadata.sInstance) == null) {
            synchronized (ClientMetadata.class) {
                sInstance = ClientMetadata.sInstance;
            }
        }
        return sInstance;
    }
    

	public String getScreen() {
		return mScreen;
	}
    
    /**
     * toString gives mId, so WIFI prints "2" and not its name.
     */
    public enum YouDaoNetworkType
    {
        UNKNOWN(0), 
        ETHERNET(1), 
        WIFI(2), 
        MOBILE(3);
        
        private final int mId;
        
        private YouDaoNetworkType(final int mId) {
            this.mId = mId;
        }
        
        /**
         * Maps ConnectivityManager types: 1 is Wi-Fi, 9 is Ethernet, 0 and 2 to 5 are mobile
         * variants, and anything else, including -1, is UNKNOWN.
         */
        public static YouDaoNetworkType fromAndroidNetworkType(final int n) {
            switch (n) {
                default: {
                    return YouDaoNetworkType.UNKNOWN;
                }
                case 9: {
                    return YouDaoNetworkType.ETHERNET;
                }
                case 1: {
                    return YouDaoNetworkType.WIFI;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                case 0: {
                    return YouDaoNetworkType.MOBILE;
                }
            }
        }

        /**
         * Returns a new array in the same order as values(), so callers may modify it without
         * affecting other callers.
         */
        public static YouDaoNetworkType[] valuesCustom() {
            final YouDaoNetworkType[] types = values();
            final int length = types.length;
            final YouDaoNetworkType[] copy = new YouDaoNetworkType[length];
            System.arraycopy(types, 0, copy, 0, length);
            return copy;
        }
        
        @Override
        public String toString() {
            return Integer.toString(this.mId);
        }
    }
}
