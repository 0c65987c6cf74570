package app.push.umeng;

import com.umeng.message.IUmengRegisterCallback;

/**
 * 推送注册结果：成功时给出 deviceToken.
 */
public interface RegisterCallback extends IUmengRegisterCallback {
}
