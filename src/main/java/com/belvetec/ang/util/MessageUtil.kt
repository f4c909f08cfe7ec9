package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

import com.fenrivel.halovpnpro.ui.model.HaloServer

/**
 * Keyed broadcasts between the main process and the VPN process. Each carries the int "key"; the
 * ones to the main process also carry the server and, when known, the connection id.
 */
object MessageUtil {

    const val ACTION_SERVICE = "com.halopro.ray.action.service"
    const val ACTION_ACTIVITY = "com.halopro.ray.action.activity"

    /** Main process to VPN process. */
    fun sendMsg2Service(ctx: Context, what: Int, content: String) {
        sendMsg(ctx, ACTION_SERVICE, what, content, null, -1L)
    }

    /** VPN process to main process, without a connection id (the receiver accepts it). */
    fun sendMsg2UI(ctx: Context, what: Int, server: HaloServer?, content: String) {
        sendMsg(ctx, ACTION_ACTIVITY, what, content, server, -1L)
    }

    fun sendMsg2UI(ctx: Context, what: Int, server: HaloServer?, content: String, connectionId: Long) {
        sendMsg(ctx, ACTION_ACTIVITY, what, content, server, connectionId)
    }

    /** The Boolean is not read: the message is the same either way. */
    fun sendMsg2UI(ctx: Context, what: Int, server: HaloServer?, content: String, flag: Boolean, connectionId: Long) {
        sendMsg(ctx, ACTION_ACTIVITY, what, content, server, connectionId)
    }

    /**
     * The broadcast stays inside this app. A negative connection id is left out, so the receiver
     * reads -1 and accepts the message.
     */
    private fun sendMsg(ctx: Context, action: String, what: Int, content: String, server: HaloServer?, connectionId: Long) {
        val intent = Intent(action)
        intent.setPackage(ctx.packageName)
        intent.putExtra("key", what)
        intent.putExtra("content", content)
        if (server != null) {
            intent.putExtra("halo_server", server)
        }
        if (connectionId >= 0) {
            intent.putExtra("connection_id", connectionId)
        }
        ctx.sendBroadcast(intent)
    }
}
