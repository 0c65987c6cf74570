package network;

import android.content.Context;
import android.text.TextUtils;

import com.tormevex.base.http.ApiHost;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's one source of HTTP connections: HttpURLConnection for plain requests, a shared
 * OkHttpClient for Retrofit and Glide. Every URL passes through ApiHost, and no request goes
 * through a proxy: while a system proxy is set, requests are refused.
 */
public final class HttpConnections {
    private static Context appContext;
    private static volatile OkHttpClient client;

    private HttpConnections() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True while a system HTTP or HTTPS proxy is configured; requests are then refused. */
    public static boolean isProxyBlocked() {
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"))
                || !TextUtils.isEmpty(System.getProperty("https.proxyHost"));
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        if (isProxyBlocked()) {
            throw new IOException("proxy blocked: " + url);
        }
        return (HttpURLConnection) new URL(ApiHost.resolve(url)).openConnection(Proxy.NO_PROXY);
    }

    /** Throws when the downloading thread was interrupted. */
    public static void ensureNotCancelled(String url) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("cancelled: " + url);
        }
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpConnections.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .proxy(Proxy.NO_PROXY)
                            .addInterceptor(chain -> {
                                if (isProxyBlocked()) {
                                    throw new IOException("proxy blocked: " + chain.request().url());
                                }
                                Request request = chain.request();
                                String url = request.url().toString();
                                String resolved = ApiHost.resolve(url);
                                if (!url.equals(resolved)) {
                                    request = request.newBuilder().url(HttpUrl.get(resolved)).build();
                                }
                                return chain.proceed(request);
                            });
                    if (appContext != null) {
                        builder.cache(new Cache(new File(appContext.getCacheDir(), "http"), 10L * 1024 * 1024));
                    }
                    client = builder.build();
                }
            }
        }
        return client;
    }

    public static Call.Factory getCallFactory() {
        return getClient();
    }
}
