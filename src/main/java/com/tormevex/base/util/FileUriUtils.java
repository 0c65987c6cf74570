/*
 * Returns a URI for a file. On API 24 and later (SDK_INT above M) it is a FileProvider content URI
 * under the authority packageName + ".fileprovider", which must match a declared provider; on
 * earlier versions it is a plain file URI.
 */
package com.tormevex.base.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriUtils {

    public static Uri getUriForFile(Context context, File file){
        Uri imageUri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }
}
