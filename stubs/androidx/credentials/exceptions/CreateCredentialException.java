// Stand-in for androidx.credentials.exceptions.CreateCredentialException (Credential Manager).
package androidx.credentials.exceptions;

/** A failed create request. */
public abstract class CreateCredentialException extends Exception {
    private final String type;

    public CreateCredentialException(String type, String errorMessage) {
        super(errorMessage);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
