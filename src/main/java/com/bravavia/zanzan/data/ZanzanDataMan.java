/*
 * Sends requests to the backend's single API endpoint through the SuperDataMan base, choosing the
 * handler with a query key. It also rewrites the parameter list the base builds, so that the login
 * fields and fixed product and channel values sit at the end in a set order. One shared INSTANCE
 * is exposed through getInstance.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 后端统一接口（/gdnserver/api.s）的请求发起点。
 *
 * <p>fullRequestParams 把 openId / loginType 挪到参数末尾，并统一补 product / channel。</p>
 */
public final class ZanzanDataMan extends SuperDataMan {

    public static final ZanzanDataMan INSTANCE = new ZanzanDataMan();

    public static ZanzanDataMan getInstance() {
        return INSTANCE;
    }

    /**
     * 拼装登录参数：把 openId / loginType 收口到一处（传空时仍把字段写上保持一致结构）.
     *
     * @param openId 用户标识，未登录传空串
     * @param loginType 登录方式
     * @return 含 openId + loginType
     */
    public static Map<String, String> buildLoginParams(String openId, String loginType) {
        // Both keys are always present, with null mapped to the empty string, so callers get the
        // same shape whether or not a user is signed in.
        Map<String, String> params = new HashMap<>();
        params.put("openId", openId == null ? "" : openId);
        params.put("loginType", loginType == null ? "" : loginType);
        return params;
    }

    /**
     * 后端统一接口专用入口：拼到公共前缀上发请求.
     *
     * @param apiKey handler 名
     * @param params 业务入参
     * @param listener 回调
     * @param response 响应转换器
     */
    public void requestApi(String apiKey, Map<String, String> params,
                           HttpModuleHandleListener listener,
                           IHttpJsonConvert response) {
        // The apiKey is appended as the h query value, and the base handle method performs the
        // request.
        handle("https://api.example/gdnserver/api.s?h=" + apiKey, params, listener, response);
    }

    /**
     * 在基类参数之上：openId / loginType 去重后挪到末尾，原有 product / channel 去掉后统一补在最后.
     */
    @Override
    public void fullRequestParams(List<NameValuePair> params) {
        // The base fills its parameters first, so this rewrite sees and reorders them as well.
        super.fullRequestParams(params);
        Map<String, String> tail = new LinkedHashMap<>();
        for (Iterator<NameValuePair> iterator = params.iterator(); iterator.hasNext(); ) {
            NameValuePair pair = iterator.next();
            String name = pair.getName();
            if ("openId".equals(name) || "loginType".equals(name)) {
                // The first openId and loginType win; later duplicates are dropped.
                if (!tail.containsKey(name)) {
                    tail.put(name, pair.getValue());
                }
                iterator.remove();
            } else if ("product".equals(name) || "channel".equals(name)) {
                // Any incoming product or channel is discarded and replaced by the fixed values
                // added below.
                iterator.remove();
            }
        }
        // Re-adds the login fields in first-seen order, so [openId=a, x=1, loginType=l, openId=b,
        // channel=c] becomes [x=1, openId=a, loginType=l] followed by the fixed product and
        // channel.
        for (Map.Entry<String, String> entry : tail.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        params.add(new BasicNameValuePair("product", "zanzan"));
        params.add(new BasicNameValuePair("channel", "all"));
    }
}
