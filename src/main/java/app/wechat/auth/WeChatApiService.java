package app.wechat.auth;

import kotlin.coroutines.Continuation;

import mr.f_2;
import mr.t_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WeChatApiService {

    /**
     * Paths are relative to WeChatClient.BASE_URL. The result arrives through the continuation,
     * which must come last.
     */
    @f_2("sns/oauth2/access_token")
    @Nullable
    Object getAccessTokenByCode(
            @t_2("appid") @NotNull String appid,
            @t_2("secret") @NotNull String secret,
            @t_2("code") @NotNull String code,
            @t_2("grant_type") @NotNull String grant_type,
            @NotNull Continuation<? super AccessTokenResult> continuation);

    @f_2("sns/userinfo")
    @Nullable
    Object getUserInfo(
            @t_2("access_token") @NotNull String accessToken,
            @t_2("openid") @NotNull String openId,
            @NotNull Continuation<? super WxUserInfo> continuation);

    /**
     * Forwards to AccessTokenApiDefaults. Setting mask bit 8 selects the default grant type.
     */
    final class DefaultImpls {
        @Nullable
        public static Object getAccessToken(@NotNull WeChatApiService service, String appId, String secret, String code, String grantType, Continuation continuation, int mask, Object handler) {
            return AccessTokenApiDefaults.getAccessTokenByCode(service, appId, secret, code, grantType, continuation, mask, handler);
        }
    }
}
