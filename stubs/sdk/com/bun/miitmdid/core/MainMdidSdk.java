// Stand-in for the MSA OAID SDK (served by no registry): answers as a device without an advertising id does.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MainMdidSdk {
    // The SDK's code for a device it does not support; such a device never calls the listener back.
    static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public int OnInit(Context context, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
