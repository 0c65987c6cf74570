/*
 * Opens the configured mini program's release build through WxApiManager's api and returns whether
 * sendReq accepted the request. The setters decide the extData sent with it.
 */
package app.share.sender;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tormevex.base.UserConfig;

import wechat.WxApiManager;

/**
 * 打开本应用的微信小程序: mode 0 只打开, 1 带上 ids, 2 带上 scene.
 */
public class ShareMiniProgramSender {
    private int mode;
    private int[] ids;
    private String scene;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIds(int[] ids) {
        this.ids = ids;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public boolean send(Context context) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = UserConfig.WX_MINI_PROGRAM_ID;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // Mode 1 with ids {3, 7} sends "ids=3,7"; with null ids, or with a mode other than 1 or 2,
        // no extData is set.
        if (mode == 1 && ids != null) {
            StringBuilder query = new StringBuilder("ids=");
            for (int i = 0; i < ids.length; i++) query.append(i == 0 ? "" : ",").append(ids[i]);
            req.extData = query.toString();
        } else if (mode == 2) {
            // A null scene is sent as "scene=null".
            req.extData = "scene=" + scene;
        }
        return WxApiManager.getInstance().api.sendReq(req);
    }
}
