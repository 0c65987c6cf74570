/*
 * Shows a short toast through the application instance, posting it to the main looper so any
 * thread may call; a null message or absent application returns without posting.
 */
package com.tormevex.base.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tormevex.base.ETApplication;

/** Short toasts from any thread. */
public class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(final String msg) {
        if (ETApplication.getInstance() == null || msg == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ETApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
