/*
 * Adds url, type and extra with setters; subclasses decide how type chooses the body and where
 * extra goes.
 */
package app.share.sender;

/** 带地址的消息: type 选消息体, extra 为附带信息. */
abstract class WxUrlSender extends WxShareSender {
    protected String url;
    protected int type;
    protected String extra;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
