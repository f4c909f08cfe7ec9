// Stand-in for androidx.credentials.CreatePublicKeyCredentialRequest (Credential Manager).
package androidx.credentials;

/** A request to create a passkey from the relying party's WebAuthn options JSON. */
public class CreatePublicKeyCredentialRequest extends CreateCredentialRequest {
    private final String requestJson;

    public CreatePublicKeyCredentialRequest(String requestJson) {
        this.requestJson = requestJson;
    }

    public String getRequestJson() {
        return requestJson;
    }
}
