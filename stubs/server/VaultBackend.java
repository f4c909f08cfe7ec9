// Part of the stand-in backend server (see StandInServer): the Vault endpoints the app calls.
package server;

import com.sun.net.httpserver.HttpServer;

final class VaultBackend {
    private VaultBackend() {
    }

    static void register(HttpServer server) {
    }
}
