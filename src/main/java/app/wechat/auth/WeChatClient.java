/*
 * Builds, during class initialization, the single Retrofit instance that WeChatApiKt turns into
 * the API service.
 */
package app.wechat.auth;

import com.tormevex.base.util.GsonUtil;
import network.HttpConnections;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.jetbrains.annotations.NotNull;

public final class WeChatClient {

    @NotNull
    public static final String BASE_URL = "https://api.weixin.qq.com/";

    @NotNull
    public static final Retrofit retrofit = createRetrofit();

    @NotNull
    public static Retrofit getRetrofit() {
        return retrofit;
    }

    @NotNull
    public static Retrofit createRetrofit() {
        // newBuilder starts from the app-wide client's settings and shares its pool; only this
        // copy gets the 60-second limits, and callTimeout caps the whole call rather than each
        // phase.
        OkHttpClient.Builder builder = HttpConnections.getClient().newBuilder()
                .callTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        // Retrofit needs the base URL to end in a slash, as BASE_URL does, for the relative paths
        // to join onto it.
        Retrofit retrofit = new Retrofit.Builder().client(client)
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getGson()))
                .build();
        Intrinsics.checkNotNull(retrofit);
        return retrofit;
    }
}
