/*
 * Reactive consumer that forwards each emitted value to ServerManager.updateStatus for the
 * captured manager.
 */
package app.servers;

import io.reactivex.functions.Consumer;

public final class IntegerResultConsumer implements Consumer<Object> {
    public final ServerManager owner;

    public IntegerResultConsumer(ServerManager serverManager) {
        this.owner = serverManager;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object obj) {
        // A non-Integer emission throws ClassCastException here.
        ServerManager.updateStatus(this.owner, (Integer) obj);
    }
}
