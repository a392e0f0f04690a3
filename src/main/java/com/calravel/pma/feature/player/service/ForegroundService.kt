package com.calravel.pma.feature.player.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.calravel.App
import com.calravel.pma.feature.player.NotificationHelper
import com.calravel.pma.feature.player.data.PlayerImpl

/** Keeps the app alive while it plays, showing the playback notification; its actions come here. */
class ForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val player = App.ctx().player() as PlayerImpl
        when (intent?.action) {
            ACTION_STOP -> {
                player.stop()
                player.notificationHelper.cancel()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_TOGGLE -> when {
                player.isPlaying() -> player.pause()
                player.isPaused() -> player.resume()
                else -> player.play()
            }
        }
        startForeground(NotificationHelper.ID, player.notificationHelper.notification)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_TOGGLE = "com.calravel.player.TOGGLE"
        const val ACTION_STOP = "com.calravel.player.STOP"

        @JvmStatic
        fun startForeground(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ForegroundService::class.java))
        }
    }
}
