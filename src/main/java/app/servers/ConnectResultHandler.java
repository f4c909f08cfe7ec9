/*
 * Adapts a ServerRepository result callback to a static ServerResultHandler routine. The five
 * constructor arguments are kept in final fields and passed back unchanged, in the same order,
 * together with the result when the repository calls onResult.
 */
package app.servers;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

import app.util.ServerRepository;

/**
 * Bridges the repository callback to dispatchApplyServerResult; context is captured at construction
 * because onResult receives only the result.
 */
public final class ConnectResultHandler implements ServerRepository.ServerCallback {
    public final ServerResultHandler manager;
    public final ServerManager session;
    public final boolean enabled;
    public final boolean retry;
    public final ServerManager.ServerCallback listener;

    public ConnectResultHandler(ServerResultHandler manager, ServerManager session, boolean enabled, boolean retry, ServerManager.ServerCallback listener) {
        this.manager = manager;
        this.session = session;
        this.enabled = enabled;
        this.retry = retry;
        this.listener = listener;
    }

    @Override // app.util.ServerRepository.ServerCallback
    public final void onResult(FirebaseServerResult firebaseServerResult) {
        // Arguments follow the static method's parameter order; swapping the two booleans here
        // would still compile but would swap their meaning.
        ServerResultHandler.dispatchApplyServerResult(this.manager, this.session, this.enabled, this.retry, this.listener, firebaseServerResult);
    }
}
