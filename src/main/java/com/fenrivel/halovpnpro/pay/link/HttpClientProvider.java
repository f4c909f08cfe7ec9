package com.fenrivel.halovpnpro.pay.link;

import java.util.concurrent.TimeUnit;

import app.network.HostSetting;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * The plain OkHttp client of the purchase-link calls (no auth interceptor; callers add the
 * Bearer header themselves).
 */
public final class HttpClientProvider {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private static volatile OkHttpClient client;

    private HttpClientProvider() {
    }

    /** One shared client with 30 s timeouts. */
    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpClientProvider.class) {
                if (client == null) {
                    client = HostSetting.apply(new OkHttpClient.Builder())
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }
}
