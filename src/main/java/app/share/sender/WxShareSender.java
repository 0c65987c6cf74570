/*
 * Base for WeChat share messages. Callers set the title and description, then call send. send
 * wraps the body from a subclass's mediaObject, attaches messageExt and picks the scene from
 * toTimeline. It sends the request through the shared WxApiManager api and returns the boolean
 * from sendReq.
 */
package app.share.sender;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;

import wechat.WxApiManager;

/**
 * 分享给微信的消息: 标题与描述, 由子类给出消息体; send 交给微信 OpenSDK, 返回其是否受理.
 */
abstract class WxShareSender {
    protected String title;
    protected String description;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    protected abstract WXMediaMessage.IMediaObject mediaObject(Context context);

    protected boolean toTimeline() {
        return false;
    }

    protected String messageExt() {
        return null;
    }

    public boolean send(Context context) {
        WXMediaMessage message = new WXMediaMessage(mediaObject(context));
        message.title = title;
        message.description = description;
        message.messageExt = messageExt();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag is the subclass's simple name followed by the current milliseconds, so two sends
        // from one class in the same millisecond share a tag.
        req.transaction = getClass().getSimpleName() + System.currentTimeMillis();
        req.message = message;
        // Defaults to a chat session unless a subclass overrides toTimeline to return true.
        req.scene = toTimeline() ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return WxApiManager.getInstance().api.sendReq(req);
    }

    protected static WXWebpageObject webpage(String url) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        return page;
    }

    /** 本地文件经 FileProvider 交给微信读取. */
    protected static String sharedPath(Context context, String path) {
        Uri uri = FileProvider.getUriForFile(context, "com.bravavia.zanzan.fileprovider", new File(path));
        // Grants the WeChat app package read access to the content URI. The returned string is
        // that URI, not the file path.
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }
}
