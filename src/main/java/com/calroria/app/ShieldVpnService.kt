package com.calroria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress

/**
 * Cuts TikTok off the network: the tunnel takes only TikTok's traffic and never forwards it, so
 * every other app is untouched. MainActivity sends START_VPN and STOP_VPN.
 */
class ShieldVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    companion object {
        private const val CHANNEL_ID = "shield"
        private const val NOTIFICATION_ID = 1
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.calroria.app.START_VPN" -> startTunnel()
            "com.calroria.app.STOP_VPN" -> {
                tunnel?.close()
                tunnel = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    private fun startTunnel() {
        // startForegroundService gives the service a few seconds to call startForeground.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Protection", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("CalroRia")
            .setContentText("Protection is on.")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        if (tunnel != null) return

        val builder = Builder()
            .setSession("CalroRia")
            .addAddress(InetAddress.getByName("10.0.0.2"), 32)
            .addAddress(InetAddress.getByName("fd00::2"), 128)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addRoute(InetAddress.getByName("::"), 0)
        var allowed = 0
        for (pkg in ShieldAccessibilityService.TIKTOK_PACKAGES) {
            try {
                builder.addAllowedApplication(pkg)
                allowed++
            } catch (_: Exception) {
                // Not installed
            }
        }
        // An empty allow-list would take every app's traffic, so no tunnel without TikTok.
        // establish returns null when VPN consent was withdrawn.
        if (allowed > 0) tunnel = builder.establish()
    }
}
