// Stand-in for the MSA OAID SDK (served by no registry): answers as a device without an advertising id does.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return new MainMdidSdk().OnInit(context, listener);
    }
}
