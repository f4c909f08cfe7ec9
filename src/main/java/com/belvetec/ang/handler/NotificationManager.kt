/*
 * Builds and shows the one ongoing notification for the VPN and removes it again. A foreground
 * service is used when one can be found, so the notification keeps it alive; otherwise it is only
 * posted. On Android O and later the channel is created before each build.
 */
package com.belvetec.ang.handler

import android.app.Notification
import android.app.NotificationChannel
import android.app.Service
import android.content.Context
import android.os.Build

import com.fenrivel.halovpnpro.R

import org.strongswan.android.logic.VpnStateService

/**
 * The VPN's ongoing notification: the foreground notification of the running VPN service.
 */
object NotificationManager {

    /**
     * showNotification and cancelNotification share this id, so each call replaces or removes the
     * same notification.
     */
    private const val NOTIFICATION_ID = 1
    private const val CHANNEL_ID = "halo_vpn_service"

    /**
     * A service passed in shows it as its foreground notification. With null (the usual call)
     * the running V2Ray VPN service of this process is used; without one nothing is shown.
     */
    fun showNotification(ctx: Context?, state: VpnStateService.State, serverName: String?) {
        // The service control is held through a soft reference and may be null or cleared.
        val service = (ctx as? Service) ?: V2RayServiceManager.serviceControl?.get()?.getService()
        // With no context and no service there is nothing to build from, so the call quits.
        val context = ctx ?: service ?: return
        val notification = buildNotification(context, state, serverName)
        if (service != null) {
            service.startForeground(NOTIFICATION_ID, notification)
        } else {
            // Without a service the notification is only posted and keeps nothing in the
            // foreground.
            systemManager(context).notify(NOTIFICATION_ID, notification)
        }
    }

    fun cancelNotification(service: Service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        // The cancel also removes a notification posted through notify, which stopForeground does
        // not own.
        systemManager(service).cancel(NOTIFICATION_ID)
    }

    private fun buildNotification(context: Context, state: VpnStateService.State, serverName: String?): Notification {
        // Callers show CONNECTING or CONNECTED.
        val text = if (state == VpnStateService.State.CONNECTED) {
            R.string.notification_vpn_connected
        } else {
            R.string.notification_vpn_connecting
        }
        // From Android O a notification needs a channel; creating one that already exists leaves
        // it in place.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context)
            Notification.Builder(context, CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }
        // Only the first show alerts, so the later change from connecting to connected updates the
        // notification quietly.
        return builder
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(serverName ?: "")
            .setContentText(context.getString(text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun createChannel(context: Context) {
        // Low importance shows the notification without a sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_vpn_channel),
            android.app.NotificationManager.IMPORTANCE_LOW
        )
        systemManager(context).createNotificationChannel(channel)
    }

    private fun systemManager(context: Context): android.app.NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
}
