/*
 * Starts the VIP centre screen from any context.
 */
package vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bravavia.zanzan.ui.ZzVipCenterActivity;

/**
 * 打开会员中心.
 */
public final class VipNavigator {
    private VipNavigator() {
    }

    public static void open(Context context) {
        Intent intent = new Intent(context, ZzVipCenterActivity.class);
        // A context that is not an activity has no task to start into, so startActivity needs
        // NEW_TASK there.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
