/*
 * Wraps Glide loads in two forms: suspend functions that turn a request's callbacks into one
 * resumed value (a bitmap or an intrinsic size), and ImageView extensions that load into the view.
 * Each extension either launches in the hosting activity's lifecycleScope or submits directly with
 * throws caught, then calls a private submit helper. Callback variants attach one of the
 * RequestListener classes, which put the drawable into the view and report the result. URL
 * variants parse the string to a Uri first; URI variants pass it unchanged.
 */
package image.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Size
import android.util.SizeF
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.tormevex.wxsdk.WxSdkInitializer

// Resolves to null when the image cannot be loaded.
suspend fun loadBitmapFromUri(uri: Uri, width : Int = 1080, height : Int = 1920): Bitmap? =
  suspendCoroutine { cont ->
    try {
      // override plus centerInside fits the bitmap inside width x height and keeps its aspect
      // ratio: a 4000x3000 source at the 1080x1920 defaults scales by min(1080/4000, 1920/3000) =
      // 0.27, giving 1080x810.
      Glide.with(WxSdkInitializer.getContext()).asBitmap()
        .override(width, height)
        .centerInside()
        .load(uri)
        .into(object : CustomTarget<Bitmap>(width, height) {
          override fun onLoadCleared(placeholder: Drawable?) {}

          override fun onLoadFailed(errorDrawable: Drawable?) {
            // Failure and success are the only paths that resume; suspendCoroutine throws
            // IllegalStateException if the same continuation is resumed a second time.
            cont.resume(null)
          }

          override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
          ) {
            cont.resume(resource)
          }
        })
    } catch (e: Throwable) {
      // A throw while building or submitting the request also resolves to null, so it does not
      // escape the suspend call.
      cont.resume(null)
    }
  }

// Resolves to null when the image cannot be loaded.
suspend fun loadBitmapFromUrl(url: String, width : Int = 1080, height : Int = 1920): Bitmap? =
  suspendCoroutine { cont ->
    try {
      // Unlike loadBitmapFromUri, the target here is built without a size, so the requested
      // dimensions come only from override.
      Glide.with(WxSdkInitializer.getContext()).asBitmap()
        .override(width, height)
        .centerInside()
        .load(url)
        .into(object : CustomTarget<Bitmap>() {
          override fun onLoadCleared(placeholder: Drawable?) {}

          override fun onLoadFailed(errorDrawable: Drawable?) {
            cont.resume(null)
          }

          override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
          ) {
            cont.resume(resource)
          }
        })
    } catch (e: Throwable) {
      cont.resume(null)
    }
  }

// Resolves to the drawable's intrinsic size, or 0x0 when the load fails or is cleared.
suspend fun fetchSizeFromUrl(url: String): Size =
  suspendCoroutine { cont ->
    Glide.with(WxSdkInitializer.getContext())
      .load(url)
      .into(object : CustomTarget<Drawable>() {
        // Glide can call onLoadCleared after a result was already delivered, and a second resume
        // would throw, so this flag lets only the first outcome resume.
        private var done = false

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
          done = true
          // Drawable intrinsic dimensions are -1 when the drawable has none, so success can yield
          // Size(-1, -1) rather than 0x0.
          val w = resource.intrinsicWidth
          val h = resource.intrinsicHeight
          cont.resume(Size(w, h))
        }

        override fun onLoadCleared(placeholder: Drawable?) {
          if (!done) {
            done = true
            cont.resume(Size(0, 0))
          }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
          super.onLoadFailed(errorDrawable)
          // Setting done here stops a clear that follows the failure from resuming again.
          done = true
          cont.resume(Size(0, 0))
        }
      })
  }


// Runs the load in the activity's lifecycle scope when the view belongs to one.
fun ImageView.loadUri(
  uri: Uri
) {
  val view = this
  val ctx = view.context
  // lifecycleScope runs the submit on the main thread and cancels it with the activity; a throw
  // inside that coroutine is not caught by this function.
  if (ctx is androidx.activity.ComponentActivity) {
    ctx.lifecycleScope.launch {
      submitUri(view, uri)
    }
  } else {
    // Outside an activity the request is submitted on the calling thread, and any throw is
    // ignored.
    try {
      submitUri(view, uri)
    } catch (e: Throwable) {
    }
  }
}

