/*
 * Runs one WeChat share for a caller and reports how it ended. start puts a ShareRequest into an
 * Intent, handleShare turns that variant into a SendMessageToWX request, and the request goes out
 * through the WxApiManager API. The result comes back in one of two ways: through the
 * WxApiEventHandler registered in BaseWXEntryActivity.activityHandlers, or through a later
 * onResume with no response, which counts as Cancel. Each outcome goes through finishWithResult.
 * handleResult in the companion then passes it on to the ShareCallback.
 */
package com.tormevex.wxsdk.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.tormevex.wxsdk.ui.base.activity.BaseWXEntryActivity
import com.tormevex.wxsdk.util.launchActivityForResult
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import app.wechat.auth.AuthResult
import image.glide.WXShareUtil
import image.glide.loadBitmapFromUrl
import com.tormevex.base.util.compressBitmapInMemory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import wechat.WxApiManager
import extras.getExtra as getParcelableExtraCompat
import java.io.ByteArrayOutputStream

internal class ShareToWXActivity : AppCompatActivity() {
    companion object {

        private const val EXTRA_SHARE_TYPE = "extra_share_type"

        private const val RESULT_SHARE_RESULT = "result_share_result"

        /**
         * Must be called with a FragmentActivity because launchActivityForResult registers the
         * result listener on it. The callback runs once, when this activity returns a result.
         */
        @JvmStatic
        fun start(
            activity: FragmentActivity,
            shareType: ShareRequest,
            onShareResult: WXShareUtil.ShareCallback
        ) {
            val starter = Intent(activity, ShareToWXActivity::class.java).apply {
                putExtra(EXTRA_SHARE_TYPE, shareType)
            }
            activity.launchActivityForResult(starter) { result ->
                handleResult(onShareResult, result)
            }
        }

        /**
         * Maps the activity result to one AuthResult. A result code other than RESULT_OK gives
         * Cancel. This covers the activity being closed without finishWithResult. An OK result
         * with no AuthResult extra also gives Cancel.
         */
        private fun handleResult(
            onShareResult: WXShareUtil.ShareCallback,
            result: ActivityResult
        ) {
            if (result.resultCode != Activity.RESULT_OK) {
                onShareResult.onResult(AuthResult.Cancel.INSTANCE)
                return
            }
            val authResult = result.data?.getParcelableExtraCompat(RESULT_SHARE_RESULT, AuthResult::class.java)
            if (authResult == null) {
                onShareResult.onResult(AuthResult.Cancel.INSTANCE)
                return
            }
            onShareResult.onResult(authResult)
        }
    }

    private val tag = "tttt"

    /**
     * Nullable so onDestroy can release the handler. getWxEventHandler uses !!, so it must be
     * called before onDestroy.
     */
    private var wxEventHandler: IWXAPIEventHandler? = WxApiEventHandler()

    /**
     * Set by onResp so that onResume can tell a return with a WeChat response from a return
     * without one.
     */
    private var responded = false

    /**
     * Lets onResume skip the resume that follows onCreate.
     */
    private var firstResume = true

    /**
     * Parcelable so each variant can travel as the EXTRA_SHARE_TYPE Intent extra. handleShare's
     * when must cover every subclass.
     */
    @Parcelize
    sealed class ShareRequest : Parcelable {
        @Parcelize
        data class ShareText(
            val text: String,
            val shareToWXMoment: Boolean = false,
        ) : ShareRequest()

        @Parcelize
        data class ShareWebpage(
            val url: String,
            val title: String,
            val description: String,
            val bitmapResId: Int,
            val shareToWXMoment: Boolean = false,
        ) : ShareRequest()

        @Parcelize
        data class ShareWebpage2(
            val url: String,
            val title: String,
            val description: String,
            val imgUrl: String,
            val shareToWXMoment: Boolean = false,
        ) : ShareRequest()

        @Parcelize
        data class ShareImage(
            val imgResId: Int,
            val shareToWXMoment: Boolean = false,
        ) : ShareRequest()

        /**
         * Holds a request already written to a Bundle. onShareImage2 restores it with fromBundle
         * and sends it unchanged.
         */
        @Parcelize
        data class ShareImage2(
            val wxApiBundle: Bundle,
            val shareToWXMoment: Boolean = false,
        ) : ShareRequest()
    }

