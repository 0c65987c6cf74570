/*
 * Declares the two WeChat OAuth GET calls as suspending Retrofit methods, where the trailing
 * Continuation receives the Gson-parsed body and the relative paths resolve under WeChatClient's
 * base URL. DefaultImpls.getAccessToken lets Java callers pass a mask so that
 * AccessTokenApiDefaults supplies the default grant type.
 */
package app.wechat.auth;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WeChatApiService {

    /**
     * The query names are the keys the token endpoint expects; renaming a Java parameter does not
     * change them.
     */
    @GET("sns/oauth2/access_token")
    @Nullable
    Object getAccessTokenByCode(
            @Query("appid") @NotNull String appid,
            @Query("secret") @NotNull String secret,
            @Query("code") @NotNull String code,
            @Query("grant_type") @NotNull String grant_type,
            @NotNull Continuation<? super AccessTokenResult> continuation);

    @GET("sns/userinfo")
    @Nullable
    Object getUserInfo(
            @Query("access_token") @NotNull String accessToken,
            @Query("openid") @NotNull String openId,
            @NotNull Continuation<? super WxUserInfo> continuation);

    final class DefaultImpls {
        @Nullable
        public static Object getAccessToken(@NotNull WeChatApiService service, String appId, String secret, String code, String grantType, Continuation continuation, int mask, Object handler) {
            return AccessTokenApiDefaults.getAccessTokenByCode(service, appId, secret, code, grantType, continuation, mask, handler);
        }
    }
}
