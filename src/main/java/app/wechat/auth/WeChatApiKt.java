/*
 * Provides one shared WeChatApiService implementation, which Retrofit builds from WeChatClient's
 * instance on the first getService call; Kotlin's default lazy takes a lock, so concurrent first
 * calls still create it only once.
 */
package app.wechat.auth;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import org.jetbrains.annotations.NotNull;

@SourceDebugExtension("SMAP\nWXOpenApi.kt\nKotlin\n*S Kotlin\n*F\n+ 1 WXOpenApi.kt\ncom/tormevex/wxsdk/data/WXOpenApiKt\n+ 2 KotlinExtensions.kt\nretrofit2/KotlinExtensions\n*L\n1#1,23:1\n29#2:24\n*S KotlinDebug\n*F\n+ 1 WXOpenApi.kt\ncom/tormevex/wxsdk/data/WXOpenApiKt\n*L\n7#1:24\n*E\n")
public final class WeChatApiKt {
    @NotNull
    public static final Lazy lazyService$delegate = LazyKt.lazy(WeChatApiKt::createService);

    @NotNull
    public static final WeChatApiService getService() {
        return (WeChatApiService)lazyService$delegate.getValue();
    }

    public static final WeChatApiService createService() {
        Object result = WeChatClient.getRetrofit().create(WeChatApiService.class);
        // Fails at once, naming the call, if create ever returns null.
        Intrinsics.checkNotNullExpressionValue(result, "create(...)");
        return (WeChatApiService)result;
    }
}
