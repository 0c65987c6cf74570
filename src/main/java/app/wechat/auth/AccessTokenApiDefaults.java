/*
 * Forwards to the service's getAccessTokenByCode, using authorization_code as the grant type when
 * the mask's value-8 bit is set; any non-null handler throws UnsupportedOperationException before
 * the call.
 */
package app.wechat.auth;

import kotlin.coroutines.Continuation;

public final class AccessTokenApiDefaults {
    public static Object getAccessTokenByCode(WeChatApiService service, String appId, String secret, String code, String grantType, Continuation continuation, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAccessTokenByCode");
        }
        // 第 4 位置位表示未传 grantType，使用默认值
        return service.getAccessTokenByCode(appId, secret, code, (mask & 8) != 0 ? "authorization_code" : grantType, continuation);
    }
}
