/*
 * Picks the media object from the inherited type: 0 emoji, 1 mini program, 3 file, and any other
 * value a webpage for url.
 */
package app.share.sender;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

/** 按 type 发送地址: 0 表情, 1 小程序 (extra 为其原始 id), 2 网页, 3 文件. */
public class ShareLinkSender extends WxUrlSender {
    @Override
    protected WXMediaMessage.IMediaObject mediaObject(Context context) {
        switch (type) {
            case 0:
                return new WXEmojiObject(sharedPath(context, url));
            case 1:
                WXMiniProgramObject program = new WXMiniProgramObject();
                program.webpageUrl = url;
                // For a mini program, extra becomes the userName, which is why messageExt returns
                // null for type 1 and extra for every other type.
                program.userName = extra;
                return program;
            case 3:
                return new WXFileObject(sharedPath(context, url));
            default:
                return webpage(url);
        }
    }

    @Override
    protected String messageExt() {
        return type == 1 ? null : extra;
    }
}
