/*
 * Command carrying an ad's success flag and a reason; a null reason is stored as "unknown".
 */
package app.vpn.command;

public final class AdCompleteCommand implements VpnCommand {
    public final boolean success;
    public final String reason;

    public AdCompleteCommand(boolean success, String reason) {
        this.success = success;
        this.reason = reason == null ? "unknown" : reason;
    }

    @Override
    public String getType() {
        return "AdComplete";
    }
}