    /**
     * Scales the longer side to size and keeps the aspect ratio, then encodes the result as PNG.
     * For example, 1000x500 with size 200 gives scale 0.2 and 200x100. A null bitmap gives an
     * empty array. When a new bitmap is made, the input is recycled, so callers should not draw
     * from it afterwards.
     */
    private fun createThumbnail(bitmap: Bitmap?, size: Int = 200): ByteArray {
        if (bitmap == null) {
            return byteArrayOf()
        }
        val originBitmapWidth = bitmap.width.toFloat()
        val originBitmapHeight = bitmap.height.toFloat()
        val scale = if (originBitmapWidth > originBitmapHeight) {
            size / originBitmapWidth
        } else {
            size / originBitmapHeight
        }
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmap,
            (originBitmapWidth * scale).toInt(),
            (originBitmapHeight * scale).toInt(),
            false,
        )
        // createScaledBitmap may hand back the source itself when no scaling is needed
        if (scaledBitmap !== bitmap) bitmap.recycle()
        val stream = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    private fun resizeThumbnailBytes(bytes: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false)
        val stream = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bitmap.recycle()
        return stream.toByteArray()
    }

    /**
     * Gives a prefix followed by the current millisecond time, for example "text" plus millis. Two
     * requests with the same prefix in the same millisecond would get the same id.
     */
    private fun buildTransactionId(prefix: String): String = "$prefix${System.currentTimeMillis()}"

    private fun getWxEventHandler() = wxEventHandler!!

    /**
     * Runs on lifecycleScope, so the work is cancelled if the activity is destroyed. Any exception
     * thrown while building or sending a request ends the activity with Failed(0, ...) in place of
     * a WeChat response.
     */
    private fun handleShare(shareType: ShareRequest) = lifecycleScope.launch {
        runCatching {
            when (shareType) {
                is ShareRequest.ShareText -> {
                    onShareText(shareType)
                }
                is ShareRequest.ShareWebpage -> {
                    onShareWebpage(shareType)
                }
                is ShareRequest.ShareWebpage2 -> {
                    onShareWebpage2(shareType)
                }
                is ShareRequest.ShareImage -> {
                    onShareImage(shareType)
                }
                is ShareRequest.ShareImage2 -> {
                    onShareImage2(shareType)
                }
            }
        }.onFailure {
            finishWithResult(AuthResult.Failed(0, "Handle share failed"))
        }
    }

    /**
     * Decodes and compresses the resource off the main thread. The same compressed bitmap is used
     * for the full image and its thumbnail.
     */
    private suspend fun onShareImage(
        shareType: ShareRequest.ShareImage
    ) {
        val bitmap = withContext(Dispatchers.IO) {
            val bitmap = BitmapFactory.decodeResource(resources, shareType.imgResId)
            bitmap.compressBitmapInMemory(600L)
        }
        val imgObj = WXImageObject(bitmap)
        val msg = WXMediaMessage().apply {
            mediaObject = imgObj
            this.thumbData = createThumbnail(bitmap)
        }

        val req = SendMessageToWX.Req().apply {
            transaction =
                buildTransactionId("img")
            message = msg
            // shareToWXMoment picks the timeline scene. Otherwise the message goes to a chat
            // session.
            scene = if (shareType.shareToWXMoment)
                SendMessageToWX.Req.WXSceneTimeline
            else
                SendMessageToWX.Req.WXSceneSession
        }
        // Only sends the request. The outcome comes later through WxApiEventHandler.onResp or
        // onResume.
        WxApiManager.getInstance().api.sendReq(req)
    }

    private suspend fun onShareImage2(
        shareType: ShareRequest.ShareImage2
    ) {
        // The transaction, message and scene all come from the bundle. Nothing here sets them.
        val req = SendMessageToWX.Req()
        req.fromBundle(shareType.wxApiBundle)
        WxApiManager.getInstance().api.sendReq(req)
    }

    private suspend fun onShareText(
        shareType: ShareRequest.ShareText
    ) {
        val textObj = WXTextObject().apply {
            text = shareType.text
        }

        val msg = WXMediaMessage().apply {
            mediaObject = textObj
            // The description is set to the same text as the text object.
            description = shareType.text
        }

        val req = SendMessageToWX.Req().apply {
            transaction = buildTransactionId("text")
            message = msg
            scene = if (shareType.shareToWXMoment)
                SendMessageToWX.Req.WXSceneTimeline
            else
                SendMessageToWX.Req.WXSceneSession
        }

        WxApiManager.getInstance().api.sendReq(req)
    }

    private suspend fun onShareWebpage(
        shareType: ShareRequest.ShareWebpage
    ) {
        val webObj = WXWebpageObject().apply {
            webpageUrl = shareType.url
        }

        val msg = WXMediaMessage(webObj).apply {
            title = shareType.title
            description = shareType.description
        }

        // Decoded on the calling thread, which is lifecycleScope's main dispatcher.
        // createThumbnail may already have recycled this bitmap before the recycle below.
        val bitmap = BitmapFactory.decodeResource(resources, shareType.bitmapResId)
        msg.thumbData = createThumbnail(bitmap)
        bitmap.recycle()

        val req = SendMessageToWX.Req().apply {
            transaction = buildTransactionId("webpage")
            message = msg
            scene = if (shareType.shareToWXMoment)
                SendMessageToWX.Req.WXSceneTimeline
            else
                SendMessageToWX.Req.WXSceneSession
        }
        WxApiManager.getInstance().api.sendReq(req)
    }

    /**
     * coroutineScope waits for the inner launch and rethrows its failure. A failed image load
     * therefore still reaches handleShare's runCatching.
     */
    private suspend fun onShareWebpage2(
        shareType: ShareRequest.ShareWebpage2
    ) = coroutineScope { launch {
        val webPage = WXWebpageObject().apply {
            webpageUrl = shareType.url
        }
        val msg = WXMediaMessage(webPage).apply {
            title = shareType.title
            description = shareType.description

            // May return null. createThumbnail then gives an empty thumbData and the recycle is
            // skipped.
            val bitmap = loadBitmapFromUrl(
                shareType.imgUrl, 200, 200
            )
            thumbData = createThumbnail(bitmap)
            bitmap?.recycle()
        }
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransactionId("webpage")
            message = msg
            scene = if (shareType.shareToWXMoment)
                SendMessageToWX.Req.WXSceneTimeline
            else
                SendMessageToWX.Req.WXSceneSession
        }
        WxApiManager.getInstance().api.sendReq(req)
    } }

    /**
     * Always sets RESULT_OK, so handleResult reads the AuthResult extra. Cancel and Failed are
     * told apart by that extra, not by the result code.
     */
    private fun finishWithResult(authResult: AuthResult) {
        val intent = Intent().apply {
            putExtra(RESULT_SHARE_RESULT, authResult)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unreadable request ends the activity at once with Cancel. No handler is
        // registered in that case.
        val shareType = intent.getParcelableExtraCompat(EXTRA_SHARE_TYPE, ShareRequest::class.java)
        if (shareType == null) {
            finishWithResult(AuthResult.Cancel.INSTANCE)
            return
        }
        // Registered under this activity so that WeChat responses reach this handler. This must
        // happen before the request is sent.
        BaseWXEntryActivity.activityHandlers[this] = getWxEventHandler()
        handleShare(shareType)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the handler. getWxEventHandler would throw after this.
        wxEventHandler = null
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate; a later one without a WeChat response means the user came back without sharing
        if (firstResume) {
            firstResume = false
            return
        }
        // Runs only on a later resume. If onResp has already set responded, the result it chose
        // stands.
        if (!responded) finishWithResult(AuthResult.Cancel.INSTANCE)
    }

    private inner class WxApiEventHandler : IWXAPIEventHandler {
        override fun onReq(req: BaseReq) {}

        /**
         * Marks responded first so that a following onResume does not override the result. Only a
         * send-message response with ERR_OK counts as Success. Any other type or error code is
         * reported as Cancel, not Failed.
         */
        override fun onResp(resp: BaseResp) {
            responded = true
            if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX &&
                resp.errCode == BaseResp.ErrCode.ERR_OK) {
                finishWithResult(AuthResult.Success.INSTANCE)
                return
            }
            finishWithResult(AuthResult.Cancel.INSTANCE)
        }
    }
}
