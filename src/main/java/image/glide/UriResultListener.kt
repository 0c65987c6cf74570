/*
 * Reports a URI load's outcome as a boolean, and puts the loaded drawable into the view itself.
 */
package image.glide

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class UriResultListener(
  private val callback: (Boolean) -> Unit,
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
    callback(true)
    // True stops the target from setting the resource again; on failure, false lets the target run
    // its own failure handling after the callback.
    return true
  }

  override fun onLoadFailed(
    e: GlideException?,
    model: Any?,
    target: Target<Drawable?>,
    isFirstResource: Boolean
  ): Boolean {
    callback(false)
    return false
  }
}
