package com.belvetec.ang.handler

import com.fenrivel.halovpnpro.ui.model.HaloServer
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * Values the main process hands to the VPN process through MMKV.
 */
object MmkvManager {

    private const val KEY_SELECT_HALO_SERVER = "select_halo_server"

    /** The server the VPN service starts with, stored as JSON; null clears it. */
    var selectHaloServer: HaloServer?
        get() {
            val json = MMKV.defaultMMKV().decodeString(KEY_SELECT_HALO_SERVER, null) ?: return null
            return Gson().fromJson(json, HaloServer::class.java)
        }
        set(value) {
            if (value == null) {
                MMKV.defaultMMKV().removeValueForKey(KEY_SELECT_HALO_SERVER)
            } else {
                MMKV.defaultMMKV().encode(KEY_SELECT_HALO_SERVER, Gson().toJson(value))
            }
        }
}
