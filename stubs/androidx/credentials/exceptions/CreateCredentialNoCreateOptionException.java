// Stand-in for androidx.credentials.exceptions.CreateCredentialNoCreateOptionException (Credential Manager).
package androidx.credentials.exceptions;

/** No credential provider on the device can create the credential. */
public class CreateCredentialNoCreateOptionException extends CreateCredentialException {
    public CreateCredentialNoCreateOptionException(String errorMessage) {
        super("androidx.credentials.TYPE_CREATE_CREDENTIAL_NO_CREATE_OPTION", errorMessage);
    }
}
