/*
 * Keeps a player bar in step with the app's audio player. bind looks up the bar's views once, sets
 * click listeners, and defines update, which redraws everything from the player's current state.
 * update runs on each player callback while the owner is started, on each start, and when
 * onDemandForced changes. Outside live rewind, the previous and next buttons skip tracks; with a
 * rewind status they step the rewind. play picks between resuming, the segment held by Enqueuer
 * and the live station, and it empties Enqueuer's single shared slot when it uses it.
 */
package com.calravel.pma.feature.player.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.calravel.App
import com.calravel.R
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.Player
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station

/**
 * Drives the player bars (layout player_bar): play/pause, the now-playing title, the on-demand
 * controls, which rewind live between program boundaries on a station with a rewind source.
 */
object PlayerControlHelper {
    // posted, so it may be set from any thread
    private val onDemandForced = MutableLiveData(false)

    /**
     * postValue lets any thread call this, and bind's observers see the change later on the main
     * thread; if several posts land before delivery, only the last is delivered.
     */
    @JvmStatic
    fun forceOnDemandVisibility(force: Boolean) = onDemandForced.postValue(force)

    /** Keeps [bar] in step with the player while [owner] is started. */
    @JvmStatic
    fun bind(owner: LifecycleOwner, bar: View) {
        val player = App.getAudioService()
        val playPause = bar.findViewById<ImageButton>(R.id.player_play_pause)
        val title = bar.findViewById<TextView>(R.id.player_title)
        val previous = bar.findViewById<View>(R.id.player_previous)
        val next = bar.findViewById<View>(R.id.player_next)
        // Non-null only in live mode and only when the player reports a rewind status; both the
        // buttons and update use it to choose rewind over track skipping.
        val rewind = { if (player.isLiveMode) player.sgRewindSkipStatus else null }
        // Playing means play-when-ready and started together. The on-demand controls show in
        // on-demand mode, when forced, or whenever a rewind status exists. With no rewind status,
        // previous and next are always enabled. onDemandForced.value is non-null because it starts
        // as false and only Booleans are posted.
        val update = {
            val playing = player.isPlayWhenReady && player.isStarted
            playPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
            playPause.contentDescription = bar.context.getString(if (playing) R.string.player_pause else R.string.player_play)
            title.text = if (player.isLiveMode) player.station?.name else player.segment?.title
            val skip = rewind()
            bar.findViewById<View>(R.id.player_on_demand).setDisplaying(player.isOnDemandMode || onDemandForced.value!! || skip != null)
            previous.isEnabled = skip?.canSkipPrev ?: true
            next.isEnabled = skip?.canSkipNext ?: true
        }
        // Pauses whatever is playing; otherwise play decides what to start.
        playPause.setOnClickListener { if (player.isPlaying) player.pause() else play(player) }
        // With a rewind status this steps back a program boundary in the live rewind; otherwise it
        // skips to the previous track.
        previous.setOnClickListener { if (rewind() != null) player.playSgRewindPrev() else player.skipToPrevious() }
        next.setOnClickListener { if (rewind() != null) player.playSgRewindNext() else player.skipToNext() }
        // Each player event just redraws the whole bar.
        val callback = object : Player.Callback {
            override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) = update()
            override fun onSwitchToLive(station: Station?) = update()
            override fun onSwitchToOnDemand(segment: Segment?) = update()
            override fun onSgRewindShiftChanged(shiftSeconds: Int) = update()
        }
        // The callback is registered only while the owner is started, so a stopped screen gets no
        // player events; the update on start catches up on any change missed while stopped.
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                player.addCallback(callback)
                update()
            }

            override fun onStop(owner: LifecycleOwner) = player.removeCallback(callback)
        })
        // LiveData calls this only while the owner is started, so a forced change made while
        // stopped reaches the bar when it starts again.
        onDemandForced.observe(owner) { update() }
    }

    /** Resumes, else plays (once) the enqueued segment, else the live station. */
    private fun play(player: Player) {
        // Read once, so all three branches below see the same enqueued segment.
        val segment = Enqueuer.getEnqueuedSegment()
        when {
            // Resume only when nothing else waits. Segment.equals compares id and URLs, so if the
            // player is paused on A and A is enqueued, it resumes; if B is enqueued, B starts
            // instead.
            player.isPaused && (segment == null || segment == player.segment) -> player.resume()
            segment != null -> {
                // Cleared before playing so the segment plays once; the next press resumes or goes
                // live.
                Enqueuer.setEnqueuedSegment(null)
                player.playOnDemand(segment, null, true)
            }
            else -> {
                // Re-selects the player's current station, which may be null, as the live source
                // before playing.
                player.setLiveDataAndSwitch(player.station)
                player.play()
            }
        }
    }

    /** A segment shown but not auto-played, which the controls start when asked to play. */
    object Enqueuer {
        /**
         * One slot for all bars: a later set replaces an earlier one, and play clears it.
         */
        private var segment: Segment? = null

        @JvmStatic
        fun setEnqueuedSegment(segment: Segment?) {
            this.segment = segment
        }

        @JvmStatic
        fun getEnqueuedSegment(): Segment? = segment
    }
}