fun ImageView.loadUriWithCallback(
  uri: Uri,
  callback: (Boolean) -> Unit
) {
  val view = this
  val ctx = view.context
  if (ctx is androidx.activity.ComponentActivity) {
    ctx.lifecycleScope.launch {
      submitUriWithListener(view, uri, callback)
    }
  } else {
    // When the load throws here, the callback is invoked with false.
    try {
      submitUriWithListener(view, uri, callback)
    } catch (e: Throwable) {
      callback(false)
    }
  }
}

fun ImageView.loadUriWithSizeCallback(
  uri: Uri,
  callback: (Boolean, SizeF) -> Unit
) {
  val view = this
  val ctx = view.context
  if (ctx is androidx.activity.ComponentActivity) {
    ctx.lifecycleScope.launch {
      submitUriWithSizeListener(view, uri, callback)
    }
  } else {
    try {
      // A throw here means the callback is never invoked, so no size is reported.
      submitUriWithSizeListener(view, uri, callback)
    } catch (e: Throwable) {
    }
  }
}

/**
 * into(view) clears any earlier Glide request on the same view before starting this one, so
 * repeated calls leave only the latest load.
 */
private fun submitUri(view: ImageView, uri: Uri) =
  Glide.with(view.context)
    .load(uri)
    .into(view)

/**
 * The listener, not the view target, displays the drawable and invokes the callback.
 */
private fun submitUriWithListener(
  view: ImageView,
  uri: Uri,
  callback: (Boolean) -> Unit
) =
  Glide.with(view.context)
    .load(uri)
    .listener(UriResultListener(callback, view))
    .into(view)

private fun submitUriWithSizeListener(
  view: ImageView,
  uri: Uri,
  callback: (Boolean, SizeF) -> Unit
) =
  Glide.with(view.context)
    .load(uri)
    .listener(UriSizeListener(callback, view))
    .into(view)

// Runs the load in the activity's lifecycle scope when the view belongs to one.
fun ImageView.loadUrl(
  url: String
) {
  val view = this
  val ctx = view.context
  if (ctx is androidx.activity.ComponentActivity) {
    ctx.lifecycleScope.launch {
      submitUrl(view, url)
    }
  } else {
    try {
      submitUrl(view, url)
    } catch (e: Throwable) {
    }
  }
}

fun ImageView.loadUrlWithCallback(
  url: String,
  callback: (Boolean) -> Unit
) {
  val view = this
  val ctx = view.context
  if (ctx is androidx.activity.ComponentActivity) {
    ctx.lifecycleScope.launch {
      submitUrlWithListener(view, url, callback)
    }
  } else {
    // Unlike loadUriWithCallback, a throw here is swallowed without invoking the callback.
    try {
      submitUrlWithListener(view, url, callback)
    } catch (e: Throwable) {
    }
  }
}

fun ImageView.loadUrlWithSizeCallback(
  url: String,
  callback: (Boolean, SizeF) -> Unit
) {
  val view = this
  val ctx = view.context
  if (ctx is androidx.activity.ComponentActivity) {
    ctx.lifecycleScope.launch {
      submitUrlWithSizeListener(view, url, callback)
    }
  } else {
    try {
      submitUrlWithSizeListener(view, url, callback)
    } catch (e: Throwable) {
    }
  }
}

/**
 * The string is parsed into a Uri before loading, as in the other URL helpers, so Glide gets a Uri
 * model and not the raw string.
 */
private fun submitUrlWithSizeListener(
  view: ImageView,
  url: String,
  callback: (Boolean, SizeF) -> Unit
) =
  Glide.with(view.context)
    .load(Uri.parse(url))
    .listener(UrlSizeListener(callback, view))
    .into(view)

private fun submitUrl(view: ImageView, url: String) =
  Glide.with(view.context).load(Uri.parse(url))
    .into(view)

private fun submitUrlWithListener(
  view: ImageView,
  url: String,
  callback: (Boolean) -> Unit
) = Glide.with(view.context)
  .load(Uri.parse(url))
  .listener(UrlResultListener(callback, view))
  .into(view)
