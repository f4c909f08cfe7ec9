// Stand-in for the app's backends (sign-in and account, purchase link, remote config, mail, vault)
// and the generate_204 page the VPN's connectivity probe asks for: one small HTTP server on this
// machine (the JDK's com.sun.net.httpserver) with in-memory state.
// Tests and the start command start it; it points the placeholder hosts and the probe's page at itself (app.network.HostSetting).
package server;

import app.network.HostSetting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StandInServer {
    private final HttpServer http;

    private StandInServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server on a free loopback port and points the placeholder hosts at it. */
    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        AccountBackend.register(http);
        MailBackend.register(http);
        VaultBackend.register(http);
        // The connectivity probe's page: an empty 204, as the generate_204 page answers.
        http.createContext("/generate_204", exchange -> send(exchange, 204, null));
        http.start();
        StandInServer server = new StandInServer(http);
        System.setProperty(HostSetting.PROPERTY, server.url());
        return server;
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty(HostSetting.PROPERTY);
    }

    /** The request body as text. */
    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Sends a JSON (or empty, for 204/304) answer. */
    public static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
