package app.servers;

import app.functions.ValueConsumer;

public final class IntegerResultConsumer implements ValueConsumer {
    public final ServerManager owner;

    public IntegerResultConsumer(ServerManager serverManager) {
        this.owner = serverManager;
    }

    @Override // app.functions.ValueConsumer
    public final void accept(Object obj) {
        // A non-Integer value throws ClassCastException; null passes the cast unchanged.
        ServerManager.updateStatus(this.owner, (Integer) obj);
    }
}
