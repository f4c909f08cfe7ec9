// Stand-in for androidx.credentials.CreateCredentialResponse (Credential Manager).
package androidx.credentials;

/** The answer to a create request. */
public abstract class CreateCredentialResponse {
}
