// Stand-in for androidx.credentials.CredentialManager (Credential Manager): no credential
// provider is there, so every request to create a credential ends in an error.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;

import java.util.concurrent.Executor;

/** Asks the device's credential providers to create or return credentials. */
public class CredentialManager {

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /** Answers on the executor that no provider can create the credential. */
    public void createCredentialAsync(Context context, CreateCredentialRequest request,
                                      CancellationSignal cancellationSignal, Executor executor,
                                      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(
                new CreateCredentialNoCreateOptionException("No create options available.")));
    }
}
