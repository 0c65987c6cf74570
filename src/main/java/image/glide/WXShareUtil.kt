/*
 * Sends text, web pages, images, bitmaps and local files to WeChat, in callback and coroutine
 * forms. Text, web page and image-resource shares are wrapped in a ShareRequest variant and passed
 * with the caller's ShareCallback to ShareToWXActivity.start. A Bitmap is instead packed here into
 * a SendMessageToWX.Req with a PNG thumbnail, then serialized into a Bundle and passed the same
 * way. File and image URIs skip the SDK: each becomes a FileProvider content URI granted to the
 * WeChat package and is sent with a system share intent. The await functions wrap each callback in
 * suspendCoroutine, so the coroutine resumes with the AuthResult.
 */
package image.glide

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.tormevex.base.util.compressBitmapInMemory
import app.wechat.auth.AuthResult
import com.tormevex.wxsdk.WxSdkInitializer
import com.tormevex.wxsdk.ui.activity.ShareToWXActivity
import com.tormevex.wxsdk.ui.activity.ShareToWXActivity.ShareRequest
import com.tormevex.wxsdk.util.launchActivityForResult
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WXShareUtil {
    private val tag = "tttt"

    /**
     * Single-method interface, so Kotlin callers can pass a lambda; it receives the AuthResult of
     * one share attempt.
     */
    fun interface ShareCallback {
        fun onResult(result: AuthResult)
    }

    fun shareText(
        activity: FragmentActivity,
        text: String,
        shareToWxMoment: Boolean = false,
        onShareResult: ShareCallback,
    ) {
        val request = ShareRequest.ShareText(text, shareToWxMoment)
        ShareToWXActivity.start(activity, request, onShareResult)
    }

    fun shareWebpage(
        activity: FragmentActivity,
        url: String,
        title: String,
        description: String,
        bitmapId: Int,
        shareToWxMoment: Boolean = false,
        onShareResult: ShareCallback,
    ) {
        // This overload takes the thumbnail as an Int bitmapId; the next one takes it as an imgUrl
        // string. Kotlin picks between them by that argument's type.
        val request = ShareRequest.ShareWebpage(url, title, description, bitmapId, shareToWxMoment)
        ShareToWXActivity.start(activity, request, onShareResult)
    }

    fun shareWebpage(
        activity: FragmentActivity,
        url: String,
        title: String,
        description: String,
        imgUrl: String,
        shareToWxMoment: Boolean = false,
        onShareResult: ShareCallback,
    ) {
        val request = ShareRequest.ShareWebpage2(url, title, description, imgUrl, shareToWxMoment)
        ShareToWXActivity.start(activity, request, onShareResult)
    }

    fun shareImage(
        activity: FragmentActivity,
        imgId: Int,
        shareToWxMoment: Boolean = false,
        onShareResult: ShareCallback,
    ) {
        val request = ShareRequest.ShareImage(imgId, shareToWxMoment)
        ShareToWXActivity.start(activity, request, onShareResult)
    }

    fun shareBitmap(
        activity: FragmentActivity,
        imgBitmap: Bitmap,
        shareToWxMoment: Boolean = false,
        onShareResult: ShareCallback,
    ) {

        // If compressBitmapInMemory returns null, Failed(0, ...) is reported at once on the
        // caller's thread and no activity is started.
        val bitmap =
            imgBitmap.compressBitmapInMemory(600L)
        if (bitmap == null) {
            onShareResult.onResult(AuthResult.Failed(0, "compress bitmap failed."))
            return
        }

        val m = WXMediaMessage()
        m.mediaObject = WXImageObject(bitmap)

        // compressBitmap may recycle bitmap, so it runs only after WXImageObject has been given
        // the bitmap. Any later use of bitmap may find it recycled.
        val bts = compressBitmap(bitmap)
        m.thumbData = bts

        val req = SendMessageToWX.Req()
        // Tags the request with the prefix "img" plus the current time in milliseconds.
        req.transaction = "img" + System.currentTimeMillis();


        req.message = m
        // true sends to the timeline (Moments); false sends to a chat session.
        req.scene = if (shareToWxMoment) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession

        val bundle = bundleOf()

        // Serializes the Req into the Bundle. ShareImage2 carries only this Bundle, not the Req
        // object.
        req.toBundle(bundle)

        val request =
            ShareRequest.ShareImage2(bundle, shareToWxMoment)
        ShareToWXActivity.start(activity, request, onShareResult)
    }

    fun shareImageUri(activity: FragmentActivity, uri: Uri, onShareResult: ShareCallback) {
        shareImageUris(activity, listOf(uri), onShareResult)
    }

    fun shareImageUris(activity: FragmentActivity, imgUris: List<Uri>, onShareResult: ShareCallback) {

        // Wildcard MIME type, so one intent can carry images of any format.
        val type = "image/*"
        shareFiles(activity, imgUris, type, onShareResult)
    }

    /**
     * 压缩 bitmap 作为缩略图
     */
    fun compressBitmap(bitmap: Bitmap, maxSize: Int = 200): ByteArray {
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        // Fits the longer side to maxSize and keeps the aspect ratio. For example, 1000x500 with
        // maxSize 200 gives a scale of 0.2 and a 200x100 result. Smaller images are scaled up:
        // 100x50 gives a scale of 2 and the same 200x100.
        val scale = if (width > height) maxSize / width else maxSize / height

        // 缩放图片
        val matrixX = width * scale
        val matrixY = height * scale
        // toInt truncates fractional sizes. filter = false skips bilinear filtering when resizing.
        val compressBitmap = Bitmap.createScaledBitmap(bitmap, matrixX.toInt(), matrixY.toInt(), false)
        // createScaledBitmap may return the source itself when the size is unchanged
        if (compressBitmap !== bitmap) bitmap.recycle() // 释放原图

        val stream = ByteArrayOutputStream()
        // PNG is lossless, and Android ignores the quality value of 100 for that format.
        compressBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    fun shareFile(activity: FragmentActivity, uri: Uri, fileType: String, onShareResult: ShareCallback) {
        shareFiles(activity, listOf(uri), fileType, onShareResult)
    }

    fun shareFiles(activity: FragmentActivity, fileUris: List<Uri>, fileType: String, onShareResult: ShareCallback) {
        // An empty list reports Failed at once, and no intent is built.
        if (fileUris.isEmpty()) {
            onShareResult.onResult(AuthResult.Failed(0, "file uri list is empty."))
            return
        }

        val uris = fileUris.map { uri ->
            val file = uri.toFile()
            // The authority string must match a FileProvider declared in the manifest, and the
            // file must lie in one of its configured paths, or getUriForFile throws. Read and
            // write access is then granted directly to the WeChat package.
            FileProvider.getUriForFile(
                WxSdkInitializer.context,
                "com.bravavia.zanzan.fileprovider",
                file
            ).also { contentUri ->
                WxSdkInitializer.context.grantUriPermission(
                    "com.tencent.mm",
                    contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        }

        // One URI goes in a single EXTRA_STREAM with ACTION_SEND. Two or more go as an ArrayList
        // with ACTION_SEND_MULTIPLE. setPackage limits both intents to WeChat.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).apply {
                this.type = fileType
                putExtra(Intent.EXTRA_STREAM, uris.first())
                setPackage("com.tencent.mm")
            }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                this.type = fileType
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                setPackage("com.tencent.mm")
            }
        }

        // The launch result is discarded. The callback gets AuthResult.Success.INSTANCE whenever
        // the result arrives, whatever WeChat returns.
        activity.launchActivityForResult(intent) { _ ->
            onShareResult.onResult(AuthResult.Success.INSTANCE)
        }
    }

    /**
     * Switches to the main thread before the activity is started, then suspends until the callback
     * resumes the coroutine. Resuming twice would throw IllegalStateException. If the callback
     * never fires, the coroutine stays suspended.
     */
    suspend fun awaitShareText(
        activity: FragmentActivity,
        text: String,
        shareToWxMoment: Boolean = false,
    ) = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            shareText(activity, text, shareToWxMoment) {
                continuation.resume(it)
            }
        }
    }

    /**
     * Suspending form of the bitmapId overload of shareWebpage; it runs on the main thread.
     */
    suspend fun awaitShareWebpage(
        activity: FragmentActivity,
        url: String,
        title: String,
        description: String,
        bitmapId: Int,
        shareToWxMoment: Boolean = false,
    ) = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            shareWebpage(activity, url, title, description, bitmapId, shareToWxMoment) {
                continuation.resume(it)
            }
        }
    }

    /**
     * Suspending form of the imgUrl overload of shareWebpage; it runs on the main thread.
     */
    suspend fun awaitShareWebpage(
        activity: FragmentActivity,
        url: String,
        title: String,
        description: String,
        imgUrl: String,
        shareToWxMoment: Boolean = false,
    ) = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            shareWebpage(activity, url, title, description, imgUrl, shareToWxMoment) {
                continuation.resume(it)
            }
        }
    }

    suspend fun awaitShareImage(
        activity: FragmentActivity,
        imgId: Int,
        shareToWxMoment: Boolean = false,
    ) = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            shareImage(activity, imgId, shareToWxMoment) {
                continuation.resume(it)
            }
        }
    }

    /**
     * An early compression failure resumes with Failed straight away, because shareBitmap calls
     * the callback synchronously.
     */
    suspend fun awaitShareBitmap(
        activity: FragmentActivity,
        bitmap: Bitmap,
        shareToWxMoment: Boolean = false,
    ) = withContext(Dispatchers.Main) {
        suspendCoroutine { continuation ->
            shareBitmap(activity, bitmap, shareToWxMoment) {
                continuation.resume(it)
            }
        }
    }

    /**
     * Unlike the await functions above, the URI and file variants have no withContext(Main), so
     * they run on the caller's dispatcher.
     */
    suspend fun awaitShareImageUri(activity: FragmentActivity, imgUri: Uri) = suspendCoroutine { continuation ->
        shareImageUri(activity, imgUri) {
            continuation.resume(it)
        }
    }

    suspend fun awaitShareImageUris(activity: FragmentActivity, imgUris: List<Uri>) = suspendCoroutine { continuation ->
        shareImageUris(activity, imgUris) {
            continuation.resume(it)
        }
    }

    suspend fun awaitShareFile(activity: FragmentActivity, fileUri: Uri, type: String) = suspendCoroutine { continuation ->
        shareFile(activity, fileUri, type) {
            continuation.resume(it)
        }
    }

    /**
     * An empty list resumes at once with Failed, since shareFiles reports that synchronously.
     */
    suspend fun awaitShareFiles(activity: FragmentActivity, fileUris: List<Uri>, type: String) =
        suspendCoroutine { continuation ->
            shareFiles(activity, fileUris, type) {
                continuation.resume(it)
            }
        }
}
