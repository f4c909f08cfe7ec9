/*
 * Holds one connection's settings as plain mutable fields behind getters and setters; no setter
 * checks its value, so each field stays null until set and can be set back to null.
 */
package org.strongswan.android.data;

/**
 * One IKEv2 connection: the gateway, the EAP credentials and the VPN type.
 */
public class VpnProfile {
    private String name;
    private String gateway;
    private String username;
    /**
     * Kept as given and returned unchanged by getPassword.
     */
    private String password;
    /**
     * VpnType has only IKEV2_EAP, so this is either that value or null.
     */
    private VpnType vpnType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }
}
