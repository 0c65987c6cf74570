package com.tormevex.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bravavia.zanzan.ui.ZzWebViewActivity;

/** Opens pages of the app. */
public class ForwardHelper {

    public static void toWebActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, ZzWebViewActivity.class);
        intent.putExtra(ZzWebViewActivity.EXTRA_URL, url);
        intent.putExtra(ZzWebViewActivity.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
