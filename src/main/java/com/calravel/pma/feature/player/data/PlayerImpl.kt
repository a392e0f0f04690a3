/*
 * Coordinates playback of live station streams and on-demand segment playlists on a local
 * SbtPlayer, or on the remote player from SbtPlayerRemoteContext while a remote session is
 * connected. Callers choose content through setLiveDataAndSwitch, playOnDemand, playVideo or
 * setSegments. These update the shared station, stream, segment and mode fields, then build an
 * SbtMediaSource and prepare it on whichever player playerLocalOrRemote returns at that moment.
 * Player events come back through the mCallbacks composite, where internal listeners track the
 * current segment, now-playing requests, ad analytics and the triton session, and outside
 * callbacks see the same events. Position and duration queries ask sgRewind first and fall back to
 * the player, while receivers registered in init react to system events.
 */
package com.calravel.pma.feature.player.data

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.util.SparseBooleanArray
import android.view.ViewGroup
import com.annimon.stream.Optional
import com.google.common.base.Objects
import com.calravel.App
import com.calravel.R
import com.calravel.commons.android.app.BaseApp
import com.calravel.commons.android.app.Ctx
import com.calravel.commons.extension.kotlin.isNeitherNullNorEmpty
import com.calravel.commons.lang.LangUtils
import com.calravel.component.OnSegmentChangedListener
import com.calravel.component.UnderwritingManager
import com.calravel.messaging.GoogleServices
import com.calravel.model.MetricsModel
import com.calravel.model.Model
import com.calravel.player.SbtMediaInfo
import com.calravel.player.SbtMediaItem
import com.calravel.player.SbtMediaSource
import com.calravel.player.SbtMediaSource.ContentType
import com.calravel.player.SbtMediaSources
import com.calravel.player.SbtPlayer
import com.calravel.player.SbtPlayerException
import com.calravel.player.SbtPlayers
import com.calravel.player.size
import com.calravel.player.local.SbtPlayerLocal
import com.calravel.player.local.YtError
import com.calravel.player.remote.SbtPlayerRemoteContext
import com.calravel.player.stream.icy.IcyReader
import com.calravel.player.util.MediaType
import com.calravel.pma.StationService
import com.calravel.pma._refactoring.Dependencies
import com.calravel.pma.common.uid.AppUidProvider
import com.calravel.pma.feature.main.view.MenuFragment
import com.calravel.pma.feature.nowplaying.data.NpService
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.getPlaylistThumbnailElementOverlayOptional
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.pma.feature.pbs.mm.presenters.Util
import com.calravel.pma.feature.player.IcyAdWizzListener
import com.calravel.pma.feature.player.NotificationHelper
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.SgRewind
import com.calravel.pma.feature.player.interactor.GetSubtitleForLiveMediaPlaybackNotification
import com.calravel.pma.feature.player.preroll.PrerollActivity
import com.calravel.pma.feature.player.preroll.PrerollHandler
import com.calravel.pma.feature.player.preroll.SendAnalyticOnPrerollUseCase.Companion.METADATA_KEY_UNDERWRITING
import com.calravel.pma.feature.player.service.AudioFocusHelper
import com.calravel.pma.feature.player.service.ForegroundService
import com.calravel.pma.feature.triton.data.TritonHelper
import com.calravel.pma.feature.triton.entity.SessionManager
import com.calravel.pma.feature.triton.entity.SidebandMetadata
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Stream
import com.calravel.rbm.data.Underwriting
import com.calravel.service.StationsCacheService
import java.text.MessageFormat
import java.util.Arrays

/**
 * stationsCacheService is typed nullable, but init dereferences it with !!, so construction throws
 * NullPointerException unless a non-null instance is passed.
 */
