/*
 * Command naming the server to retry with, plus a reason that defaults to "unknown"; VpnCommandBus
 * ignores it when the server is null.
 */
package app.vpn.command;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

public final class TryNextCommand implements VpnCommand {
    public final HaloServer server;
    public final String reason;

    public TryNextCommand(HaloServer server, String reason) {
        this.server = server;
        this.reason = reason == null ? "unknown" : reason;
    }

    @Override
    public String getType() {
        return "TryNext";
    }
}
