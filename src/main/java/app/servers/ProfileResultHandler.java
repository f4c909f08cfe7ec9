package app.servers;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

import app.util.ServerRepository;

/**
 * Routes the repository result to dispatchRetryConnection with context captured at construction, since the
 * callback interface passes only the result.
 */
public final class ProfileResultHandler implements ServerRepository.ServerCallback {
    public final ServerResultHandler manager;
    public final ServerManager session;
    public final boolean enabled;
    public final boolean retry;
    public final ServerManager.ServerCallback listener;

    public ProfileResultHandler(ServerResultHandler manager, ServerManager session, boolean enabled, boolean retry, ServerManager.ServerCallback listener) {
        this.manager = manager;
        this.session = session;
        this.enabled = enabled;
        this.retry = retry;
        this.listener = listener;
    }

    @Override // app.util.ServerRepository.ServerCallback
    public final void onResult(FirebaseServerResult firebaseServerResult) {
        // dispatchRetryConnection is static, so the manager is passed explicitly.
        ServerResultHandler.dispatchRetryConnection(this.manager, this.session, this.enabled, this.retry, this.listener, firebaseServerResult);
    }
}
