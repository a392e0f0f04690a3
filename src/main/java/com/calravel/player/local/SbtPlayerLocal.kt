/*
 * Plays a source's items in order. prepare() makes this player the source's listener, and the
 * source's callbacks select the item. Each item is opened in a fresh MediaPlayer, trying the main
 * address and then the fallbacks until one prepares. When engine is null, live items go to a
 * separate engine instead, whose state and errors come back through liveListener. Listeners hear a
 * state only when it actually changes, and any final failure releases everything, sets IDLE and
 * then calls onError.
 */
package com.calravel.player.local

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.calravel.player.ConfigGlobal
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtMediaSource.ContentType
import com.calravel.player.SbtMediaSources
import com.calravel.player.SbtPlayer
import com.calravel.player.SbtPlayer.PlaybackState
import com.calravel.player.SbtPlayerException
import com.calravel.player.size
import com.calravel.player.stream.icy.IcyReader
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Plays the items of a source one after another through MediaPlayer. A live item is handed to an
 * engine made by SbtPlayer.GLOBAL_CONFIG.sbtPlayerFactoryForLive when it starts, unless this
 * player is such an engine itself ([engine] names it; [retryFirstUri]: try the main address twice).
 */
class SbtPlayerLocal @JvmOverloads constructor(
    private val context: Context,
    private val engine: String? = null,
    private val retryFirstUri: Boolean = false
) : SbtPlayer(), SbtMediaSource.Listener, SurfaceHolder.Callback {

    /**
     * Changed only through setState, so each change is announced once.
     */
    private var state = PlaybackState.IDLE
    private var playWhenReady = false
    private var source: SbtMediaSource? = null
    /**
     * Item being prepared or played; preparation results for any other index are ignored.
     */
    private var index = -1
    private var item: SbtMediaItem? = null
    private var mp: MediaPlayer? = null
    private var uris: List<Uri> = emptyList() // addresses of the current item not tried yet
    /**
     * 0–100 from MediaPlayer buffering updates; reset to 0 whenever the MediaPlayer is released.
     */
    private var bufferedPercent = 0
    /**
     * Engine playing the current live item; while it is set, position, duration, buffering,
     * loading and seeking are answered by it.
     */
    private var live: SbtPlayer? = null
    private var container: ViewGroup? = null
    private var surface: SurfaceView? = null
    private var display: SurfaceHolder? = null
    private var useController = true
    private var icyListener: IcyReader.OnMetadataListener? = null
    /**
     * Daemon thread reading ICY metadata for the current address; interrupted when the MediaPlayer
     * is released.
     */
    private var icyReading: Thread? = null

    /** Mirrors the live engine: its end is this item's end, its error this player's error. */
    private val liveListener = object : SbtPlayer.Listener {
        // ENDED of the engine's one-item source means this item ended, so this player advances to
        // its own next item instead of copying ENDED.
        override fun onPlayerStateChanged(state: PlaybackState, playWhenReady: Boolean) {
            if (state == PlaybackState.ENDED) onItemEnded() else setState(state)
        }

        override fun onError(error: SbtPlayerException) = fail(error)
    }

    override fun isPlayWhenReady() = playWhenReady
    override fun getPlaybackState(): PlaybackState = state
    override fun getMediaSource() = source
    override fun getCurrentItemIndex() = index
    override fun getLoadingPercentage() = live?.loadingPercentage ?: bufferedPercent
    override fun getTimeToLive() = live?.timeToLive ?: 0L // MediaPlayer always plays at the live edge

    /**
     * readyMp() is null outside READY, so before preparation this reports 0.
     */
    override fun getPosition(): Long = live?.position ?: readyMp()?.currentPosition?.toLong() ?: 0L

    /**
     * MediaPlayer gives -1 when no duration is known, as for a stream; the clamp turns that into
     * 0.
     */
    override fun getDuration(): Long = live?.duration ?: readyMp()?.duration?.toLong()?.coerceAtLeast(0) ?: 0L

    /**
     * Estimate from the buffered percentage: duration 200000 ms, 50 % buffered, position 60000
     * gives 200000*50/100-60000 = 40000; a duration of 0 clamps to 0.
     */
    override fun getBufferDuration(): Long =
        live?.bufferDuration ?: (getDuration() * bufferedPercent / 100 - getPosition()).coerceAtLeast(0)

    /**
     * Stops playback and detaches the old source, then waits for onSourcePrepared to start the
     * item at index; a null source returns after stopping.
     */
    override fun prepare(source: SbtMediaSource?, index: Int) {
        stop()
        // The listener is cleared before cancel, so callbacks the cancelled source still sends are
        // not handled here.
        this.source?.let { it.listener = null; it.cancel() }
        this.source = source ?: return
        this.index = index
        source.listener = this
        setState(PlaybackState.PREPARING)
        source.prepare()
    }

    override fun seekToItem(index: Int) = startItem(index)

    override fun next() {
        // Does nothing at the last item, where the source answers -1.
        source?.getNextItemIndex(index)?.takeIf { it >= 0 }?.let { startItem(it) }
    }

    override fun previous() {
        source?.getPreviousItemIndex(index)?.takeIf { it >= 0 }?.let { startItem(it) }
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        // A repeated value does nothing, so listeners are not told twice.
        if (playWhenReady == this.playWhenReady) return
        this.playWhenReady = playWhenReady
        live?.setPlayWhenReady(playWhenReady)
        // Only a prepared MediaPlayer is started or paused; otherwise onPrepared reads
        // playWhenReady when preparation ends.
        readyMp()?.let { if (playWhenReady) it.start() else if (it.isPlaying) it.pause() }
        notifyState()
    }

    override fun seekTo(positionMs: Long) {
        val live = live
        // MediaPlayer.seekTo takes Int milliseconds.
        if (live != null) live.seekTo(positionMs) else readyMp()?.seekTo(positionMs.toInt())
    }

    override fun stop() {
        release()
        setState(PlaybackState.IDLE)
    }

    override fun setUseController(useController: Boolean) {
        this.useController = useController
        // With the controller on, tapping the video toggles play and pause.
        surface?.setOnClickListener(if (useController) View.OnClickListener { setPlayWhenReady(!playWhenReady) } else null)
        surface?.isClickable = useController // else taps reach the container
    }

    /** Video items show in a SurfaceView added to [container]; null removes it. */
    fun setVisualOutContainer(container: ViewGroup?) {
        // The old surface's callback is removed before the view leaves its container, so its
        // destruction no longer reaches this player.
        surface?.let {
            it.holder.removeCallback(this)
            this.container?.removeView(it)
        }
        surface = null
        display = null
        // Detaches the now-null display from a playing video; the new surface attaches only once
        // surfaceCreated fires.
        attachDisplay()
        this.container = container
        if (container != null) {
            surface = SurfaceView(container.context).also {
                it.holder.addCallback(this)
                container.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            setUseController(useController)
        }
    }

    /** Kept for the ICY metadata of live HTTP streams; handed on to live engines. */
    fun setIcyMetaDataListener(listener: IcyReader.OnMetadataListener) {
        icyListener = listener
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        display = holder
        // The holder is usable only once its surface exists, so the display is attached here
        // rather than when the view is added.
        attachDisplay()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaches the display from MediaPlayer before the surface is gone.
        display = null
        attachDisplay()
    }

    /**
     * The source is ready; start the item chosen in prepare().
     */
    override fun onSourcePrepared() = startItem(index)

    override fun onItemPrepared(index: Int, item: SbtMediaItem) {
        val source = source ?: return
        // Drops results for an index this player has already left.
        if (index != this.index) return
        this.item = item
        listeners.forEach { it.onItemTransition(source, item, index) }
        if (source !== this.source || index != this.index) return // a listener moved elsewhere
        // Only the outer player, whose engine is null, delegates live items; an engine plays them
        // itself, so delegation never nests.
        if (item.type == ContentType.ITEM_LIVE && engine == null) {
            startLive(item)
        } else {
            // Example: main address a with fallback b gives [a, a, b'] when retrying, b' being b
            // passed through the modifier; a was already modified during preparation.
            val first = if (retryFirstUri) listOf(item.uri, item.uri) else listOf(item.uri)
            uris = first + item.fallbackUris.map(item.postUriCreationModifier)
            openNextUri()
        }
    }

    override fun onItemError(index: Int, item: SbtMediaItem, throwable: Throwable) =
        fail(SbtPlayerException("Can't prepare $item", throwable))

    /**
     * An index outside the source, such as -1 from an empty one, reports ENDED instead of
     * throwing.
     */
    private fun startItem(index: Int) {
        val source = source ?: return
        release()
        if (index !in 0 until source.size) {
            setState(PlaybackState.ENDED)
            return
        }
        this.index = index
        setState(PlaybackState.PREPARING)
        source.prepareItem(index)
    }

    private fun startLive(item: SbtMediaItem) {
        // The field is a plain Java reference, so a null value falls back to the standard engine.
        val factory = SbtPlayer.GLOBAL_CONFIG.sbtPlayerFactoryForLive ?: ConfigGlobal.SBT_PLAYER_FACTORY
        val player = factory.apply(context)
        live = player
        // Only a SbtPlayerLocal engine can take the ICY listener.
        icyListener?.let { (player as? SbtPlayerLocal)?.setIcyMetaDataListener(it) }
        // The play intent and listener are set before prepare, so the engine knows whether to
        // start and its first state change reaches this player.
        player.setPlayWhenReady(playWhenReady)
        player.addPlayerListener(liveListener)
        // The engine gets a one-item source, whose end comes back as ENDED through liveListener.
        player.prepare(SbtMediaSources.of(listOf(item)))
    }

    /**
     * Needs a non-empty uris list, since first() throws otherwise: onItemPrepared always builds at
     * least one entry, and onMediaError calls this only with entries left.
     */
    private fun openNextUri() {
        releaseMp()
        val uri = uris.first()
        uris = uris.drop(1)
        setState(PlaybackState.PREPARING)
        val player = MediaPlayer()
        mp = player
        player.setOnPreparedListener { onPrepared() }
        player.setOnCompletionListener { onItemEnded() }
        player.setOnBufferingUpdateListener { _, percent -> bufferedPercent = percent }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and skip to the next item.
        player.setOnErrorListener { _, what, extra ->
            onMediaError(SbtPlayerException("MediaPlayer error $what/$extra on $uri", null, extra))
            true
        }
        try {
            // A synchronous failure here is handled like an asynchronous error and moves on to the
            // next address.
            player.setDataSource(context, uri)
            attachDisplay()
            player.prepareAsync()
            // Reads on its own connection alongside prepareAsync.
            readIcy(uri)
        } catch (e: Exception) {
            onMediaError(SbtPlayerException("Can't open $uri", e))
        }
    }

    /** A live HTTP item's ICY metadata is read on a second connection while it plays, when someone listens. */
    private fun readIcy(uri: Uri) {
        val listener = icyListener ?: return
        if (item?.type != ContentType.ITEM_LIVE || uri.scheme !in listOf("http", "https")) return
        // An empty composite would read the stream for no one.
        if ((listener as? IcyReader.OnMetadataListener.Composite)?.isEmpty() == true) return
        icyReading = thread(isDaemon = true) {
            try {
                IcyReader.read(URL(uri.toString()), listener)
            } catch (e: IOException) {
                Log.w("SbtPlayerLocal", "No ICY metadata from $uri", e)
            }
        }
    }

    private fun onPrepared() {
        setState(PlaybackState.READY)
        // When play is not wanted yet, a later setPlayWhenReady(true) starts the prepared
        // MediaPlayer.
        if (playWhenReady) mp?.start()
    }

    private fun onMediaError(error: SbtPlayerException) {
        // Each failure uses up one address, and only when none are left does the player fail.
        if (uris.isNotEmpty()) openNextUri() else fail(error)
    }

    private fun onItemEnded() {
        // Advances automatically; after the last item everything is released and ENDED reported.
        val next = source?.getNextItemIndex(index) ?: -1
        if (next >= 0) {
            startItem(next)
        } else {
            release()
            setState(PlaybackState.ENDED)
        }
    }

    /**
     * Released and set IDLE before onError, so a listener that starts something from the callback
     * finds the player idle.
     */
    private fun fail(error: SbtPlayerException) {
        release()
        setState(PlaybackState.IDLE)
        listeners.forEach { it.onError(error) }
    }

    private fun attachDisplay() {
        // Only video items get the surface; a null display detaches it.
        if (item?.type == ContentType.ITEM_VIDEO) mp?.setDisplay(display)
    }

    /**
     * MediaPlayer position and duration are asked only after preparation, hence the READY check.
     */
    private fun readyMp() = mp?.takeIf { state == PlaybackState.READY }

    private fun releaseMp() {
        mp?.release()
        mp = null
        // The reader checks for interruption between metadata blocks and stops there.
        icyReading?.interrupt()
        icyReading = null
        bufferedPercent = 0
    }

    private fun release() {
        releaseMp()
        // The listener is removed before stop, so the engine's IDLE does not flow back into this
        // player.
        live?.let {
            it.removePlayerListener(liveListener)
            it.stop()
        }
        live = null
    }

    private fun setState(state: PlaybackState) {
        // Equal states are not re-announced; setPlayWhenReady calls notifyState directly to report
        // a changed flag with an unchanged state.
        if (state == this.state) return
        this.state = state
        notifyState()
    }

    private fun notifyState() = listeners.forEach { it.onPlayerStateChanged(state, playWhenReady) }
}
