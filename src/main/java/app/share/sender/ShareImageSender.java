/*
 * Sends an image message whose WXImageObject path is the sharedPath result for the inherited title
 * field.
 */
package app.share.sender;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

/** 图片消息: 标题为本地图片路径. */
public class ShareImageSender extends WxShareSender {
    @Override
    protected WXMediaMessage.IMediaObject mediaObject(Context context) {
        WXImageObject image = new WXImageObject();
        image.setImagePath(sharedPath(context, title));
        return image;
    }
}
