/*
 * Command with no fields; its type label "Connect" is its whole content.
 */
package app.vpn.command;

public final class ConnectCommand implements VpnCommand {
    @Override
    public String getType() {
        return "Connect";
    }
}
