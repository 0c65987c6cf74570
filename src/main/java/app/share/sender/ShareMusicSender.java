package app.share.sender;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

/** 按 type 发送地址: 0 音乐, 1 网页, 2 回到本应用的消息 (地址为附带信息); extra 随消息带回. */
public class ShareMusicSender extends WxShareSender {
    private String url;
    private int type;
    private String extra;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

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
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        return page;
    }

    @Override
    protected String messageExt() {
        return extra;
    }
}
