// Stand-in for androidx.credentials.CreatePublicKeyCredentialResponse (Credential Manager).
package androidx.credentials;

/** A created passkey, as the WebAuthn registration response JSON. */
public class CreatePublicKeyCredentialResponse extends CreateCredentialResponse {
    private final String registrationResponseJson;

    public CreatePublicKeyCredentialResponse(String registrationResponseJson) {
        this.registrationResponseJson = registrationResponseJson;
    }

    public String getRegistrationResponseJson() {
        return registrationResponseJson;
    }
}
