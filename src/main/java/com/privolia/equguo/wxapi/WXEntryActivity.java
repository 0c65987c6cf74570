/*
 * Concrete WeChat entry activity; all of its behavior is inherited from BaseWXEntryActivity.
 */
package com.privolia.equguo.wxapi;

import com.tormevex.wxsdk.ui.base.activity.BaseWXEntryActivity;

public final class WXEntryActivity extends BaseWXEntryActivity {

    public WXEntryActivity() {
        super();
    }
}
