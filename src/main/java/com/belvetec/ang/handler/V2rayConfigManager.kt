package com.belvetec.ang.handler

import android.content.Context

import com.belvetec.ang.dto.ConfigResult
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.util.XrayConfigUtils
import com.fenrivel.halovpnpro.ui.model.HaloServer

import com.google.gson.Gson

/**
 * Builds the Xray config the core starts with: a tun inbound on the VPN interface and the
 * outbounds XrayConfigUtils makes from the server (proxy, direct, block).
 */
object V2rayConfigManager {

    /**
     * The status is false when the protocol gives no proxy outbound (e.g. "ik2" or an unknown
     * label); startCoreLoop then reports a failed start.
     */
    fun getV2rayConfig(context: Context, server: HaloServer, protocol: String): ConfigResult {
        val v2rayConfig = V2rayConfig()
        v2rayConfig.inbounds.add(
            V2rayConfig.InboundBean(
                "tun",
                "tun",
                mapOf("name" to "xray0", "MTU" to V2RayVpnService.VPN_MTU)
            )
        )
        val label = XrayConfigUtils.setOutboundConfig(server, protocol, v2rayConfig)
        // The proxy outbound is always first; it is null when the label has no builder.
        if (v2rayConfig.outbounds.firstOrNull() == null) {
            return ConfigResult(false, "no proxy outbound for protocol $label")
        }
        return ConfigResult(true, Gson().toJson(v2rayConfig))
    }
}
