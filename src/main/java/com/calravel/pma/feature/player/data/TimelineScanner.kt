package com.calravel.pma.feature.player.data

import android.os.Handler
import android.os.Looper
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.Player
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reports position, duration and buffer to its listeners every 500 ms on the main thread while
 * it has listeners and the player is started.
 */
class TimelineScanner(private val player: PlayerImpl) : Runnable, Player.Callback {
    val listeners: MutableCollection<Player.OnTimelineChangeListener> = CopyOnWriteArrayList()
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var watching = false

    fun ensureWorkingState() {
        if (!watching) {
            // not in the constructor: PlayerImpl creates this before its callbacks exist
            watching = true
            player.addCallback(this)
        }
        val work = listeners.isNotEmpty() && player.isStarted()
        if (work && !running) handler.post(this)
        if (!work) handler.removeCallbacks(this)
        running = work
    }

    override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
        if (listeners.isNotEmpty()) handler.post { ensureWorkingState() }
    }

    override fun run() {
        if (listeners.isEmpty() || !player.isStarted()) {
            running = false
            return
        }
        val position = player.getPosition()
        val duration = player.getDuration()
        val buffer = player.getBufferDuration()
        listeners.forEach { it.onTimelineChanged(position, duration, buffer) }
        handler.postDelayed(this, 500)
    }
}
