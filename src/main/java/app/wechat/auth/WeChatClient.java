package app.wechat.auth;

import com.tormevex.base.util.GsonUtil;
import network.HttpConnections;

import io.g0_2;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import kr.i0;

import org.jetbrains.annotations.NotNull;

public final class WeChatClient {

    @NotNull
    public static final String BASE_URL = "https://api.weixin.qq.com/";

    /**
     * Built once during class initialization. An exception in createRetrofit surfaces on first use
     * of the class.
     */
    @NotNull
    public static final i0 retrofit = createRetrofit();

    @NotNull
    public static i0 getRetrofit() {
        return retrofit;
    }

    @NotNull
    public static i0 createRetrofit() {
        // Four 60-second timeouts are set on a builder derived from the shared client.
        g0_2.a_2 builder = HttpConnections.getClient().b0()
                .h(60, TimeUnit.SECONDS)
                .l(60, TimeUnit.SECONDS)
                .q0(60, TimeUnit.SECONDS)
                .g1(60, TimeUnit.SECONDS);
        g0_2 client = builder.f();
        i0 retrofit = new i0.b_2().j(client)
                .d(BASE_URL)
                .b(lr.a_2.g(GsonUtil.getGson()))
                .f();
        Intrinsics.checkNotNull(retrofit);
        return retrofit;
    }
}
