/*
 * Repository callback that calls ServerResultHandler.dispatchSecondaryResult on each result,
 * passing the manager, session, two flags and listener captured at construction. This gives the
 * routine context that the callback signature cannot carry.
 */
package app.servers;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

import app.util.ServerRepository;

public final class ReconnectResultHandler implements ServerRepository.ServerCallback {
    public final ServerResultHandler manager;
    public final ServerManager session;
    public final boolean enabled;
    public final boolean retry;
    public final ServerManager.ServerCallback listener;

    public ReconnectResultHandler(ServerResultHandler manager, ServerManager session, boolean enabled, boolean retry, ServerManager.ServerCallback listener) {
        this.manager = manager;
        this.session = session;
        this.enabled = enabled;
        this.retry = retry;
        this.listener = listener;
    }

    @Override // app.util.ServerRepository.ServerCallback
    public final void onResult(FirebaseServerResult firebaseServerResult) {
        // The two booleans are passed by position as enabled, then retry; swapping them would
        // compile but change behaviour.
        ServerResultHandler.dispatchSecondaryResult(this.manager, this.session, this.enabled, this.retry, this.listener, firebaseServerResult);
    }
}
