// Stand-in for androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException (Credential Manager).
package androidx.credentials.exceptions.publickeycredential;

import androidx.credentials.exceptions.CreateCredentialException;

/** A WebAuthn DOM error raised while creating a passkey. */
public class CreatePublicKeyCredentialDomException extends CreateCredentialException {
    public CreatePublicKeyCredentialDomException(String errorMessage) {
        super("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION", errorMessage);
    }
}
