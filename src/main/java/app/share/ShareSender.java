/*
 * Routes each kind of share request to one of six sender objects that the constructor creates
 * once, reached through the shared instance in Holder. Each helper writes its arguments onto the
 * chosen sender with setters, along with a fixed mode or type value. It then calls send and
 * returns that boolean. The senders are reused, so any field a helper does not set keeps the value
 * from an earlier call, and the setters must run before send.
 */
package app.share;

import android.content.Context;

import app.share.sender.ShareImageSender;
import app.share.sender.ShareLinkSender;
import app.share.sender.ShareMediaSender;
import app.share.sender.ShareMiniProgramSender;
import app.share.sender.ShareMusicSender;
import app.share.sender.ShareTextSender;

/**
 * @描述: 分享
 */

public class ShareSender {

    /**
     * Returns the object kept by Holder; calling the public constructor instead gives a separate
     * set of senders that this shared one never sees.
     */
    public static ShareSender getInstance() {
        return Holder.getInstance();
    }

    public final ShareTextSender textSender;
    public final ShareImageSender imageSender;
    public final ShareMediaSender mediaSender;
    public final ShareLinkSender linkSender;
    public final ShareMusicSender musicSender;
    public final ShareMiniProgramSender miniProgramSender;

    public ShareSender() {
        textSender = new ShareTextSender();
        imageSender = new ShareImageSender();
        mediaSender = new ShareMediaSender();
        linkSender = new ShareLinkSender();
        musicSender = new ShareMusicSender();
        miniProgramSender = new ShareMiniProgramSender();
    }

    public boolean sendDefault(Context context) {
        // Mode 0 with null ids and a null scene; the nulls clear whatever sendFiles or
        // sendWithScene left on the shared sender.
        miniProgramSender.setMode(0);
        miniProgramSender.setIds(null);
        miniProgramSender.setScene(null);

        return miniProgramSender.send(context);
    }

    public boolean sendWithScene(Context context, String scene) {

        // Mode 2 carries the scene string and clears any ids.
        miniProgramSender.setMode(2);
        miniProgramSender.setIds(null);
        miniProgramSender.setScene(scene);

        return miniProgramSender.send(context);
    }

    public boolean sendImage(Context context, String path, String title) {

        // The path argument is stored as the title and title as the description.
        imageSender.setTitle(path);
        imageSender.setDescription(title);

        return imageSender.send(context);
    }

    /**
     * Type is fixed at 2. Unlike sendMedia and sendMediaPlain, the timeline flag is always false here.
     */
    public boolean sendVideo(Context context, String path, String thumbPath, String selfPath) {

        // Type 2 with timeline false; the three path arguments go to title, description and
        // content in that order.
        mediaSender.setTitle(path);
        mediaSender.setDescription(thumbPath);
        mediaSender.setContent(selfPath);
        mediaSender.setType(2);
        mediaSender.setTimeline(false);

        return mediaSender.send(context);
    }

    public boolean sendMedia(Context context, String placeFid, String title, String content, int type, boolean timeless) {

        // The caller picks the type and the timeline flag; sendVideo and sendMediaPlain make this
        // same call with types 2 and 3 fixed.
        mediaSender.setTitle(placeFid);
        mediaSender.setDescription(title);
        mediaSender.setContent(content);
        mediaSender.setType(type);
        mediaSender.setTimeline(timeless);

        return mediaSender.send(context);
    }

    public boolean sendMusic(Context context, String logo, String src, String title, String desc) {

        // Type 0 on the music sender; sendWebpage uses type 1 and sendApp type 2 on the same
        // object.
        musicSender.setTitle(logo);
        musicSender.setDescription(src);
        musicSender.setUrl(title);
        musicSender.setType(0);
        musicSender.setExtra(desc);

        return musicSender.send(context);
    }

    public boolean sendMediaPlain(Context context, String path, String thumbPath, String title, boolean timeless) {

        mediaSender.setTitle(path);
        mediaSender.setDescription(thumbPath);
        mediaSender.setContent(title);
        mediaSender.setType(3);
        mediaSender.setTimeline(timeless);

        return mediaSender.send(context);
    }

    /**
     * With no ids given, paths is an empty array rather than null, so mode 1 is still sent, with
     * zero ids.
     */
    public boolean sendFiles(Context context, int... paths) {

        miniProgramSender.setMode(1);
        miniProgramSender.setIds(paths);
        miniProgramSender.setScene(null);

        return miniProgramSender.send(context);
    }

    public boolean sendText(Context context, String path, String title) {

        textSender.setTitle(path);
        textSender.setDescription(title);

        return textSender.send(context);
    }

    public boolean sendApp(Context context, String path, String thumbUrl, String title) {

        musicSender.setTitle(path);
        musicSender.setDescription(thumbUrl);
        musicSender.setUrl(title);
        musicSender.setType(2);

        return musicSender.send(context);
    }

    public boolean sendEmoji(Context context, String url, String type, String title, String desc) {

        // The link sender's types are 0 here, 1 for sendMiniProgram, 2 for sendLocation and 3 for
        // sendFile; only types 0 and 1 set extra.
        linkSender.setTitle(url);
        linkSender.setDescription(type);
        linkSender.setUrl(title);
        linkSender.setType(0);
        linkSender.setExtra(desc);

        return linkSender.send(context);
    }

    public boolean sendFile(Context context, String path, String desc, String title) {

        linkSender.setTitle(path);
        linkSender.setDescription(desc);
        linkSender.setUrl(title);
        linkSender.setType(3);

        return linkSender.send(context);
    }

    public boolean sendWebpage(Context context, String path, String desc, String title, String ident) {

        musicSender.setTitle(path);
        musicSender.setDescription(desc);
        musicSender.setUrl(title);
        musicSender.setType(1);
        musicSender.setExtra(ident);

        return musicSender.send(context);
    }

    public boolean sendLocation(Context context, String path, String desc, String title) {

        linkSender.setTitle(path);
        linkSender.setDescription(desc);
        linkSender.setUrl(title);
        linkSender.setType(2);

        return linkSender.send(context);
    }

    public boolean sendMiniProgram(Context context, String path, String desc, String title, String id) {

        linkSender.setTitle(path);
        linkSender.setDescription(desc);
        linkSender.setUrl(title);
        linkSender.setType(1);
        linkSender.setExtra(id);

        return linkSender.send(context);
    }

    public static abstract class Holder {

        /**
         * Built on first use of Holder, normally the first getInstance call; JVM class
         * initialization makes that creation happen once.
         */
        public static ShareSender INSTANCE = new ShareSender();

        public static ShareSender getInstance() {
            return INSTANCE;
        }
    }
}