@Suppress("DEPRECATION")
class PlayerImpl(private val app: BaseApp,
                 private val appUidProvider: AppUidProvider,
                 stationsCacheService: StationsCacheService?,
                 private val nowPlayingService: NowPlayingService,
                 private val npService: NpService,
                 model: Model,
                 private val underwritingManager: UnderwritingManager,
                 private val metricsModel: MetricsModel) : Player, IcyAdWizzListener.OnAdWizzFoundListener {

    /**
     * Kept in the same order as the items of onDemandPlaylist, so a playlist index found by URI
     * can be used directly as an index into this list in onItemTransition; playOnDemand and
     * setSegments always replace both together.
     */
    private val mSegments = ArrayList<Segment>()
    /**
     * The scanner gets this player and its listener list; ensureWorkingState is called after every
     * register or unregister so it can react to the new listener count.
     */
    private val mTimelineScanner = TimelineScanner(this)
    /**
     * Fan-out for Player.Callback events. It is attached to the local player in init and to a
     * remote player on connect, and it is also invoked directly for events this class makes up
     * itself, such as onSwitchToLive or a synthetic ENDED state.
     */
    private val mCallbacks = Player.Callback.Composite()
    private val mCloseApplicationReceiver: BroadcastReceiver = CloseApplicationReceiver()
    private val mBluetoothConnReceiver: BroadcastReceiver = BluetoothConnReceiver()
    private val mCallStateListener: PhoneStateListener = CallStateListener()
    private val mPreroll = PrerollHandler()
    private val icyMetadataListeners = IcyReader.OnMetadataListener.Composite()
    /**
     * Keyed by station id. SparseBooleanArray returns false for ids never put, so
     * wasStationAudioStarted stays false until setStationAudioStarted marks the id, and nothing
     * here clears it.
     */
    private val alreadyStartedStations = SparseBooleanArray()
    /**
     * Starts at -1. Each READY state in live mode passes the previous id to
     * npService.checkAndSwitch and stores the one it returns, and ENDED or IDLE passes the stored
     * id to npService.stop.
     */
    private var npSrvReqId = -1
    private val sgRewind: SgRewind
    private val enabledAdswizz: Boolean
    internal val playerLocal: SbtPlayerLocal
    private val playerRemoteContext: SbtPlayerRemoteContext
    private val afHelper: AudioFocusHelper
    /**
     * Station the user has selected; it can change while another station keeps playing.
     */
    private var mStation: Station? = null
    /**
     * Set only after playLive has prepared a live stream and cleared by stop, so it differs from
     * mStation while a newly selected station has not been started yet.
     */
    private var mCurrentlyPlayingStation: Station? = null
    /**
     * Default stream of the selected station. When it is null, playLive logs and returns, and
     * transitToLive stops a playing player instead of restarting it.
     */
    private var mStream: Stream? = null
    private var onDemandPlaylist: SbtMediaSource? = null
    private var mSegment: Segment? = null
    /**
     * On-demand mode when true
     */
    private var mOnDemandMode: Boolean = false
    /**
     * URL last handed to the player. playLive and transitToLive compare it with the selected
     * stream URL to decide whether the player already holds that stream.
     */
    private var mMediaUri: String? = null
    private var mOnSegmentChangedListener: OnSegmentChangedListener? = null
    val notificationHelper: NotificationHelper
    /**
     * With triton present this is its prepareUrl, otherwise the identity function; it is applied
     * only to non-M3U8 live items as their postUriCreationModifier.
     */
    private val tritonUrlPreparator: (Uri) -> Uri
    internal var sgRewindShiftSeconds: Int = 0

    /**
     * Order matters: the players must exist before mCallbacks and the icy composite are attached
     * to playerLocal, and the remote hooks are set before any remote session can report a
     * connection to this instance.
     */
    init {
        sgRewind = SgRewind(app, this, stationsCacheService!!)
        enabledAdswizz = app.resources.getBoolean(R.bool.streamMetadataAdWizz)
        playerLocal = SbtPlayers.create(app)
        playerRemoteContext = SbtPlayers.castOrEmpty(app)
        afHelper = AudioFocusHelper(app)
        addCallback(CommonPurposeListener())

        // listen the player stream and callbacks
        playerLocal.addPlayerListener(mCallbacks)
        playerLocal.setIcyMetaDataListener(icyMetadataListeners)
        // The "close-application-event" local broadcast routes to CloseApplicationReceiver, which
        // stops playback and disconnects the remote session.
        app.registerLocalReceiver(mCloseApplicationReceiver, IntentFilter("close-application-event"))
        app.registerReceiver(mBluetoothConnReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED))
        (app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        nowPlayingService.onAudioServiceCreated(this)
        // The streamMetadataAdWizz resource flag controls two things: here it adds a listener that
        // reports back through onAdWizzFound, and in ensureAdswizzListenerId it appends a
        // listenerid parameter to stream URIs.
        if (enabledAdswizz) {
            icyMetadataListeners.add(IcyAdWizzListener(this))
        }

        // Handover between local and remote playback happens only in these two hooks;
        // playerLocalOrRemote picks up the change on its next access.
        playerRemoteContext.onConnected = this::onRemoteConnected
        playerRemoteContext.onDisconnected = this::onRemoteDisconnected

        val triton = model.triton
        triton?.sessionManager()?.apply {
            // A preroll is shown and its impression sent only when a station is selected,
            // TritonHelper produced an underwriting, and the app is in the foreground; otherwise
            // the sideband data is dropped.
            setSessionListener { sbm: SidebandMetadata, html: String ->
                if (null != mStation) {
                    val optUnderwriting = TritonHelper.createUnderwriting(sbm, html, mStation)
                    if (optUnderwriting.isPresent && App.isForeground()) {
                        mPreroll.showPreroll(mStation, optUnderwriting.get())
                        PrerollHandler.sendImpressionEvent(optUnderwriting.get(), mStation)
                    }
                }
            }
            // Inside apply, this is the session manager returned by sessionManager(), and
            // TritonCallback starts or stops that session on player state changes.
            addCallback(TritonCallback(this))
        }

        // The elvis fallback lambda returns its argument unchanged, so the field is always
        // non-null and can be invoked without a triton check.
        tritonUrlPreparator = triton?.let { it::prepareUrl }
                ?: { uri: Uri -> uri }
        // The notification helper is created last and receives this fully set-up player.
        addCallback(PbsAdsCallback())
        notificationHelper = NotificationHelper(this@PlayerImpl)
    }

    /**
     * Switch player to live mode.
     */
    @Deprecated("Use 'Playback Enqueuer'")
    override fun setLiveDataAndSwitch(station: Station?) {
        // update
        val isAlreadyPlaying = mStation?.let { current -> Objects.equal(current, station) } ?: false
        // isAlreadyPlaying is computed before mStation is overwritten, because it compares the old
        // selection with the new one; it is false when nothing was selected before.
        mStation = station
        mStream = station?.getDefaultStream()

        // switch audio player
        val onDemand = mOnDemandMode // snapshot
        // transitToLive may call play(), which dispatches on mOnDemandMode. Clearing the flag
        // first makes play() go to playLive instead of resuming the on-demand segment.
        mOnDemandMode = false // reset state to allow switch in transitToLive() method

        // Example: in on-demand mode, choosing the station that is already selected still switches
        // to live because the snapshot is true; in live mode, choosing the same station again does
        // nothing.
        if (onDemand || !isAlreadyPlaying) {
            transitToLive(station)
        }
    }

    /**
     * When an unplayable station is chosen while playback is started, only mStation changes:
     * mStream keeps the old stream, so the current audio continues. When nothing is started, the
     * method goes on and adopts the station's default stream.
     */
    @Deprecated("Use 'Playback Enqueuer'")
    override fun setLiveDataAndSwitchIfPlayableAndLiveModeAndIdle(station: Station?) {
        // update
        if (station?.let { !StationService.isStationPlayable(it) } == true) {
            if (isStarted()) {
                // unplayable station: keep the current playback
                mStation = station
                return
            }
        }

        val isAlreadyPlaying = mStation?.let { current -> Objects.equal(current, station) } ?: false
        mStation = station
        mStream = station?.getDefaultStream()

        // Unlike setLiveDataAndSwitch, on-demand mode is left untouched here, so an on-demand
        // session is never interrupted by this call.
        if (!mOnDemandMode && !isAlreadyPlaying) { /* live */
            transitToLive(station)
        }
    }

    /**
     * Reports the switch first. If playing, it restarts through play() with the new stream, or
     * stops when there is none. If not playing, it stops only when the held URL differs, so the
     * next start prepares the new stream; an equal URL keeps the prepared player.
     */
    private fun transitToLive(station: Station?) {
        mCallbacks.onSwitchToLive(station)
        if (isPlaying) {
            if (null == mStream) {
                stop() // deactivate
            } else {
                play()
            }
        } else {
            val url = mStream?.getUrl()
            if (!Objects.equal(mMediaUri, url)) {
                stop() // deactivate
            } // else - allow switch it lazy (later) only when start()'ing again
        }
    }

    /**
     * Wraps a media item in a one-off Segment. videoUrl makes onDemandMediaUrl and isVideo resolve
     * to the item's URI. Duration goes from milliseconds to whole seconds (90500 ms becomes 90; a
     * missing duration becomes 0). Keeping the item in sbtMediaItem lets
     * createOnDemandMediaSourceItem reuse it instead of building a new one.
     */
    override fun playVideo(item: SbtMediaItem) {
        val segment = Segment()
        segment.videoUrl = item.originalUri.toString()
        val sbtMediaInfo = item.sbtMediaInfo
        val duration = sbtMediaInfo.duration
        segment.originalLength = ((duration ?: 0L) / 1000L).toInt()
        segment.title = sbtMediaInfo.title ?: ""
        segment.imageUrl = sbtMediaInfo.imageUri?.toString() ?: ""
        segment.addAuthor(sbtMediaInfo.subtitle ?: "")
        segment.sbtMediaItem = item
        playOnDemand(segment, null, true)
    }

    /**
     * A null segment means "continue with the current mSegment", which is how play() resumes
     * on-demand. segmentChanged uses equality, so passing an equal segment again counts as
     * unchanged.
     */
    @Synchronized
    override fun playOnDemand(segment: Segment?, parentCollectionArt: String?, playWhenReady: Boolean) {
        Log.d(TAG, "playOnDemand() called")
        val segmentChanged: Boolean
        if (null != segment) {
            segmentChanged = mSegment != segment
            mSegment = segment
        } else {
            segmentChanged = false // segment isn't presented in params - keep the current mSegment
        }

        if (null == mSegment) {
            logging("Nothing to play")
            return
        }
        val originalMediaUrl = mSegment?.onDemandMediaUrl
        if (null == originalMediaUrl) {
            logging("Nothing to play")
            return
        }

        // Returns only when all three hold; a different segment, live mode or a stopped player all
        // fall through to (re)preparation.
        if (mOnDemandMode && isStarted && !segmentChanged) {
            // prevents the same playOnDemand() call from restarting playback
            Log.i(TAG, "Seems like we already started onDemand media")
            return
        }

        val uri = Uri.parse(originalMediaUrl)
        // If the URL is already in onDemandPlaylist (for example a list built by setSegments),
        // playback starts at that index. Otherwise a one-item playlist replaces it, and mSegments
        // is reset to match so indices stay aligned.
        val index = SbtMediaSources.getIndexByOriginalUri(onDemandPlaylist, uri)
        val needToCreate = index == -1

        if (needToCreate) {
            onDemandPlaylist = createPlaylist(listOf(mSegment!!), parentCollectionArt)
            mSegments.clear()
            mSegments.add(mSegment!!)
        }

        val initialIndex = if (needToCreate) 0 else index

        mMediaUri = originalMediaUrl
        val player = playerLocalOrRemote

        // equalsByOriginalUris compares the ordered item URIs. When the prepared playlist matches,
        // only a seek to the requested item is needed, without re-preparing.
        if (player.isStarted && mOnDemandMode && equalsByOriginalUris(player.mediaSource, onDemandPlaylist)) {
            // the same playlist is already playing - just move to the requested item
            Log.i(TAG, "Seems like we already started onDemand media")
            player.seekToItem(initialIndex)
        } else {
            // stop() runs while mOnDemandMode still has its old value, so when coming from live it
            // can still report onSwitchToLive for a pending station before onSwitchToOnDemand is
            // sent.
            stop()
            mOnDemandMode = true
            mCallbacks.onSwitchToOnDemand(mSegment)
            player.prepare(onDemandPlaylist, initialIndex)
        }

        // Applies in both branches; with false the item is prepared or seeked but stays paused.
        // The foreground service and audio focus are requested either way.
        player.setPlayWhenReady(playWhenReady)
        ensureServiceIsRunningForeground()
        afHelper.request()
    }

    /**
     * Called when a playlist item maps to a segment; refreshes the notification with the segment
     * title, its author or program subtitle, and the item's image.
     */
    internal fun onStartPlayingSegment(segment: Segment, mediaItem: SbtMediaItem) {
        notificationHelper.update(segment.title,
            mediaMetadataSubtitle(segment),
            mediaItem.sbtMediaInfo.imageUri?.toString(),
            true)
    }

    /**
     * Start playing station to showing to user at the moment
     */
    override fun playLive() {
        // Both mStream and mStation must be set; either one missing makes this a logged no-op.
        Log.d(TAG, "playLive() called.")
        val stream = mStream
        if (null == stream) {
            logging("Nothing to play")
            return
        }

        val station = mStation
        if (null == station) {
            logging("Nothing to play")
            return
        }

        // onSwitchToLive is sent only when leaving on-demand; a live-to-live restart does not
        // repeat it.
        if (mOnDemandMode) {
            mCallbacks.onSwitchToLive(station)
        }

        mOnDemandMode = false
        // Only a playing player with the same URL is left alone. A paused or stopped player on the
        // same URL falls through and is re-prepared, which also gives a preroll another chance.
        if (isPlaying && Objects.equal(mMediaUri, stream.getUrl())) {
            return  // Already playing
        }

        stop()
        // ensureAdvertisementUseAudio may already have shown preroll UI even when it returns null,
        // for example for a visual-only ad.
        val underwriting = ensureAdvertisementUseAudio()
        val adMediaSourceItem = if (null == underwriting)
            null
        else createAdMediaSourceItem(underwriting)

        val liveMediaSourceItem = createLiveMediaSourceItem(station, stream)
        // The ad item, when present, comes first. An audio or video preroll gives a two-item
        // playlist [ad, live]; without one the playlist holds only the live item.
        val sources = listOfNotNull(adMediaSourceItem, liveMediaSourceItem)
        val playlist = SbtMediaSources.of(sources)

        playerLocalOrRemote.prepare(playlist)
        playerLocalOrRemote.setPlayWhenReady(true)
        ensureServiceIsRunningForeground()
        mMediaUri = stream.getUrl()
        mCurrentlyPlayingStation = station

        // When the station has a playlist, the notification shows the most recent song; otherwise
        // it shows the station name, the current program name and the station's overlay thumbnail,
        // with empty strings for missing values.
        if (LangUtils.isNotEmpty(PlaylistDatasource.getPlaylist(station.id))) {
            val songInfo = NowPlayingService.getMostRecentSongOrNull(station)
            val trackName = songInfo?.trackName.orEmpty()
            val subtitle =
                    GetSubtitleForLiveMediaPlaybackNotification.invoke(this).orEmpty()
            val thumbnailUrl = songInfo?.thumbnailUrl.orEmpty()
            notificationHelper.update(
                    trackName,
                    subtitle,
                    thumbnailUrl,
                    true
            )
        } else {
            val trackName = station.name
            val subtitle = nowPlayingService.programName.value.orEmpty()
            val thumbnailUrl = station.getPlaylistThumbnailElementOverlayOptional()?.value.orEmpty()
            notificationHelper.update(
                    trackName,
                    subtitle,
                    thumbnailUrl,
                    true
            )
        }

        afHelper.request()
        // sgRewind is told last, after the live playlist is prepared and mMediaUri is set.
        sgRewind.onPlayerPlayLive()
    }

    private fun logging(msg: String) {
        Log.i(TAG, msg)
    }

    /**
     * Dispatches on the current mode. On-demand resumes the held segment with a null argument;
     * live re-runs playLive, which returns early if the stream is already playing.
     */
    override fun play() {
        if (mOnDemandMode) {
            playOnDemand(null, null, true)
        } else {
            playLive()
        }
    }

    /**
     * Pausing releases audio focus and resume requests it again; neither touches the prepared
     * media.
     */
    override fun pause() {
        Log.d(TAG, "pause() called")
        playerLocalOrRemote.setPlayWhenReady(false)
        afHelper.cancel()
    }

    override fun resume() {
        Log.d(TAG, "resume() called")
        playerLocalOrRemote.setPlayWhenReady(true)
        afHelper.request()
    }

    /**
     * Synchronized with playOnDemand and the seek methods, so these do not interleave.
     */
    @Synchronized
    override fun stop() {
        Log.v(TAG, "stop() called")
        MenuFragment.updateNowPlayingNone()
        val currentPlayer = playerLocalOrRemote
        if (currentPlayer.isStarted) {
            currentPlayer.stop()
        }
        // Reference comparison: in live mode, if the station that was playing is not the selected
        // one (for example after an unplayable pick kept the old stream), listeners are told about
        // the selected station before the playing one is cleared.
        if (isLiveMode && mCurrentlyPlayingStation !== mStation) {
            mCallbacks.onSwitchToLive(mStation)
        }
        mCurrentlyPlayingStation = null
        afHelper.cancel()
        sgRewind.onPlayerStop()
    }

    /**
     * sgRewind gets the first chance; when it reports the seek as handled, the underlying player
     * is not moved.
     */
    @Synchronized
    override fun seekTo(posMs: Long) {
        if (sgRewind.seek(posMs)) {
            return
        }
        playerLocalOrRemote.seekTo(posMs)
    }

    @Synchronized
    override fun seekRelative(deltaMs: Long) {
        if (sgRewind.seekRelative(deltaMs)) {
            return  // seeked
        }
        // position itself asks sgRewind first. Example: a position of 30000 with a delta of -10000
        // calls seekTo(20000), which again offers the seek to sgRewind.
        seekTo(position + deltaMs)
    }

    /**
     * Delegates to the companion helper, so PREPARING also counts as started.
     */
    override fun isStarted(): Boolean {
        return isStarted(playerLocalOrRemote)
    }

    override fun isPlaying(): Boolean {
        return playerLocalOrRemote.isPlaying
    }

    override fun isPaused(): Boolean {
        return isPaused(playerLocalOrRemote)
    }

    override fun getPlaybackState(): SbtPlayer.PlaybackState {
        return playerLocalOrRemote.playbackState
    }

    override fun isPlayWhenReady(): Boolean {
        return playerLocalOrRemote.isPlayWhenReady
    }

    /**
     * sgRewind's value wins whenever it is non-null; the player's value is used only otherwise.
     * getDuration below follows the same rule.
     */
    override fun getPosition(): Long {
        return sgRewind.getPosition() ?: playerLocalOrRemote.position
    }

    override fun getDuration(): Long {
        return sgRewind.duration ?: playerLocalOrRemote.duration
    }

    /**
     * Calling this in on-demand mode throws IllegalStateException. A negative player value is
     * clamped, so -500 is returned as 0.
     */
    override fun getTimeToLive(): Long {
        if (isOnDemandMode) {
            throw IllegalStateException("On Demand doesn't have live edge")
        }
        return Math.max(0, playerLocalOrRemote.timeToLive)
    }

    /**
     * This comes only from sgRewind, with no player fallback, so null means no rewind buffer is
     * known.
     */
    override fun getAvailableSeekDuration(): Long? {
        return sgRewind.bufferDuration
    }

    /**
     * Duplicate registrations are ignored, but ensureWorkingState still runs.
     */
    override fun registerOnTimelineChangeListener(l: Player.OnTimelineChangeListener) {
        val listeners = mTimelineScanner.listeners
        if (!listeners.contains(l)) {
            listeners.add(l)
        }
        mTimelineScanner.ensureWorkingState()
    }

    override fun unregisterOnTimelineChangeListener(l: Player.OnTimelineChangeListener) {
        mTimelineScanner.listeners.remove(l)
        mTimelineScanner.ensureWorkingState()
    }

    override fun addCallback(callback: Player.Callback) {
        mCallbacks.add(callback)
    }

    override fun removeCallback(callback: Player.Callback) {
        mCallbacks.remove(callback)
    }

    override fun getStation(): Station? {
        return mStation
    }

    @Deprecated("Deprecated in Java (Should be removed from this model)")
    override fun getCurrentlyPlayingStation(): Station? {
        return mCurrentlyPlayingStation
    }

    override fun isRemoteSessionEnabled(): Boolean {
        return playerRemoteContext.isConnected
    }

    override fun disconnectRemote() {
        playerRemoteContext.disconnect()
    }

    override fun setVisualOutContainer(root: ViewGroup?) {
        playerLocal.setVisualOutContainer(root)
    }

    override fun getBufferedPercentage(): Int {
        return playerLocalOrRemote.loadingPercentage
    }

    /**
     * Always returns the local player, even while a remote session is active.
     */
    @Deprecated("Deprecated in Java")
    override fun getUnderlyingLocalPlayer(): SbtPlayer? {
        return playerLocal
    }

    override fun skipToNext() {
        playerLocalOrRemote.next()
    }

    override fun skipToPrevious() {
        playerLocalOrRemote.previous()
    }

    override fun setUseController(useController: Boolean) {
        playerLocalOrRemote.setUseController(useController)
    }

    //
    // SG rewind
    //

    override fun getSgRewindSkipStatus(): SgRewind.SkipStatus? {
        // The SG rewind calls below forward to sgRewind and do not touch the player directly.
        return sgRewind.sgRewindSkipStatus
    }

    override fun playSgRewindNext() {
        sgRewind.onPlayerPlaySgRewindNext()
    }

    override fun playSgRewindPrev() {
        sgRewind.onPlayerPlaySgRewindPrev()
    }

    //
    // helpers
    //

    override fun getStream(): Stream? {
        return mStream
    }

    override fun getSegment(): Segment? {
        return mSegment
    }

    /**
     * Returns false for any id not marked through setStationAudioStarted.
     */
    override fun wasStationAudioStarted(stationId: Int): Boolean {
        return alreadyStartedStations[stationId]
    }

    override fun setStationAudioStarted(stationId: Int) {
        alreadyStartedStations.put(stationId, true)
    }

    /**
     * Uses the station that is actually playing, not the selected one, and drops the event when
     * nothing is playing. The underwriting is stored every time, but it is shown only when
     * UnderwritingManager says it needs replaying.
     */
    override fun onAdWizzFound(duration: Int, context: String) {
        val station = mCurrentlyPlayingStation
        if (null == station) {
            Log.w(TAG, "AdsWizz for null station received")
            return
        }
        val deviceUUID = appUidProvider.sessionUid
        val underwriting = UnderwritingManager.createAdWizzUnderwriting(duration, context,
                station, Ctx.res(), deviceUUID)
        underwritingManager.setAdwizzUnderwriting(station, underwriting)
        if (UnderwritingManager.isNeedToReplayUnderwriting(station)) {
            mPreroll.showPreroll(station, underwriting)
        }
    }

    /**
     * Evaluated on every access: the remote player while the context holds one, otherwise the
     * local player.
     */
    private val playerLocalOrRemote: SbtPlayer
        get() = playerRemoteContext.player.orElse(playerLocal)

    /**
     * Called only from playLive after mStation was checked, so checkNotNull is expected to pass; a
     * null station would throw IllegalStateException. If any audio, video or full-visual preroll
     * is present, the preroll UI is shown. Only audio or video ads are returned for the playlist;
     * a full-visual-only ad returns null.
     */
    private fun ensureAdvertisementUseAudio(): Underwriting? {
        val station = checkNotNull(mStation) { "Station can't be null at this moment" }

        val underwriting = UnderwritingManager.getNextPrerollUnderwriting(station)
        if (underwriting != null && UnderwritingManager.isNeedToReplayUnderwriting(station)) {
            val shouldPlayAudioAd = underwriting.hasAudioPreroll()
            val shouldPlayVideoAd = underwriting.hasVideoPreroll()
            val shouldShowFullVisualAd = underwriting.hasFullVisualAd()
            if (shouldPlayAudioAd || shouldShowFullVisualAd || shouldPlayVideoAd) {
                mPreroll.showPreroll(station, underwriting)
            }
            if (shouldPlayAudioAd || shouldPlayVideoAd) {
                return underwriting
            }
        }
        return null
    }

    override fun setOnSegmentChangeListener(listener: OnSegmentChangedListener?) {
        mOnSegmentChangedListener = listener
    }

    /**
     * A null collection leaves mSegments empty and onDemandPlaylist as an empty source. Both are
     * rebuilt together so their indices match.
     */
    override fun setSegments(segments: Collection<Segment>?, parentCollectionArt: String?) {
        mSegments.clear()
        if (null != segments) {
            mSegments.addAll(segments)
        }
        onDemandPlaylist = createPlaylist(mSegments, parentCollectionArt)
    }

    override fun isLiveMode(): Boolean {
        return !mOnDemandMode
    }

    /**
     * sgRewind's buffer duration wins when it is non-null; otherwise the player's buffer duration
     * is used.
     */
    fun getBufferDuration(): Long {
        return sgRewind.bufferDuration ?: playerLocalOrRemote.bufferDuration
    }

    override fun addIcyMetadataListener(listener: IcyReader.OnMetadataListener) {
        icyMetadataListeners.add(listener)
    }

    override fun removeIcyMetadataListener(listener: IcyReader.OnMetadataListener) {
        icyMetadataListeners.remove(listener)
    }

    /**
     * Hands local playback over to the remote player: listeners are attached first, then, unless
     * the local player is IDLE, the remote player gets the local media source, item index and
     * play-when-ready flag. The position is copied only in on-demand mode, because live resumes at
     * the edge, and the local player is stopped afterwards.
     */
    private fun onRemoteConnected(playerRemote: SbtPlayer) {
        playerRemote.addPlayerListener(mCallbacks)
        if (playerLocal.playbackState == SbtPlayer.PlaybackState.IDLE) {
            return  // ok. Nothing to do in this case
        }
        val currentItemIndex = playerLocal.currentItemIndex
        playerRemote.setPlayWhenReady(playerLocal.isPlayWhenReady)
        val mediaSource = playerLocal.mediaSource
        if (mediaSource != null) {
            playerRemote.prepare(mediaSource, currentItemIndex)
            if (isOnDemandMode) {
                playerRemote.seekTo(playerLocal.position)
            }
        }
        playerLocal.stop()
    }

    /**
     * Local playback is left paused rather than restarted. The synthetic ENDED lets listeners
     * treat the disconnect as a stop: in live mode CommonPurposeListener stops the now-playing
     * request, and TritonCallback stops its session. In on-demand mode the local player is moved
     * to the remote position.
     */
    private fun onRemoteDisconnected(playerRemote: SbtPlayer, code: Int) {
        playerRemote.removePlayerListener(mCallbacks)
        playerLocal.setPlayWhenReady(false)
        mCallbacks.onPlayerStateChanged(SbtPlayer.PlaybackState.ENDED, false) // stop/pause outcome
        if (isOnDemandMode) {
            val position = playerRemote.position
            playerLocal.seekTo(position)
            mCallbacks.onSwitchToOnDemand(mSegment)
        } else {
            mCallbacks.onSwitchToLive(mStation)
        }
    }

    /**
     * Starting the foreground service may throw; the failure is reported instead of propagated.
     */
    private fun ensureServiceIsRunningForeground() {
        // The same call is made after every prepare in playOnDemand and playLive.
        try {
            ForegroundService.startForeground(app)
        } catch (error: Exception) {
            GoogleServices.reportCrash(error)
        }
    }

    private fun createLiveMediaSourceItem(
            station: Station,
            stream: Stream
    ): SbtMediaItem {
        // lower-bitrate alternatives of the selected stream
        val regularStreams = station.streams
                .filter { (it.getBitrate() ?: 0) < (stream.getBitrate() ?: 0) }
                .filter { it != stream }
                .sortedBy { it.getBitrate() }
        // Example: with streams at 32, 64, 128 and 256 and 128 selected, the fallbacks are the 32
        // and 64 streams, in that order. A missing bitrate counts as 0, so a selected stream
        // without a bitrate gets no fallbacks.
        val fallbackUris = regularStreams.map(Stream::getUrl)
                .map(Uri::parse)
                .map(::ensureAdswizzListenerId)
        val metadata = SbtMediaInfo(
                title = station.name,
                subtitle = nowPlayingService.programName.value,
                imageUri = Uri.parse(getLogoForChromeCast(station)))
        val uri = ensureAdswizzListenerId(Uri.parse(stream.getUrl()))
        val item: SbtMediaItem
        // An M3U8 URI is prepared as an on-demand item without the triton URL modifier; any other
        // URI becomes a live item whose URI passes through tritonUrlPreparator.
        if (MediaType.inferFrom(uri) == MediaType.M3U8) {
            item = SbtMediaItem(
                uri,
                ContentType.ITEM_ON_DEMAND,
                metadata,
                fallbackUris = fallbackUris
            )
        } else {
            item = SbtMediaItem(
                uri,
                ContentType.ITEM_LIVE,
                metadata,
                fallbackUris = fallbackUris,
                postUriCreationModifier = tritonUrlPreparator::invoke
            )
        }
        return item
    }

    /**
     * Only when enabledAdswizz is set, the session uid is appended as the listenerid query
     * parameter; otherwise the URI is returned as given. The same applies to fallback URIs.
     */
    private fun ensureAdswizzListenerId(uri: Uri): Uri {
        if (enabledAdswizz) {
            return uri
                    .buildUpon()
                    .appendQueryParameter("listenerid", appUidProvider.sessionUid)
                    .build()
        }
        return uri
    }

    /**
     * Audio is preferred when an underwriting has both kinds. The video URL comes from
     * PrerollActivity.selectProperVisual, and both kinds carry the underwriting under
     * METADATA_KEY_UNDERWRITING so the preroll analytic can read it.
     */
    private fun createAdMediaSourceItem(underwriting: Underwriting): SbtMediaItem? {
        val playAudioAd = underwriting.hasAudioPreroll()
        val playVideoAd = underwriting.hasVideoPreroll()

        val item: SbtMediaItem?
        if (playAudioAd) {
            val adUri = Uri.parse(underwriting.prerollUrl)
            item = SbtMediaItem(adUri,
                                ContentType.ITEM_ON_DEMAND,
                                Player.AD_INFO,
                                metadata = mapOf(METADATA_KEY_UNDERWRITING to underwriting))
        } else if (playVideoAd) {
            val videoUrl = PrerollActivity.selectProperVisual(underwriting).visualUrl
            val adUri = Uri.parse(videoUrl)
            item = SbtMediaItem(adUri,
                                ContentType.ITEM_VIDEO,
                                Player.AD_INFO,
                                metadata = mapOf(METADATA_KEY_UNDERWRITING to underwriting))
        } else {
            item = null
        }

        return item
    }

    /**
     * Stores the shift for later reads and forwards it to every callback.
     */
    internal fun onSgRewindShiftChanged(sgRewindShiftSeconds: Int) {
        this.sgRewindShiftSeconds = sgRewindShiftSeconds
        mCallbacks.onSgRewindShiftChanged(sgRewindShiftSeconds)
    }

    /**
     * Registered first in init, so it is always part of mCallbacks and follows playback for both
     * local and remote players.
     */
    inner class CommonPurposeListener : Player.Callback {
        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
            if (isLiveMode) {
                // authorize np service
                if (state === SbtPlayer.PlaybackState.READY) {
                    SgRewind.setSeeking(false)
                    npSrvReqId = npService.checkAndSwitch(station, npSrvReqId)
                } else if (state === SbtPlayer.PlaybackState.ENDED || state === SbtPlayer.PlaybackState.IDLE) {
                    npService.stop(npSrvReqId)
                }
            }
        }

        /**
         * The preroll analytic runs for every item. Ad items are recognized by the identity of
         * Player.AD_INFO and only raise onPrerollStarted; live items are not in onDemandPlaylist
         * and so change nothing.
         */
        override fun onItemTransition(src: SbtMediaSource, item: SbtMediaItem,
                                      index: Int) {
            Dependencies.get().useCaseSendAnalyticOnPrerollUseCase().invoke(item)
            if (item.sbtMediaInfo === Player.AD_INFO) {
                mCallbacks.onPrerollStarted()
                return
            }
            val segmentIndex = SbtMediaSources.getIndexByOriginalUri(onDemandPlaylist, item.originalUri)

            // This works only because mSegments and onDemandPlaylist share indices. The hit
            // becomes the current segment and URL, and then listeners and the notification are
            // updated.
            if (segmentIndex != -1) {
                val segment = mSegments[segmentIndex]
                mSegment = segment
                mMediaUri = segment.onDemandMediaUrl
                mCallbacks.onSwitchToOnDemand(segment)
                if (mOnSegmentChangedListener != null) {
                    mOnSegmentChangedListener!!.onSegmentChanged(segment)
                }
                onStartPlayingSegment(segment, item)
            }
        }

        /**
         * A video that cannot be played in the embedded player shows no toast; every other error
         * is shown to the user.
         */
        override fun onError(error: SbtPlayerException) {
            if (error.details != YtError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) {
                App.toast(Player.getUiErrorMessage(error))
            }
        }
    }

    /**
     * mCallPause records that playback was paused by a call, so the end of a call resumes only
     * what a call paused. In live mode only the local player is toggled, so a remote player is not
     * paused by calls.
     */
    inner class CallStateListener : PhoneStateListener() {
        private var mCallPause = false

        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    if (mCallPause) {
                        mCallPause = false
                        if (isOnDemandMode) {
                            resume()
                        } else {
                            playerLocal.setPlayWhenReady(true)
                        }
                    }
                }
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> {
                    if (isPlaying) {
                        if (isOnDemandMode) {
                            pause()
                        } else {
                            playerLocal.setPlayWhenReady(false)
                        }
                        mCallPause = true
                    }
                }
                else -> Log.i(TAG, "Unexpected call state:$state")
            }
        }
    }

    /**
     * The all-null update asks the helper to redraw the notification with its current content when
     * a Bluetooth device connects during playback.
     */
    inner class BluetoothConnReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isPlaying) {
                // refresh the playback notification
                notificationHelper.update(null, null, null, null)
            }
        }
    }

    /**
     * Stops playback first, then ends any remote session. A ClassCastException from either step is
     * logged and ignored.
     */
    inner class CloseApplicationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                stop()
                disconnectRemote()
            } catch (e: ClassCastException) {
                Log.w(TAG, "Ignored exception during app close", e)
            }
        }
    }

    /**
     * Reads the metadata of the local player's current item. Campaign and creative names join the
     * show and asset values, for example "Show" and "Ep" give "PBS: Show Ep"; a missing value is
     * formatted by MessageFormat as "null".
     */
    private inner class PbsAdsCallback : Player.Callback {
        override fun onAdEvent(adEvent: SbtPlayer.AdEvent) {
            if (adEvent.eventType == SbtPlayer.AdEvent.EventType.START) {
                Util.recordAdsStart()
            }
            val mediaSource = playerLocal.mediaSource
            val mediaItem = mediaSource?.let {
                val index = playerLocal.currentItemIndex
                if (index >= 0 && index < it.size) it.getItem(index) else null
            }
            val metadata = mediaItem!!.metadata
            val station = station
            val pbsShowTitle = metadata["METADATA_KEY_PBS_SHOW_TITLE"] as String?
            val pbsShowSlug = metadata["METADATA_KEY_PBS_SHOW_SLUG"] as String?
            val pbsAssetTitle = metadata["METADATA_KEY_PBS_ASSET_TITLE"] as String?
            val pbsAssetSlug = metadata["METADATA_KEY_PBS_ASSET_SLUG"] as String?
            val campaignName = MessageFormat.format("PBS: {0} {1}", pbsShowTitle, pbsAssetTitle)
            val creativeName = MessageFormat.format("PBS: {0} {1}", pbsShowSlug, pbsAssetSlug)
            val stationName = if (station == null) null else station.name
            val stationId = if (station == null) null else station.id.toString()

            val adType: String
            // PRE and MID map to their own labels; any other ad type falls through to
            // "Video_Post".
            if (adEvent.adType === SbtPlayer.AdEvent.AdType.PRE) {
                adType = "Video_Pre"
            } else if (adEvent.adType === SbtPlayer.AdEvent.AdType.MID) {
                adType = "Video_Mid"
            } else {
                adType = "Video_Post"
            }
            val adLayout = metadata["METADATA_KEY_AD_LAYOUT"] as String?
            val adIndex = metadata["METADATA_KEY_AD_INDEX"] as String?
            val params = UnderwritingOpParams(
                    stationId = stationId,
                    stationName = stationName,
                    creativeName = creativeName,
                    campaignName = campaignName,
                    adType = adType,
                    adSize = "400x300",
                    playType = "On_Demand",
                    adLayout = adLayout,
                    adIndex = adIndex
            )
            // Only START, SKIP and CLICK produce an analytics call; other event types are ignored
            // after the parameters are built.
            when (adEvent.eventType) {
                SbtPlayer.AdEvent.EventType.START -> metricsModel.analytics().underwritingImpression(params)
                SbtPlayer.AdEvent.EventType.SKIP -> metricsModel.analytics().underwritingSkip(params)
                SbtPlayer.AdEvent.EventType.CLICK -> metricsModel.analytics().underwritingClick(params)
                else -> {}
            }
        }
    }

    /**
     * The session starts only when READY comes with playWhenReady true, so a prepared but paused
     * stream starts nothing; only ENDED stops it.
     */
    private class TritonCallback(private val sessionManager: SessionManager) : Player.Callback {
        override fun onPlayerStateChanged(state: SbtPlayer.PlaybackState, playWhenReady: Boolean) {
            if (state == SbtPlayer.PlaybackState.READY && playWhenReady) {
                sessionManager.startSession()
            } else if (state == SbtPlayer.PlaybackState.ENDED) {
                sessionManager.stopSession()
            }
        }
    }

    companion object {
        private const val TAG = "PlayerImpl"

        // UTILS >>>
        internal fun getLogoForChromeCast(station: Station): String {
            // Tries the station's own URL, then the primary station's URL, then the primary
            // station's large logo, and returns the first one that is neither null nor empty, else
            // an empty string. The app context and a primary station must both be present, or !!
            // throws.
            val app = App.ctx()!!
            val primaryStation = app.model().primaryStation!!

            return listOf(
                    station.logoChromecastUrl,
                    primaryStation.logoChromecastUrl,
                    primaryStation.fullLargeLogoUrl).firstOrNull { url -> url.isNeitherNullNorEmpty() }
                    ?: ""
        }

        /**
         * PREPARING counts as started, so a stream that is still buffering is not prepared again
         * by playOnDemand.
         */
        fun isStarted(player: SbtPlayer): Boolean {
            val state = player.playbackState
            return state === SbtPlayer.PlaybackState.READY || state === SbtPlayer.PlaybackState.PREPARING
        }

        /**
         * Paused means READY with play-when-ready off; PREPARING or IDLE are neither paused nor
         * playing.
         */
        fun isPaused(player: SbtPlayer): Boolean {
            return player.playbackState === SbtPlayer.PlaybackState.READY && !player.isPlayWhenReady
        }

        fun isPlaying(player: SbtPlayer): Boolean {
            return player.playbackState === SbtPlayer.PlaybackState.READY && player.isPlayWhenReady
        }
        // UTILS <<<

        internal fun createPlaylist(segments: Iterable<Segment>,
                                    parentCollectionArt: String?): SbtMediaSource {
            // Each segment maps to one item in the same order, which keeps the index alignment
            // that onItemTransition depends on.
            val mediaSourceItems = segments
                    .map { segment -> createOnDemandMediaSourceItem(segment, parentCollectionArt) }
            return SbtMediaSources.of(mediaSourceItems)
        }

        /**
         * The segment's own image wins; the collection art is used only when the segment image is
         * null or empty.
         */
        private fun getImageUrl(segment: Segment, parentCollectionArt: String?): String? {
            return when {
                segment.imageUrl.isNeitherNullNorEmpty() -> segment.imageUrl
                else -> parentCollectionArt
            }
        }

        /**
         * A segment that already carries an SbtMediaItem (see playVideo) is reused as is;
         * otherwise a new item is built.
         */
        private fun createOnDemandMediaSourceItem(segment: Segment,
                                                  parentCollectionArt: String?): SbtMediaItem {
            return segment.sbtMediaItem ?: createSbtMediaItem(segment, parentCollectionArt)
        }

        /**
         * The URI comes from onDemandMediaUrl, so a segment with a video URL becomes a video item
         * and one with only audio becomes an on-demand audio item.
         */
        private fun createSbtMediaItem(segment: Segment,
                                       parentCollectionArt: String?): SbtMediaItem {
            val uri = Uri.parse(segment.onDemandMediaUrl)
            val type = if (isVideo(segment)) {
                ContentType.ITEM_VIDEO
            } else {
                ContentType.ITEM_ON_DEMAND
            }
            val imageUrl = getImageUrl(segment, parentCollectionArt)
            return SbtMediaItem(uri, type, SbtMediaInfo(
                    title = segment.title,
                    subtitle = mediaMetadataSubtitle(segment),
                    imageUri = imageUrl?.let(Uri::parse)))
        }

        /**
         * Two null sources, or one null source, compare as not equal. Otherwise the item URI
         * arrays must match element by element, so the same items in a different order are not
         * equal.
         */
        internal fun equalsByOriginalUris(mediaSource1: SbtMediaSource?,
                                          mediaSource2: SbtMediaSource?): Boolean {
            var equality = mediaSource1 != null && mediaSource2 != null
            if (equality) {
                val uris1 = getUris(mediaSource1!!)
                val uris2 = getUris(mediaSource2!!)
                equality = Arrays.equals(uris1, uris2)
            }
            return equality
        }

        private fun getUris(source: SbtMediaSource): Array<Uri> {
            return source.items.map(SbtMediaItem::originalUri).toTypedArray()
        }

        private fun isVideo(segment: Segment): Boolean {
            return segment.videoUrl.isNeitherNullNorEmpty()
        }

        private fun isAudio(segment: Segment): Boolean {
            return segment.audioUrl.isNeitherNullNorEmpty()
        }

        /**
         * A video URL wins over an audio URL; a segment with neither yields null, which
         * playOnDemand treats as nothing to play.
         */
        internal val Segment.onDemandMediaUrl: String?
            get() = when {
                isVideo(this) -> this.videoUrl

                isAudio(this) -> this.audioUrl

                else -> null
            }

        /**
         * Returns the formatted authors when non-empty, else the program title when non-empty,
         * else an empty string, so callers never get null.
         */
        internal fun mediaMetadataSubtitle(segment: Segment): String {
            return Optional.ofNullable(segment.formatAuthors())
                    .filterNot { authors -> authors.isNullOrEmpty() }
                    .or {
                        Optional.ofNullable(segment.program)
                                .map { program -> program.title }
                                .filterNot { title -> title.isNullOrEmpty() }
                    }
                    .orElse("")
        }
    }
}
