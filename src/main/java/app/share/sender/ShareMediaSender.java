/*
 * Sends content as a video URL when type is 2 and as a webpage for any other type; toTimeline
 * reports the timeline flag. The setters have to be called before the message is built.
 */
package app.share.sender;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;

/** 视频 (type 2) 或网页消息, 内容为其地址; timeline 时发到朋友圈. */
public class ShareMediaSender extends WxShareSender {
    private String content;
    private int type;
    private boolean timeline;

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTimeline(boolean timeline) {
        this.timeline = timeline;
    }

    @Override
    protected WXMediaMessage.IMediaObject mediaObject(Context context) {
        // With no setter called, type stays 0, so content goes out as a webpage.
        if (type == 2) {
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = content;
            return video;
        }
        return webpage(content);
    }

    @Override
    protected boolean toTimeline() {
        return timeline;
    }
}
