/*
 * Disconnect command with a reason, which is stored as "unknown" when null is passed.
 */
package app.vpn.command;

public final class DisconnectCommand implements VpnCommand {
    public final String reason;

    public DisconnectCommand(String reason) {
        this.reason = reason == null ? "unknown" : reason;
    }

    @Override
    public String getType() {
        return "Disconnect";
    }
}
