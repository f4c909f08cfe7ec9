package app.network;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one setting that points the placeholder hosts (*.example) and the connectivity probe's page
 * at a server on this machine: the system property {@code halo.backend}, e.g.
 * {@code http://127.0.0.1:8080}. Unset, the code's own hosts and URLs stand.
 */
public final class HostSetting {
    public static final String PROPERTY = "halo.backend";
    /** The host a rewritten request was meant for. */
    public static final String ORIGINAL_HOST = "X-Original-Host";

    private HostSetting() {
    }

    public static HttpUrl backend() {
        String value = System.getProperty(PROPERTY);
        return value == null || value.isEmpty() ? null : HttpUrl.parse(value);
    }

    public static boolean isPlaceholder(String host) {
        return host != null && (host.equals("example") || host.endsWith(".example"));
    }

    /** Adds the rewrite of placeholder hosts to a client the app builds. */
    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl backend = backend();
            if (backend == null || !isPlaceholder(request.url().host())) {
                return chain.proceed(request);
            }
            HttpUrl url = request.url().newBuilder()
                    .scheme(backend.scheme()).host(backend.host()).port(backend.port()).build();
            return chain.proceed(request.newBuilder().url(url)
                    .header(ORIGINAL_HOST, request.url().host()).build());
        });
    }

    /** The URL a connection opens: the server on this machine for a placeholder host while the setting is set. */
    public static URL rewrite(URL url) throws MalformedURLException {
        HttpUrl backend = backend();
        if (backend == null || !isPlaceholder(url.getHost())) {
            return url;
        }
        return new URL(backend.scheme(), backend.host(), backend.port(), url.getFile());
    }

    /** The connectivity probe's URL: the same path on the server on this machine while the setting is set. */
    public static String probe(String url) {
        HttpUrl backend = backend();
        HttpUrl parsed = HttpUrl.parse(url);
        if (backend == null || parsed == null) {
            return url;
        }
        return parsed.newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port())
                .build().toString();
    }

    /** The address a host name resolves to: this machine for a placeholder host while the setting is set. */
    public static InetAddress resolve(String host) throws UnknownHostException {
        HttpUrl backend = backend();
        if (backend != null && isPlaceholder(host)) {
            return InetAddress.getByName(backend.host());
        }
        return InetAddress.getByName(host);
    }
}
