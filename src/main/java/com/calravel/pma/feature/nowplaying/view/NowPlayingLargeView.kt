/*
 * Switches an expanded player panel between three layouts: a live program pane, a live schedule
 * ruler, or an on-demand title line. While its window is visible, it registers a player callback
 * and two forever-observers on the now playing service, and it removes them when the window is
 * hidden. Player callbacks lead to onLive or onOnDemand, which both go through updateVisibility to
 * choose the layout. The schedule ruler gets its colors and adapter only when the live station
 * differs from the last one set up.
 */
package com.calravel.pma.feature.nowplaying.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import com.annimon.stream.Objects
import com.calravel.App
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.databinding.PlayerNowPlayingExpandedBinding
import com.calravel.messaging.GoogleServices
import com.calravel.pma.feature.main.interactor.ConfigurationRepo
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.pma.feature.nowplaying.view.schedule.TableAdapter
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.data.PlayerImpl
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import com.calravel.service.ProgramDataProvider
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Expanded now playing view showing the live program pane or schedule,
 * or the on-demand title.
 */
class NowPlayingLargeView : FrameLayout {
    /**
     * Layout binding inflated straight into this FrameLayout, so its views are this view's
     * children.
     */
    private val vb: PlayerNowPlayingExpandedBinding
    private val player: Player
    private val cfgRepo: ConfigurationRepo
    private val nowPlaying: NowPlayingService
    /**
     * Station whose schedule adapter was last installed; null until the schedule is first shown,
     * and used by setupSchedule to skip repeat setups.
     */
    private var station: Station? = null
    private val audioServiceCallback: Player.Callback
    private val onProgramNameChangedListener: Observer<String?>
    private val onCurrentSongChangedListener: Observer<SongInfo?>

    /**
     * Hilt entry point read through EntryPointAccessors, because this custom view gets its
     * ConfigurationRepo from the singleton component rather than by constructor injection.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Injection {
        val configurationRepo: ConfigurationRepo
    }

    /**
     * All three constructors run the same initialisation, since every val field must be assigned
     * in each; App.ctx()!! throws if the application context is not available.
     */
    constructor(context: Context) : super(context) {
        cfgRepo =
            EntryPointAccessors.fromApplication(this.context, Injection::class.java)
                .configurationRepo
        player = App.ctx()!!.player()
        audioServiceCallback = AudioServiceCallback()
        nowPlaying = App.ctx()!!.nowPlaying()
        onProgramNameChangedListener = OnProgramNameChangeListener()
        onCurrentSongChangedListener = OnCurrentSongChangeListener()
        vb = PlayerNowPlayingExpandedBinding.inflate(LayoutInflater.from(this.context), this)
        vb.programName.isSelected = true //force marquee
        vb.programPeriod.isSelected = true //force marquee
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        cfgRepo =
            EntryPointAccessors.fromApplication(this.context, Injection::class.java)
                .configurationRepo
        player = App.ctx()!!.player()
        audioServiceCallback = AudioServiceCallback()
        nowPlaying = App.ctx()!!.nowPlaying()
        onProgramNameChangedListener = OnProgramNameChangeListener()
        onCurrentSongChangedListener = OnCurrentSongChangeListener()
        vb = PlayerNowPlayingExpandedBinding.inflate(LayoutInflater.from(this.context), this)
        vb.programName.isSelected = true //force marquee
        vb.programPeriod.isSelected = true //force marquee
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        cfgRepo =
            EntryPointAccessors.fromApplication(this.context, Injection::class.java)
                .configurationRepo
        player = App.ctx()!!.player()
        audioServiceCallback = AudioServiceCallback()
        nowPlaying = App.ctx()!!.nowPlaying()
        onProgramNameChangedListener = OnProgramNameChangeListener()
        onCurrentSongChangedListener = OnCurrentSongChangeListener()
        vb = PlayerNowPlayingExpandedBinding.inflate(LayoutInflater.from(this.context), this)
        vb.programName.isSelected = true //force marquee
        vb.programPeriod.isSelected = true //force marquee
    }

