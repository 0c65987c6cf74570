/*
 * Supplies app-wide authority and path strings built from the application object held by
 * ApplicationKt.
 */
package com.tormevex.base;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class Constant {

    @NotNull
    public static final Constant INSTANCE = new Constant();

    /**
     * Computed when the class loads, so ApplicationKt.setApplication must run before Constant is
     * first used, or class initialization fails.
     */
    @NotNull
    private static final String AUTHORITY_FILE_PROVIDER = ApplicationKt.getApplication().getPackageName() + ".fileprovider";



    private Constant() {
    }

    @NotNull
    public final String getAUTHORITY_FILE_PROVIDER() {
        return AUTHORITY_FILE_PROVIDER;
    }

    @NotNull
    public final String getEXTERNAL_CLEAN_ON_EXIT_DIR() {
        File externalCacheDir = ApplicationKt.getApplication().getExternalCacheDir();
        String dir = (externalCacheDir != null ? externalCacheDir.getPath() : ApplicationKt.getApplication().getFilesDir().getPath()) + File.separator + "cleanOnExit";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        return dir;
    }


}
