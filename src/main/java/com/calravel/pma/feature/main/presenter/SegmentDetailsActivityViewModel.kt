/*
 * Loads the segment for the details screen off the main thread, then publishes which page to show,
 * an optional banner ad and audio handling through LiveData that the activity observes. load takes
 * the segment from the arguments or looks one up for a program id, and initView then runs
 * initPage, initAd and initAudio in turn. The player's segment-change listener, set in init and
 * cleared in onCleared, replaces the held segment unless that segment is a news-river link. As a
 * lifecycle observer, the class reruns initView on each onStart and clears the enqueued segment on
 * onPause.
 */
package com.calravel.pma.feature.main.presenter

import android.os.Handler
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calravel.App
import com.calravel.R
import com.calravel.commons.extension.android.content.res.Res
import com.calravel.commons.func.Consumer
import com.calravel.commons.lang.LangUtils
import com.calravel.component.OnSegmentChangedListener
import com.calravel.pma.feature.main.view.MenuFragment
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.pma.feature.player.Player
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.rbm.data.DisplayMethod
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Underwriting
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Callable
import javax.inject.Inject
import org.joda.time.DateTime

@HiltViewModel
class SegmentDetailsActivityViewModel @Inject constructor(private val player: Player) : ViewModel(), DefaultLifecycleObserver {

    /**
     * Starts as true so the loading state shows until initPage sets it to false.
     */
    val loadingIndicator = MutableLiveData<Boolean>(true)
    val showPage = MutableLiveData<Page>()
    val segmentChanged = MutableLiveData<Segment>()
    val ad = MutableLiveData<Underwriting>()
    val error = MutableLiveData<Throwable>()

    /**
     * Shared by the load result, the player listener, onStart and the check in Hacks. It stays
     * null until load finishes.
     */
    private var segment: Segment? = null
    private var loading: Disposable? = null

    private val hacks: Hacks = Hacks()

    /**
     * Ignored while the held segment is a news-river link. Otherwise the new segment replaces the
     * held one, and the change is recorded in doNotAutoplayEndedPlaylistOnReenterScreen, which
     * playSegment checks before it plays.
     */
    private val onSegmentChangedListener = OnSegmentChangedListener { segment ->
        if (hacks.shouldWeSkipSegmentUpdatingFromPlayer()) return@OnSegmentChangedListener
        this.segment = segment
        this.segmentChanged.value = segment
        hacks.doNotAutoplayEndedPlaylistOnReenterScreen.setSegmentWasChanged(true)
    }

    init {
        player.setOnSegmentChangeListener(onSegmentChangedListener)
    }

    override fun onCleared() {
        // TODO Do we need to do it?
        player.setOnSegmentChangeListener(null)
        loading?.dispose()
    }