    /**
     * observeForever is not bound to a lifecycle, so removing the callback and observers on
     * INVISIBLE or GONE is the only thing that stops updates reaching a hidden window.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        when (visibility) {
            View.VISIBLE -> {
                player.addCallback(audioServiceCallback)
                // Reads the current rewind shift on showing, because shift changes arrive through
                // the callback only while it is registered.
                vb.scheduleView.setShiftCurrentTimeSeconds((player as PlayerImpl).sgRewindShiftSeconds)
                nowPlaying.programName.observeForever(onProgramNameChangedListener)
                nowPlaying.currentSong.observeForever(onCurrentSongChangedListener)
            }

            View.INVISIBLE, View.GONE -> {
                player.removeCallback(audioServiceCallback)
                nowPlaying.programName.removeObserver(onProgramNameChangedListener)
                nowPlaying.currentSong.removeObserver(onCurrentSongChangedListener)
            }
        }
    }

    /**
     * Re-applies the layout from the audio service's live flag whenever the view itself becomes
     * visible; any other visibility value is logged through Log.wtf.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        when(visibility) {
            View.VISIBLE -> updateVisibility(App.getAudioService().isLiveMode)
            View.INVISIBLE, View.GONE -> {}
            else -> Log.wtf(TAG, "onVisibilityChanged: $visibility")

        }
    }

    private fun setupSchedule(station: Station) {
        // Null-safe comparison: the same station returns early, so the ruler keeps its adapter and
        // colors.
        if (Objects.equals(station, this.station))
            return
        this.station = station

        // Header colors come from the per-station configuration.
        val cfg = cfgRepo.getConfigurationForStation(station.id)
        vb.scheduleView.setHeaderBackgroundColor(cfg.nowPlayingScheduleTimelineBgColor)
        vb.scheduleView.setHeaderScaleColor(cfg.nowPlayingScheduleTimelineScaleColor)
        vb.scheduleView.setHeaderTextColor(cfg.nowPlayingScheduleTimelineTextColor)
        vb.scheduleView.setHeaderPointerColor(cfg.nowPlayingScheduleTimelineCurrTimeMarkerColor)

        vb.scheduleView.setAdapter(TableAdapter(vb.scheduleView, station, ProgramDataProvider))
    }

    /**
     * The first call may show the schedule; the later setDisplaying hides it again unless the
     * schedule view is toggled on and the station has a live source. For example, a source of
     * "NONE" hides it. checkNotNull throws IllegalStateException when no live station is
     * identified.
     */
    fun onLive() {
        updateVisibility(true)

        val station = checkNotNull(NowPlayingService.identifyLiveStation())
        val scheduleLiveSource = station.scheduleLiveSource
        val hasSchedule = scheduleLiveSource != null && !scheduleLiveSource.equals("None", ignoreCase = true)
        val isScheduleVisible = NowPlayingService.isScheduleViewShowing() && hasSchedule
        vb.scheduleView.setDisplaying(isScheduleVisible)
    }

    fun onOnDemand(segment: Segment?) {
        // A null segment keeps the previous on-demand text but still switches to the on-demand
        // layout.
        if (segment != null) {
            setNowPlayingText(segment.title)
        }
        updateVisibility(false)
    }

    /**
     * Updates schedule, program pane and on-demand text visibility depending on the playback mode.
     * @param isLive TRUE for live playback
     */
    private fun updateVisibility(isLive: Boolean) {
        // Cases: live with the pane enabled shows only the pane; live with the pane disabled shows
        // only the schedule; not live shows only the on-demand text.
        val isProgramPaneVisible = NowPlayingService.isProgramPanelEnabled(context)
        val isScheduleShowing =
            isLive && !isProgramPaneVisible
        val isProgramShowing = isLive && isProgramPaneVisible

        vb.scheduleView.setDisplaying(isScheduleShowing)
        vb.nowPlayingProgramPane.setDisplaying(isProgramShowing)
        vb.onDemandPlayingTextView.setDisplaying(!isLive)
        if (isScheduleShowing) {
            val liveStation = NowPlayingService.identifyLiveStation()
            if (liveStation != null) {
                setupSchedule(liveStation)
            }
            else {
                // Reports the missing station instead of throwing; the schedule stays displayed
                // with any adapter it had before.
                GoogleServices.reportCrash(IllegalStateException("Try to setup schedule ruler view with no live station set"))
            }
        }
    }

    fun setNowPlayingText(text: CharSequence?) {
        vb.onDemandPlayingTextView.text = text
    }

    fun setNowPlayingTextLive(text: CharSequence?) {
        vb.programName.text = text
    }

    /**
     * Sends each program name to the live marquee or to the on-demand line, based on the mode at
     * the moment of the change.
     */
    private inner class OnProgramNameChangeListener : Observer<String?> {
        override fun onChanged(programName: String?) {
            if (App.getAudioService().isLiveMode) {
                setNowPlayingTextLive(programName)
            } else {
                setNowPlayingText(programName)
            }
        }

    }

    /**
     * A null SongInfo or null fields clear both lines; this also writes programName, so whichever
     * listener fires last sets that text.
     */
    private inner class OnCurrentSongChangeListener : Observer<SongInfo?> {
        override fun onChanged(songInfo: SongInfo?) {
            vb.programName.text = songInfo?.programName ?: ""
            vb.programPeriod.text = songInfo?.programPeriod ?: ""
        }

    }

    /**
     * Forwards player events to this view; it receives them only while the window is visible.
     */
    private inner class AudioServiceCallback : Player.Callback {
        override fun onSwitchToLive(station: Station) {
            this@NowPlayingLargeView.onLive()
        }

        override fun onSwitchToOnDemand(segment: Segment) {
            this@NowPlayingLargeView.onOnDemand(segment)
        }

        override fun onSgRewindShiftChanged(shiftSeconds: Int) {
            vb.scheduleView.setShiftCurrentTimeSeconds(shiftSeconds)
        }

    }

    private companion object {
        @Deprecated("")
        const val TAG = "NowPlayingLargeView"
        @Deprecated("")
        const val SECONDS_IN_MINUTE = 60
    }
}
