/*
 * Repository callback that hands each result to ServerResultHandler.refreshResult. It supplies the
 * manager, session, enabled and retry flags and listener fixed when the handler was built, since
 * onResult itself receives only the result.
 */
package app.servers;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

import app.util.ServerRepository;

public final class ServerLoadHandler implements ServerRepository.ServerCallback {
    public final ServerResultHandler manager;
    public final ServerManager session;
    public final boolean enabled;
    public final boolean retry;
    public final ServerManager.ServerCallback listener;

    public ServerLoadHandler(ServerResultHandler manager, ServerManager session, boolean enabled, boolean retry, ServerManager.ServerCallback listener) {
        this.manager = manager;
        this.session = session;
        this.enabled = enabled;
        this.retry = retry;
        this.listener = listener;
    }

    @Override // app.util.ServerRepository.ServerCallback
    public final void onResult(FirebaseServerResult firebaseServerResult) {
        // Every field is final, so repeated callbacks reuse the same context values.
        ServerResultHandler.refreshResult(this.manager, this.session, this.enabled, this.retry, this.listener, firebaseServerResult);
    }
}