    fun load(arguments: SegmentDetailsActivity.Arguments) {
        // Queries the station cache for the program's on-demand segments from one month ago to now
        // and returns the first one. Returns null when the result or its list is null or empty.
        fun requestLastSegmentForProgram(programId: Int): Segment? {
            val ctx = App.ctx()!!
            val segments = ctx
                .stationCacheService()
                .getOnDemandProgramSegments(programId, DateTime.now().minusMonths(1).toDate(), DateTime.now().toDate())

            return if (segments != null && LangUtils.isNotEmpty(segments.segments)) segments.segments[0]
            else null
        }

        fun extractSegmentFromArguments(): Segment? {
            val segment = arguments.segment
            if (segment != null) return segment

            val id = arguments.programId
            // A null lookup result throws here, so the Single fails and the failure is posted to
            // error.
            if (id != 0) return requestLastSegmentForProgram(id)!!

            // Reached when the arguments hold no segment and a program id of 0, so the load fails.
            error("Can't find segment")
        }

        val loadSegment = Callable<Segment?> { extractSegmentFromArguments() }
        val initWithSegment = Consumer<Segment?> { segment ->
            this.segment = segment
            if (segment == null) {
                Log.w(SegmentDetailsActivity.TAG, "Segment is null - skip initialization")
                return@Consumer
            }
            initView(segment)

            // Metrics are recorded only for a non-null segment, after the view is set up.
            val ctx = App.ctx()!!
            ctx.metrics().openSegment(segment, arguments.parentName)
        }

        // Loading runs on the io scheduler; results are applied on the main thread because
        // LiveData.value may only be set there. onCleared drops a lookup still running.
        loading = Single
            .fromCallable(loadSegment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(initWithSegment, io.reactivex.rxjava3.functions.Consumer { given -> error.value = given })
    }

    /**
     * Reapplies page, ad and audio each time the screen starts again. Does nothing before load has
     * stored a segment.
     */
    override fun onStart(owner: LifecycleOwner) {
        segment?.let { given -> initView(given) }
    }

    /**
     * Clears the enqueue when leaving. If autoplay is off, initAudio enqueues the segment again on
     * the next onStart.
     */
    override fun onPause(owner: LifecycleOwner) {
        PlayerControlHelper.Enqueuer.setEnqueuedSegment(null)
    }

    private fun initView(segment: Segment) {
        initPage(segment)
        initAd(segment)
        initAudio(segment)
    }

    private fun initPage(segment: Segment) {
        loadingIndicator.value = false

        // IN_NEWS_RIVER_LINK segments show as RssFeed, and every other display method shows as
        // WebView.
        if (segment.displayMethod === DisplayMethod.IN_NEWS_RIVER_LINK) {
            showPage.value = Page.RssFeed(segment)
        } else {
            showPage.value = Page.WebView(segment)
        }
    }

    private fun initAd(segment: Segment) {
        val showNewsUnderwritingAd = Res.bool(R.bool.showNewsUnderwritingAd)
        val segmentUnderwriting = App.ctx()!!.underwritingManager.segmentBannerUnderwriting
        // The ad is posted only when all three hold: the segment is a news feed, the resource flag
        // is true, and a banner underwriting exists.
        if (!segment.isNewsFeed || (!showNewsUnderwritingAd || segmentUnderwriting == null)) {
            return
        }

        ad.value = segmentUnderwriting
    }

    private fun initAudio(segment: Segment) {
        // After playback starts, the menu's now-playing entry is updated 1000 ms later through a
        // posted callback.
        fun playSegment(segment: Segment) {
            if (hacks.doNotAutoplayEndedPlaylistOnReenterScreen.shouldNotPlaySegment()) return
            player.playOnDemand(segment, null, true)
            Handler().postDelayed({ MenuFragment.updateNowPlayingOnDemand(segment) }, 1000)
        }

        val hasAudio = segment.hasAudio()
        PlayerControlHelper.forceOnDemandVisibility(hasAudio)
        // News-feed segments use the news autoplay flag, and all other segments use the on-demand
        // flag.
        val playAutomatically = if (segment.isNewsFeed)
            Res.bool(R.bool.startNewsAudioAutomatically)
        else
            Res.bool(R.bool.startOnDemandAudioAutomatically)

        // A segment with audio either plays at once or is left enqueued. A segment without audio
        // only makes forceOnDemandVisibility receive false.
        if (hasAudio) {
            if (playAutomatically) {
                playSegment(segment)
            } else {
                PlayerControlHelper.Enqueuer.setEnqueuedSegment(segment)
            }
        }
    }

    sealed class Page {
        class RssFeed(val segment: Segment) : Page()
        class WebView(val segment: Segment) : Page()
    }

    private inner class Hacks {
        val doNotAutoplayEndedPlaylistOnReenterScreen =
            DoNotAutoplayEndedPlaylistOnReenterScreen(this@SegmentDetailsActivityViewModel)

        /**
         * True while a news-river link is displayed, so player segment changes do not replace it.
         */
        fun shouldWeSkipSegmentUpdatingFromPlayer(): Boolean {
            return segment?.displayMethod === DisplayMethod.IN_NEWS_RIVER_LINK
        }
    }
}
