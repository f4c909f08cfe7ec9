// Stand-in for androidx.credentials.CreateCredentialRequest (Credential Manager).
package androidx.credentials;

/** A request to create a credential. */
public abstract class CreateCredentialRequest {
}
