/*
 * Common type for bus commands; getType gives the label VpnCommandBus logs, while routing goes by
 * class.
 */
package app.vpn.command;

public interface VpnCommand {
    String getType();
}
