// Stand-in for androidx.credentials.exceptions.CreateCredentialCancellationException (Credential Manager).
package androidx.credentials.exceptions;

/** The user cancelled the create request. */
public class CreateCredentialCancellationException extends CreateCredentialException {
    public CreateCredentialCancellationException(String errorMessage) {
        super("androidx.credentials.TYPE_CREATE_CREDENTIAL_CANCELLATION_EXCEPTION", errorMessage);
    }
}
