package app.servers;

import com.fenrivel.halovpnpro.ui.model.HaloServer;
import app.util.AesUtils;
import app.util.StringUtils;
import app.logging.Logger;

public class ServerManager {
    public int attemptCount = 1;
    public final ServerResultHandler connectionManager = new ServerResultHandler();

    // Fills the decrypted credential fields of the server; optional fields are decrypted only when present.
    public static void decryptServer(HaloServer server, String encryptionKey) {
        // Returns without logging when either argument is null, so every decrypted field keeps its
        // previous value.
        if (server == null || encryptionKey == null) {
            return;
        }
        // One try covers every field, so a failure stops at that field: earlier decrypted fields
        // stay set, later ones are not touched, and the exception is only logged.
        try {
            server.decryptPassword = AesUtils.decrypt(server.password, encryptionKey);
            if (!StringUtils.isEmpty(server.serverShortId)) {
                server.decryptShortId = AesUtils.decrypt(server.serverShortId, encryptionKey);
            }
            if (!StringUtils.isEmpty(server.passwordIk)) {
                server.decryptPasswordIk = AesUtils.decrypt(server.passwordIk, encryptionKey);
            }
            if (!StringUtils.isEmpty(server.passwordXray)) {
                server.decryptPasswordXray = AesUtils.decrypt(server.passwordXray, encryptionKey);
            }
            if (!StringUtils.isEmpty(server.passwordObfs)) {
                server.decryptPasswordObfs = AesUtils.decrypt(server.passwordObfs, encryptionKey);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Null parts are written as empty strings.
    public static String joinWithHash(String hostname, String hash) {
        StringBuilder sb = new StringBuilder();
        sb.append(hostname == null ? "" : hostname);
        // The separator is always written, so ("vpn1", null) gives "vpn1#".
        sb.append("#");
        sb.append(hash == null ? "" : hash);
        return sb.toString();
    }
}
