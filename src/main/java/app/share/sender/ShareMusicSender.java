/*
 * Builds the message body from the inherited url and type fields, and returns extra as messageExt,
 * which send in WxShareSender copies onto the outgoing message.
 */
package app.share.sender;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;

/** 按 type 发送地址: 0 音乐, 1 网页, 2 回到本应用的消息 (地址为附带信息); extra 随消息带回. */
public class ShareMusicSender extends WxUrlSender {
    @Override
    protected WXMediaMessage.IMediaObject mediaObject(Context context) {
        if (type == 0) {
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = url;
            return music;
        }
        if (type == 2) {
            WXAppExtendObject app = new WXAppExtendObject();
            app.extInfo = url;
            return app;
        }
        // Any type other than 0 or 2, including 1, falls back to a webpage object for url.
        return webpage(url);
    }

    @Override
    protected String messageExt() {
        return extra;
    }
}
