/*
 * Connection flow states with a transition table. canTransition allows staying in the same state
 * and rejects null; otherwise it permits only the listed moves and logs each rejection.
 * isTransitional marks the three in-between states.
 */
package com.fenrivel.halovpnpro.vpn;

import app.logging.Logger;

public enum VpnFlowState {
    IDLE,
    CONNECTING,
    CONNECTED,
    WAITING_AD,
    DISCONNECTING;

    public static VpnFlowState[] all() {
        return new VpnFlowState[]{IDLE, CONNECTING, CONNECTED, WAITING_AD, DISCONNECTING};
    }

    public boolean isTransitional() {
        return this == CONNECTING || this == WAITING_AD || this == DISCONNECTING;
    }

    public static boolean canTransition(VpnFlowState from, VpnFlowState to) {
        if (from == null || to == null) {
            Logger.log("VpnFlowState", "canTransition rejected: from=" + from + " to=" + to);
            return false;
        }
        if (from == to) return true;
        // The switch keys on the ordinal, so the case numbers follow declaration order, and
        // reordering the constants would change which rules apply.
        int ordinal = from.ordinal();
        boolean allowed;
        switch (ordinal) {
            case 0: // IDLE
                allowed = to == CONNECTING;
                break;
            case 1: // CONNECTING
                allowed = to == CONNECTED || to == IDLE || to == DISCONNECTING;
                break;
            case 2: // CONNECTED
                // For example, CONNECTED -> WAITING_AD is allowed. DISCONNECTING -> CONNECTING
                // fails and is logged, since DISCONNECTING may only reach IDLE.
                allowed = to == WAITING_AD || to == IDLE || to == DISCONNECTING || to == CONNECTING;
                break;
            case 3: // WAITING_AD
                allowed = to == CONNECTED || to == IDLE;
                break;
            case 4: // DISCONNECTING
                allowed = to == IDLE;
                break;
            default:
                allowed = false;
                break;
        }
        if (!allowed) {
            Logger.log("VpnFlowState", "canTransition rejected: invalid " + from + " -> " + to);
        }
        return allowed;
    }
}
