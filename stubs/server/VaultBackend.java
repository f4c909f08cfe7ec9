// Part of the stand-in backend server (see StandInServer): the Vault endpoints the app calls.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The encrypted TOTP vault's server, for users with a Pro plan (AccountBackend's; others get 403
 * ENTITLEMENT_REQUIRED): per user the managed user key, the unlock methods and the
 * preferred one, the ciphers (opaque data the app encrypts) with a revision, ETag and `since`
 * deltas, and the MPC 2-of-3 enrol, release, device transfer and e-mail recovery. The vault
 * token exchange and step-up mint its own JWT-shaped tokens for the user of the subject token.
 * Mail it "sends" (recovery key, recovery code) is kept for tests to read: {@link #lastMail()}.
 */
public final class VaultBackend {
    private static final String MANAGED = "managed_oidc_kms";
    private static final String MPC = "mpc_2of3_server";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Step-up tokens by token text → user (sub). */
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final Map<String, Vault> VAULTS = new HashMap<>();
    private static final Map<String, Transfer> TRANSFERS = new HashMap<>();
    private static final List<String> MAILS = new ArrayList<>();
    private static long nextMethodId = 1;

    private VaultBackend() {
    }

    /** One user's vault. */
    private static final class Vault {
        String userKey;
        Long managedId;
        Long mpcId;
        String preferred;
        String serverShare;
        String recoveryShare;
        String recoveryCode;
        long revision;
        final Map<String, JSONObject> ciphers = new LinkedHashMap<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
    }

    /** A device transfer of the MPC client share, from the old device to a new one. */
    private static final class Transfer {
        String user;
        String status = "pending";
        String clientPublicKey;
        String encryptedClientShare;
        String deviceName;
        long expiresAt;
    }

    static void register(HttpServer server) {
        synchronized (VaultBackend.class) {
            TOKENS.clear();
            VAULTS.clear();
            TRANSFERS.clear();
            MAILS.clear();
        }
        server.createContext("/api/v1/auth/step-up", ex -> handle(ex, () -> stepUp(ex)));
        server.createContext("/api/me/setup-status", authed(VaultBackend::status));
        server.createContext("/api/me/unlock-options", authed(VaultBackend::status));
        server.createContext("/api/me/setup-vault", authed(VaultBackend::setupVault));
        server.createContext("/api/me/managed-oidc-kms-unlock", authed(VaultBackend::managedUnlock));
        server.createContext("/api/me/devices/current", authed(VaultBackend::currentDevice));
        server.createContext("/api/me/unlock-methods/", authed(VaultBackend::unlockMethods));
        server.createContext("/api/me/mpc-2of3/", authed(VaultBackend::mpc));
        server.createContext("/api/totp/ciphers", authed(VaultBackend::listCiphers));
        server.createContext("/api/ciphers", authed(VaultBackend::ciphers));
    }

    /** The last e-mail the vault sent (recovery key or code), or null. */
    public static synchronized String lastMail() {
        return MAILS.isEmpty() ? null : MAILS.get(MAILS.size() - 1);
    }

    // ==================== Tokens ====================

    /** Step-up: a vault access token plus the (biometric) factor for a short-lived step-up token. */
    private static void stepUp(HttpExchange exchange) throws Exception {
        String user = vaultUser(exchange);
        JSONObject body = json(StandInServer.body(exchange));
        if (user == null) {
            StandInServer.send(exchange, 401, error("unauthorized", "sign in again"));
        } else if (!AccountBackend.hasPaidPlan(user)) {
            StandInServer.send(exchange, 403, error("ENTITLEMENT_REQUIRED", "the vault needs a Pro plan"));
        } else if (!"biometric".equals(body.optString("factor"))
                || body.optJSONObject("credential") == null
                || body.optJSONObject("credential").optString("biometricAttestation").isEmpty()) {
            StandInServer.send(exchange, 400, error("invalid_factor", "step-up factor is missing"));
        } else {
            StandInServer.send(exchange, 200, mint(user).toString());
        }
    }

    private static synchronized JSONObject mint(String user) throws Exception {
        JSONObject payload = new JSONObject().put("sub", user).put("aud", "vault").put("acr", "step-up")
                .put("jti", UUID.randomUUID().toString())
                .put("exp", System.currentTimeMillis() / 1000 + 300);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".vault";
        TOKENS.put(token, user);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 300);
    }

    /** The user of a step-up token, else of a signed-in (exchanged) access token; null for neither. */
    private static String vaultUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user;
        synchronized (VaultBackend.class) {
            user = auth == null || !auth.startsWith("Bearer ") ? null : TOKENS.get(auth.substring(7).trim());
        }
        return user != null ? user : AccountBackend.userOf(exchange);
    }

    // ==================== Status and unlock ====================

    private interface VaultHandler {
        void handle(HttpExchange exchange, Vault vault, String user) throws Exception;
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs one request; a malformed body answers 400. */
    private static void handle(HttpExchange exchange, Step step) throws IOException {
        try {
            step.run();
        } catch (Exception e) {
            StandInServer.send(exchange, 400, "{\"error\":\"invalid_request\",\"error_description\":"
                    + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    /** Runs a vault call for the bearer's user, under one lock; 401 without a vault token. */
    private static HttpHandler authed(VaultHandler handler) {
        return exchange -> handle(exchange, () -> {
            String user = vaultUser(exchange);
            if (user == null) {
                StandInServer.send(exchange, 401, error("unauthorized", "vault token missing or expired"));
                return;
            }
            if (!AccountBackend.hasPaidPlan(user)) {
                StandInServer.send(exchange, 403, error("ENTITLEMENT_REQUIRED", "the vault needs a Pro plan"));
                return;
            }
            synchronized (VaultBackend.class) {
                handler.handle(exchange, VAULTS.computeIfAbsent(user, u -> new Vault()), user);
            }
        });
    }

    private static void status(HttpExchange exchange, Vault vault, String user) throws Exception {
        StandInServer.send(exchange, 200, statusJson(vault).toString());
    }

    private static JSONObject statusJson(Vault vault) throws Exception {
        JSONArray methods = new JSONArray();
        if (vault.managedId != null) {
            methods.put(new JSONObject().put("id", vault.managedId).put("type", MANAGED).put("enabled", true));
        }
        if (vault.mpcId != null) {
            methods.put(new JSONObject().put("id", vault.mpcId).put("type", MPC).put("enabled", true));
        }
        String effective = vault.userKey == null ? null
                : MPC.equals(vault.preferred) && vault.mpcId != null ? MPC
                : vault.managedId != null ? MANAGED : MPC;
        return new JSONObject()
                .put("needs_setup", vault.userKey == null)
                .put("preferred_method", effective == null ? JSONObject.NULL : effective)
                .put("preferred_method_configured", vault.preferred == null ? JSONObject.NULL : vault.preferred)
                .put("methods", methods);
    }

    /** First use: keeps the app's new user key under the managed method; a repeat answers the kept key. */
    private static void setupVault(HttpExchange exchange, Vault vault, String user) throws Exception {
        JSONObject body = json(StandInServer.body(exchange));
        if (vault.userKey == null) {
            String key = body.optString("user_key");
            if (key.isEmpty()) {
                StandInServer.send(exchange, 400, error("invalid_request", "user_key is missing"));
                return;
            }
            vault.userKey = key;
            vault.managedId = nextMethodId++;
            vault.preferred = MANAGED;
        }
        StandInServer.send(exchange, 200, new JSONObject().put("user_key", vault.userKey)
                .put("method_id", vault.managedId).toString());
    }

    private static void managedUnlock(HttpExchange exchange, Vault vault, String user) throws Exception {
        if (vault.userKey == null || vault.managedId == null) {
            StandInServer.send(exchange, 409, error("VAULT_NOT_SET_UP", "the vault has no managed key"));
            return;
        }
        StandInServer.send(exchange, 200, new JSONObject().put("user_key", vault.userKey).toString());
    }

    private static void currentDevice(HttpExchange exchange, Vault vault, String user) throws Exception {
        JSONObject body = json(StandInServer.body(exchange));
        JSONObject device = new JSONObject().put("id", vault.devices.size() + 1)
                .put("device_name", body.optString("device_name")).put("platform", body.optString("platform"))
                .put("registered_at", System.currentTimeMillis());
        vault.devices.put(body.optString("device_name"), device);
        StandInServer.send(exchange, 200, device.toString());
    }

    /** POST /preferred {preferred_method}; DELETE /{id} disables a method (never the last one). */
    private static void unlockMethods(HttpExchange exchange, Vault vault, String user) throws Exception {
        String rest = exchange.getRequestURI().getPath().substring("/api/me/unlock-methods/".length());
        if ("POST".equals(exchange.getRequestMethod()) && rest.equals("preferred")) {
            String method = json(StandInServer.body(exchange)).optString("preferred_method");
            if (!(MANAGED.equals(method) && vault.managedId != null) && !(MPC.equals(method) && vault.mpcId != null)) {
                StandInServer.send(exchange, 400, error("METHOD_NOT_ENABLED", "unlock method is not enabled: " + method));
                return;
            }
            vault.preferred = method;
            StandInServer.send(exchange, 200, new JSONObject().put("preferred_method", method).toString());
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            Long id = parseLong(rest);
            if (id == null || (!id.equals(vault.managedId) && !id.equals(vault.mpcId))) {
                StandInServer.send(exchange, 404, error("not_found", "no such unlock method"));
            } else if (vault.managedId == null || vault.mpcId == null) {
                StandInServer.send(exchange, 409, error("LAST_METHOD", "the last unlock method stays"));
            } else {
                if (id.equals(vault.mpcId)) {
                    vault.mpcId = null;
                    vault.serverShare = null;
                    vault.recoveryShare = null;
                } else {
                    vault.managedId = null;
                }
                vault.preferred = vault.mpcId != null ? MPC : MANAGED;
                StandInServer.send(exchange, 204, null);
            }
        } else {
            StandInServer.send(exchange, 404, error("not_found", "no such endpoint"));
        }
    }

    // ==================== Ciphers ====================

    /** GET the list: full, or the changes (deletions too) since a revision; 304 on a matching ETag. */
    private static void listCiphers(HttpExchange exchange, Vault vault, String user) throws Exception {
        String etag = "\"" + vault.revision + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("X-Halo-Revision", String.valueOf(vault.revision));
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            StandInServer.send(exchange, 304, null);
            return;
        }
        Long since = parseLong(query(exchange).get("since"));
        JSONArray data = new JSONArray();
        for (JSONObject cipher : vault.ciphers.values()) {
            if (since == null ? !cipher.optBoolean("deleted") : cipher.getLong("revision") > since) {
                data.put(cipher);
            }
        }
        StandInServer.send(exchange, 200, new JSONObject().put("data", data)
                .put("revision", String.valueOf(vault.revision)).toString());
    }

    /** POST /api/ciphers creates; PUT and DELETE /api/ciphers/{id} change or remove one. */
    private static void ciphers(HttpExchange exchange, Vault vault, String user) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String id = path.startsWith("/api/ciphers/") ? path.substring("/api/ciphers/".length()) : "";
        String method = exchange.getRequestMethod();
        JSONObject existing = vault.ciphers.get(id);
        if ("POST".equals(method) && id.isEmpty()) {
            JSONObject body = json(StandInServer.body(exchange));
            if (body.optString("data").isEmpty()) {
                StandInServer.send(exchange, 400, error("invalid_request", "data is missing"));
                return;
            }
            JSONObject cipher = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("created_at", System.currentTimeMillis());
            StandInServer.send(exchange, 200, save(vault, cipher, body).toString());
        } else if (existing == null || existing.optBoolean("deleted")) {
            StandInServer.send(exchange, 404, error("not_found", "no such cipher"));
        } else if ("PUT".equals(method)) {
            StandInServer.send(exchange, 200, save(vault, existing, json(StandInServer.body(exchange))).toString());
        } else if ("DELETE".equals(method)) {
            existing.put("deleted", true).put("revision", ++vault.revision).remove("data");
            StandInServer.send(exchange, 204, null);
        } else {
            StandInServer.send(exchange, 405, error("method_not_allowed", method));
        }
    }

    private static JSONObject save(Vault vault, JSONObject cipher, JSONObject body) throws Exception {
        cipher.put("type", body.optString("type", "totp")).put("favorite", body.optBoolean("favorite"))
                .put("data", body.getString("data")).put("updated_at", System.currentTimeMillis())
                .put("revision", ++vault.revision);
        vault.ciphers.put(cipher.getString("id"), cipher);
        return cipher;
    }

    // ==================== MPC 2-of-3 ====================

    private static void mpc(HttpExchange exchange, Vault vault, String user) throws Exception {
        String step = exchange.getRequestURI().getPath().substring("/api/me/mpc-2of3/".length());
        if ("GET".equals(exchange.getRequestMethod()) && step.startsWith("transfer/")) {
            Transfer transfer = TRANSFERS.get(step.substring("transfer/".length()));
            if (transfer == null || !transfer.user.equals(user)) {
                StandInServer.send(exchange, 404, error("not_found", "no such transfer"));
            } else {
                StandInServer.send(exchange, 200, transferJson(step.substring("transfer/".length()), transfer).toString());
            }
            return;
        }
        JSONObject body = json(StandInServer.body(exchange));
        switch (step) {
            case "enroll":
                if (vault.userKey == null || body.optString("server_share").isEmpty()
                        || body.optString("recovery_share").isEmpty()) {
                    StandInServer.send(exchange, 400, error("invalid_request", "vault or shares missing"));
                    return;
                }
                vault.serverShare = body.getString("server_share");
                vault.recoveryShare = body.getString("recovery_share");
                if (vault.mpcId == null) {
                    vault.mpcId = nextMethodId++;
                }
                mail(user, "Your vault recovery key: " + vault.recoveryShare);
                StandInServer.send(exchange, 200, new JSONObject().put("method_id", vault.mpcId)
                        .put("status", "enrolled").toString());
                return;
            case "release":
                if (!mpcReady(exchange, vault, body)) {
                    return;
                }
                StandInServer.send(exchange, 200, new JSONObject().put("server_share", vault.serverShare).toString());
                return;
            case "recovery/start":
                if (!mpcReady(exchange, vault, body)) {
                    return;
                }
                vault.recoveryCode = String.format("%06d", RANDOM.nextInt(1_000_000));
                mail(user, "Your vault recovery code: " + vault.recoveryCode);
                StandInServer.send(exchange, 200, new JSONObject().put("request_id", vault.mpcId * 1000 + MAILS.size())
                        .put("delivery", "email").put("expires_at", iso(600)).toString());
                return;
            case "recovery/complete":
                if (!mpcReady(exchange, vault, body)) {
                    return;
                }
                if (vault.recoveryCode == null || !vault.recoveryCode.equals(body.optString("completion_token"))) {
                    StandInServer.send(exchange, 400, error("INVALID_RECOVERY_CODE", "the recovery code is not valid"));
                    return;
                }
                vault.recoveryCode = null;
                StandInServer.send(exchange, 200, new JSONObject().put("server_share", vault.serverShare).toString());
                return;
            case "transfer/start":
                if (!mpcReady(exchange, vault, body)) {
                    return;
                }
                Transfer started = new Transfer();
                started.user = user;
                started.expiresAt = System.currentTimeMillis() + 600_000;
                String transferId = UUID.randomUUID().toString();
                TRANSFERS.put(transferId, started);
                StandInServer.send(exchange, 200, transferJson(transferId, started).toString());
                return;
            default:
                break;
        }
        String transferId = body.optString("transfer_id");
        Transfer transfer = TRANSFERS.get(transferId);
        if (transfer == null || !transfer.user.equals(user)) {
            StandInServer.send(exchange, 404, error("not_found", "no such transfer"));
            return;
        }
        String next;
        switch (step) {
            case "transfer/join":
                next = "pending".equals(transfer.status) ? "joined" : null;
                transfer.clientPublicKey = body.optString("client_public_key");
                transfer.deviceName = body.optString("device_name");
                break;
            case "transfer/approve":
                next = "joined".equals(transfer.status) ? "approved" : null;
                transfer.encryptedClientShare = body.optString("encrypted_client_share");
                break;
            case "transfer/complete":
                next = "approved".equals(transfer.status) ? "completed" : null;
                break;
            default:
                StandInServer.send(exchange, 404, error("not_found", "no such endpoint"));
                return;
        }
        if (next == null) {
            StandInServer.send(exchange, 409, error("TRANSFER_STATE", "transfer is " + transfer.status));
            return;
        }
        transfer.status = next;
        StandInServer.send(exchange, 200, transferJson(transferId, transfer).toString());
    }

    private static boolean mpcReady(HttpExchange exchange, Vault vault, JSONObject body) throws Exception {
        Long methodId = body.has("method_id") ? body.optLong("method_id") : null;
        if (vault.mpcId == null || (methodId != null && !methodId.equals(vault.mpcId))) {
            StandInServer.send(exchange, 409, error("MPC_NOT_ENROLLED", "2-of-3 keys are not enabled"));
            return false;
        }
        return true;
    }

    private static JSONObject transferJson(String id, Transfer transfer) throws Exception {
        JSONObject json = new JSONObject().put("transfer_id", id).put("status", transfer.status)
                .put("expires_at", iso((transfer.expiresAt - System.currentTimeMillis()) / 1000));
        if (transfer.clientPublicKey != null) {
            json.put("client_public_key", transfer.clientPublicKey).put("device_name", transfer.deviceName);
        }
        if (transfer.encryptedClientShare != null) {
            json.put("encrypted_client_share", transfer.encryptedClientShare)
                    .put("encrypted_client_share_alg", "RSA-OAEP-256");
        }
        return json;
    }

    // ==================== Helpers ====================

    private static synchronized void mail(String user, String text) {
        MAILS.add("To: " + user + "\n" + text);
    }

    private static String iso(long secondsFromNow) {
        return java.time.Instant.ofEpochMilli(System.currentTimeMillis() + secondsFromNow * 1000).toString();
    }

    private static String error(String code, String description) throws Exception {
        return new JSONObject().put("error", code).put("error_description", description).toString();
    }

    private static JSONObject json(String text) throws Exception {
        return text == null || text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static Long parseLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return raw == null ? new HashMap<>() : form(raw);
    }
}
