package org.strongswan.android.data;

/**
 * How a profile authenticates: IKEV2_EAP is IKEv2 with EAP username and password.
 */
public enum VpnType {
    IKEV2_EAP
}
