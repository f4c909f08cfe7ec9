// Stand-in for androidx.credentials.CredentialManager (Credential Manager) with the device's passkey
// provider: it creates a passkey for a passkey request (the request's own user and challenge, a new
// credential id and key pair) and answers the WebAuthn registration response; a request whose
// excludeCredentials names a passkey it created, one that is not a passkey request, or a malformed
// one, ends in an error.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Asks the device's credential providers to create or return credentials. */
public class CredentialManager {
    /** The ids of the passkeys this device holds. */
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /** Creates the passkey the request asks for and answers on the executor, or answers an error. */
    public void createCredentialAsync(Context context, CreateCredentialRequest request,
                                      CancellationSignal cancellationSignal, Executor executor,
                                      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        if (!(request instanceof CreatePublicKeyCredentialRequest)) {
            executor.execute(() -> callback.onError(
                    new CreateCredentialNoCreateOptionException("No create options available.")));
            return;
        }
        try {
            JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
            JSONArray excluded = options.optJSONArray("excludeCredentials");
            for (int i = 0; excluded != null && i < excluded.length(); i++) {
                if (CREATED.contains(excluded.getJSONObject(i).optString("id"))) {
                    executor.execute(() -> callback.onError(new CreatePublicKeyCredentialDomException(
                            "The credential is excluded: this device already holds a passkey for the account.")));
                    return;
                }
            }
            String json = registration(context, options);
            executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new CreatePublicKeyCredentialDomException(
                    "The passkey request is not valid: " + e.getMessage())));
        }
    }

    /** The WebAuthn registration response of a new passkey for the options' rp, user and challenge. */
    private static String registration(Context context, JSONObject options) throws Exception {
        JSONObject rp = options.getJSONObject("rp");
        JSONObject user = options.getJSONObject("user");
        if (rp.getString("id").isEmpty() || user.getString("id").isEmpty()) {
            throw new IllegalArgumentException("rp and user are required");
        }
        byte[] id = new byte[32];
        new SecureRandom().nextBytes(id);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String credentialId = b64.encodeToString(id);
        CREATED.add(credentialId);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        JSONObject clientData = new JSONObject().put("type", "webauthn.create")
                .put("challenge", options.getString("challenge"))
                .put("androidPackageName", context.getPackageName());
        JSONObject response = new JSONObject()
                .put("clientDataJSON", b64.encodeToString(clientData.toString().getBytes(StandardCharsets.UTF_8)))
                .put("publicKey", b64.encodeToString(generator.generateKeyPair().getPublic().getEncoded()))
                .put("publicKeyAlgorithm", -7)
                .put("transports", new JSONArray().put("internal").put("hybrid"));
        return new JSONObject().put("id", credentialId).put("rawId", credentialId).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response)
                .put("clientExtensionResults", new JSONObject()).toString();
    }
}
