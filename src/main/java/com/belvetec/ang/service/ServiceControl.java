package com.belvetec.ang.service;

import android.app.Service;

/**
 * What V2RayServiceManager needs from the running VPN service: the service itself, a stop, and
 * socket protection so the core's own connections bypass the tunnel.
 */
public interface ServiceControl {
    Service getService();

    void stopService();

    boolean vpnProtect(int fd);
}
