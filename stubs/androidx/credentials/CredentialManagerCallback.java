// Stand-in for androidx.credentials.CredentialManagerCallback (Credential Manager).
package androidx.credentials;

/** Receives the result of a credential request, or its error. */
public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
