/*
 * Loads an image from a Uri through Glide, scaled to fit 1600 by 1600 pixels without disk or
 * memory caching, and encodes bitmaps as JPEG in unwrapped, URL-safe Base64.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import com.bumptech.glide.request.FutureTarget;

public final class ImageUtils {
  public static Bitmap loadBitmap(Context context, Uri uri) throws Exception {
    Context appContext = context.getApplicationContext();
    FutureTarget target = Glide.with(appContext)
        .asBitmap()
        .load(uri)
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .fitCenter()
        .submit(1600, 1600);
    try {
      Bitmap decoded = (Bitmap) target.get();
      // The copy is taken before the finally block clears the target, since clearing lets Glide
      // reuse the decoded bitmap; a null copy counts as a decode failure.
      Bitmap bitmap = decoded.copy(Bitmap.Config.ARGB_8888, false);
      if (bitmap == null) {
        throw new IOException("Cannot decode image");
      }
      return bitmap;
    } catch (ExecutionException e) {
      throw new IOException("Cannot decode image", e);
    } finally {
      Glide.with(appContext).clear(target);
    }
  }

  public static String encodeJpegBase64(Bitmap bitmap) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
      throw new IOException("Cannot encode image");
    }
    // Quality 90 JPEG; NO_WRAP omits line breaks and URL_SAFE uses '-' and '_' in place of '+' and
    // '/'.
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);
  }
}
