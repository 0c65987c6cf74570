/*
 * Passes a URL load's outcome, with the drawable's intrinsic size, to the callback and displays
 * the drawable in the view directly; failure passes 0x0.
 */
package image.glide

import android.graphics.drawable.Drawable
import android.util.SizeF
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class UrlSizeListener(
  private val callback: (Boolean, SizeF) -> Unit,
  private val view: ImageView
) : RequestListener<Drawable> {
  override fun onResourceReady(
    resource: Drawable,
    model: Any,
    target: Target<Drawable?>?,
    dataSource: DataSource,
    isFirstResource: Boolean
  ): Boolean {
    view.setImageDrawable(resource)
    // Drawables with no intrinsic size give -1 here, so a successful load can report SizeF(-1f,
    // -1f).
    callback(true, SizeF(resource.intrinsicWidth.toFloat(), resource.intrinsicHeight.toFloat()))
    // True keeps the target from setting the same resource again.
    return true
  }

  override fun onLoadFailed(
    e: GlideException?,
    model: Any?,
    target: Target<Drawable?>,
    isFirstResource: Boolean
  ): Boolean {
    callback(false, SizeF(0f, 0f))
    return false
  }
}
