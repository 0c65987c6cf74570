/*
 * Keeps a temporary directory that lasts only while the app has activities.
 * initExternalCleanOnExitDir creates the directory and removes leftovers from an earlier run. It
 * then registers lifecycle callbacks that count live activities and delete the directory once the
 * count returns to zero.
 */
package com.tormevex.base.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tormevex.base.ApplicationKt;
import com.tormevex.base.Constant;

import java.io.File;

import kotlin.io.FilesKt;

public final class ExternalTempDirUtilKt {
    private static int activityCount;

    public static final void initExternalCleanOnExitDir() {
        File dir = new File(Constant.INSTANCE.getEXTERNAL_CLEAN_ON_EXIT_DIR());

        if (!dir.exists()) {
            // mkdir creates only the last path element, so the parent must already exist.
            dir.mkdir();
        }

        // 目录不为空时先清空
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            // The directory is deleted and recreated rather than emptied file by file, which
            // leaves it empty and present.
            FilesKt.deleteRecursively(new File(Constant.INSTANCE.getEXTERNAL_CLEAN_ON_EXIT_DIR()));
            dir.mkdir();
        }

        // 判断app来清除临时生成的文件缓存
        ApplicationKt.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ++ExternalTempDirUtilKt.activityCount;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                --ExternalTempDirUtilKt.activityCount;
                // Skipping configuration changes keeps a rotation from wiping the files. Rotating
                // a lone activity takes the count from 1 to 0 with isChangingConfigurations true,
                // then back to 1. Finishing it later takes the count to 0 and deletes the
                // directory, which is not recreated here.
                if (ExternalTempDirUtilKt.activityCount == 0 && !activity.isChangingConfigurations()) {
                    try {
                        FilesKt.deleteRecursively(new File(Constant.INSTANCE.getEXTERNAL_CLEAN_ON_EXIT_DIR()));
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
    }
}
