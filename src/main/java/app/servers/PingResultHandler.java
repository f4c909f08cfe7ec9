/*
 * Repository callback that passes a result to ServerResultHandler.finishResult along with the
 * manager, listener, session and retry flag fixed at construction; unlike the other handlers, it
 * holds no enabled flag.
 */
package app.servers;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

import app.util.ServerRepository;

public final class PingResultHandler implements ServerRepository.ServerCallback {
    public final ServerResultHandler manager;
    public final ServerManager.ServerCallback listener;
    public final ServerManager session;
    public final boolean retry;

    public PingResultHandler(ServerResultHandler manager, ServerManager.ServerCallback listener, ServerManager session, boolean retry) {
        this.manager = manager;
        this.listener = listener;
        this.session = session;
        this.retry = retry;
    }

    @Override // app.util.ServerRepository.ServerCallback
    public final void onResult(FirebaseServerResult firebaseServerResult) {
        // finishResult takes the listener before the session, so the argument order here must
        // match that signature rather than the session-first order of the dispatch routines.
        ServerResultHandler.finishResult(this.manager, this.listener, this.session, this.retry, firebaseServerResult);
    }
}
