// Part of the stand-in backend server (see StandInServer): the Mail endpoints the app calls.
package server;

import com.sun.net.httpserver.HttpServer;

final class MailBackend {
    private MailBackend() {
    }

    static void register(HttpServer server) {
    }
}
