package com.calravel.pma.feature.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.calravel.App
import com.calravel.R
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.pma.feature.player.service.ForegroundService
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

/** The playback notification (also the one of ForegroundService), on its own channel. */
class NotificationHelper(private val player: PlayerImpl) {
    private val ctx = App.ctx()
    private val manager = ctx.getSystemService(NotificationManager::class.java)!!
    private var title: String? = null
    private var subtitle: String? = null
    private var imageUrl: String? = null
    private var image: Bitmap? = null
    private var playing = false
    private var posted = false

    init {
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL,
                ctx.getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW))
        }
        // keeps the play/pause button in step once a notification is shown
        player.addCallback(object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
                if (posted) update(null, null, null, playWhenReady && player.isStarted())
            }
        })
    }

    val notification: Notification
        get() {
            val toggle = if (playing) action(R.drawable.ic_pause, R.string.player_pause, ForegroundService.ACTION_TOGGLE)
            else action(R.drawable.ic_play, R.string.player_play, ForegroundService.ACTION_TOGGLE)
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            return NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setLargeIcon(image)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(launch?.let { PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE) })
                .addAction(toggle)
                .addAction(action(android.R.drawable.ic_menu_close_clear_cancel, R.string.player_stop, ForegroundService.ACTION_STOP))
                .setStyle(MediaStyle().setShowActionsInCompactView(0, 1))
                .build()
        }

    /** Posts the notification; a null argument keeps the last value. */
    fun update(title: String?, subtitle: String?, imageUrl: String?, playing: Boolean?) {
        title?.let { this.title = it }
        subtitle?.let { this.subtitle = it }
        playing?.let { this.playing = it }
        if (imageUrl != null && imageUrl != this.imageUrl) {
            this.imageUrl = imageUrl
            image = null
            loadImage(imageUrl)
        }
        posted = true
        manager.notify(ID, notification)
    }

    fun cancel() {
        posted = false
        manager.cancel(ID)
    }

    private fun loadImage(url: String) {
        val loader = ImageLoader.getInstance()
        if (url.isEmpty() || !loader.isInited) return
        loader.loadImage(url, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(uri: String?, view: View?, bitmap: Bitmap?) {
                if (url == imageUrl && posted) {
                    image = bitmap
                    manager.notify(ID, notification)
                }
            }
        })
    }

    private fun action(icon: Int, title: Int, action: String): NotificationCompat.Action {
        val intent = Intent(ctx, ForegroundService::class.java).setAction(action)
        val pending = PendingIntent.getService(ctx, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action(icon, ctx.getString(title), pending)
    }

    companion object {
        const val ID = 1001
        private const val CHANNEL = "com.calravel.pma.PLAYBACK"
    }
}
