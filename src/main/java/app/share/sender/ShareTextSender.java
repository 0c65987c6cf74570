/*
 * Sends the title as a plain text body, and send still copies title and description onto the
 * message.
 */
package app.share.sender;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

/** 文字消息: 标题为正文. */
public class ShareTextSender extends WxShareSender {
    @Override
    protected WXMediaMessage.IMediaObject mediaObject(Context context) {
        return new WXTextObject(title);
    }
}
