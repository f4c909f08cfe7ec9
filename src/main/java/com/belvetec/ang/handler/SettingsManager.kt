package com.belvetec.ang.handler

object SettingsManager {

    /**
     * The app has no separate tun2socks (hev) mode: the core always reads the VPN interface
     * itself, so it receives the tun fd.
     */
    fun isUsingHevTun(): Boolean = false
}
