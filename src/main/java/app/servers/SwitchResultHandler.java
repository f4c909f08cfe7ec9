/*
 * Repository callback that forwards each result to ServerResultHandler.dispatchPrimaryResult along
 * with the manager, session, enabled and retry flags and listener stored at construction. The
 * callback interface supplies only the result itself.
 */
package app.servers;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

import app.util.ServerRepository;

public final class SwitchResultHandler implements ServerRepository.ServerCallback {
    public final ServerResultHandler manager;
    public final ServerManager session;
    public final boolean enabled;
    public final boolean retry;
    public final ServerManager.ServerCallback listener;

    public SwitchResultHandler(ServerResultHandler manager, ServerManager session, boolean enabled, boolean retry, ServerManager.ServerCallback listener) {
        this.manager = manager;
        this.session = session;
        this.enabled = enabled;
        this.retry = retry;
        this.listener = listener;
    }

    @Override // app.util.ServerRepository.ServerCallback
    public final void onResult(FirebaseServerResult firebaseServerResult) {
        // Fields are final and set once, so every invocation, however many arrive, reuses the same
        // context.
        ServerResultHandler.dispatchPrimaryResult(this.manager, this.session, this.enabled, this.retry, this.listener, firebaseServerResult);
    }
}
