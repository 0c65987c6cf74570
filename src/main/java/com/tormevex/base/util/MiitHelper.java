/*
 * Fetches the device's OAID and AAID through the MSA identifier SDK and saves each non-empty one
 * as an ad SDK preference. Callers take the singleton and call getDeviceIds, which starts the SDK
 * with this object as its listener. Results arrive in OnSupport, which stores them through
 * SuperDataMan.
 */
package com.tormevex.base.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MainMdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.tormevex.base.http.SuperDataMan;

public class MiitHelper implements IIdentifierListener {
    private Context context;
    private static MiitHelper INSTANCE = null;

    private int DirectCall(Context con) {
        MainMdidSdk mdidSdk = new MainMdidSdk();
        int errCode = mdidSdk.OnInit(con, this);
        return errCode;
    }

    private int CallFromReflect(Context con) {
        return MdidSdkHelper.InitSdk(con, true, this);
    }

    private MiitHelper() {
    }

    /**
     * Creates the instance on first use; the second check inside the class lock stops two threads
     * that both saw null from each creating one.
     */
    public static MiitHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (MiitHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MiitHelper();
                }
            }
        }
        return INSTANCE;
    }


    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // Nothing is stored when there is no supplier or no support, and a failure while saving is
        // swallowed.
        if (_supplier == null) {
            return;
        }
        if (isSupport) {
            String oaid = _supplier.getOAID();
            String aaid= _supplier.getAAID();
            try {
                if (!TextUtils.isEmpty(oaid)) {
                    SuperDataMan.saveAdSdkPref("ttsdk_oaid",oaid);
                }

                if (!TextUtils.isEmpty(aaid)) {
                    SuperDataMan.saveAdSdkPref("ttsdk_aaid",aaid);
                }

                Log.e("MiitHelper", "ttsdk  "+oaid+"  "+aaid);
            } catch (Exception e) {

            }
        }
    }

    public void getDeviceIds(Context cxt) {
        if (cxt != null) {
            context = cxt.getApplicationContext();
            try {
                // Init errors are swallowed, so callers get no sign that the IDs will not arrive.
                CallFromReflect(cxt);
            } catch (Exception e) {

            }
        }
    }
}
