/*
 * A vertical layout that acts as its own lifecycle owner and shows a filterable list of news
 * segments, with station layout views placed above the list. The constructor takes a view model
 * shared through the hosting activity and observes its segments, scroll position, layouts and
 * filter; updateWith starts a load. The lifecycle is started at construction. Once station layouts
 * exist, it is resumed and paused with window visibility, and it is destroyed on detach, which
 * ends every observer. Each new set of layouts pauses the lifecycle, swaps the station layout
 * adapter and resumes.
 */
package com.calravel.pma.feature.main.view

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Filterable
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.calravel.App
import com.calravel.R
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.commons.android.app.Ctx
import com.calravel.databinding.ViewNewsRiverBinding
import com.calravel.pma.core.navigation.handleSegmentClick
import com.calravel.pma.feature.main.interactor.AiringState
import com.calravel.pma.feature.main.presenter.NewsRiverPageViewModel
import com.calravel.pma.feature.main.view.live.StationLayoutAdapter
import com.calravel.rbm.data.SegmentShortInfo
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout

class NewsRiverPageView : LinearLayout, LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val binding = ViewNewsRiverBinding.inflate(LayoutInflater.from(context), this)
    private val viewModel: NewsRiverPageViewModel
    /**
     * Stays null until the first layouts arrive; until then, visibility changes leave the
     * lifecycle at STARTED.
     */
    private var mStationLayoutAdapter: StationLayoutAdapter? = null

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL

        val decoration = DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL).apply {
            // The double-bang throws if the theme supplies no divider drawable; SRC mode replaces
            // the drawable's pixels with the divider colour.
            drawable!!.setColorFilter(context.resources.getColor(R.color.river_card_divider), PorterDuff.Mode.SRC)
        }
        binding.content.addItemDecoration(decoration)
        binding.content.layoutManager = LinearLayoutManager(context)

        setBackgroundColor(resources.getColor(R.color.river_view_background))
        // View models are scoped to the hosting fragment activity, so they are shared with and
        // outlive this view; a non-activity context throws here. Observers are bound to this
        // view's lifecycle, which ends when it leaves its window.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val owner = Ctx.fragmentActivity(context)!!
        val provider = ViewModelProvider(owner)
        viewModel = provider.get(NewsRiverPageViewModel::class.java)
        // Each emitted result goes through the running, failure and success handlers in turn, so
        // the progress bar, error text and list follow one state object.
        viewModel.segments.observe(this) {
            it
                .doForRunning(::showProgress)
                .doIfFailure(::showError)
                .doIfSuccess(::setNewsRiverItems)
        }
        viewModel.scrollPos.observe(this) { binding.content.scrollToPosition(it) }

        // Handle layouts
        viewModel.layouts.observe(this) { (station, layouts) ->
            showStaticStationLayouts(station, layouts)
        }

        // The handler is bound to the filter view, so filter state from the view model is applied
        // there.
        viewModel.filter.observe(this, NewsRiverPageViewFilterHandler(binding.filter))
    }

    fun updateWith(station: Station?) {
        // A null station throws here before the view model is reached.
        viewModel.loadScreen(station!!)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        when (visibility) {
            VISIBLE -> if (mStationLayoutAdapter != null) lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            GONE -> if (mStationLayoutAdapter != null) lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            else -> Unit
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Observers are registered only in the constructor, so after this destroy event,
        // reattaching the view does not bring updates back.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    private fun showProgress(value: Boolean) {
        binding.progressBar.setDisplaying(value)
    }

    internal fun setNewsRiverItems(riverItems: NewsRiverPageViewModel.Segments) {
        // Clears any error text left by showError.
        binding.empty.visibility = GONE
        binding.content.visibility = VISIBLE
        val adapter = getArticleAdapter(context, riverItems.stationLayout, riverItems.shortInfos, false)
        binding.content.adapter = adapter
        // The cast fails unless the adapter implements Filterable; each emission builds a new
        // adapter, so the filter listeners are rebound to it.
        binding.filter.setupListenersForFilterable(adapter as Filterable)
    }

    internal fun showError(errorMsg: String) {
        binding.empty.visibility = VISIBLE
        binding.empty.text = errorMsg
    }

    private fun showStaticStationLayouts(station: Station, layouts: List<StationLayout>) {
        // The old adapter receives a pause before it is cleared and unregistered.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        mStationLayoutAdapter?.clearListOfAttachedHolders()
        mStationLayoutAdapter?.let { lifecycleRegistry.removeObserver(it) }
        // Keeps only the last two children; for example, with 5 children the views at indices 0 to
        // 2, from the previous layouts, are removed.
        removeViews(0, childCount - 2)
        mStationLayoutAdapter = StationLayoutAdapter(context, station, layouts).also {
            // Registering while STARTED brings the adapter up to STARTED; the resume on the line
            // after populating moves it to RESUMED.
            lifecycleRegistry.addObserver(it)
            it.populateAtopOf(this, MARKER_STATIC_STATION_LAYOUT)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    companion object {
        /**
         * Compared by identity only, marking where populateAtopOf places its views.
         */
        private val MARKER_STATIC_STATION_LAYOUT = Any()

        @JvmStatic
        internal fun getArticleAdapter(context: Context, stationLayout: StationLayout, segments: List<SegmentShortInfo>, hideDescription: Boolean): NewsRiverItemAdapter {
            // Navigation happens only for segments whose airing state is ENABLED; any other state
            // shows a toast.
            val listener = NewsRiverItemAdapter.OnItemClickListener { segmentShortInfo: SegmentShortInfo ->
                when (AiringState.airingState(segmentShortInfo)) {
                    AiringState.ENABLED -> handleSegmentClick(context, stationLayout, segmentShortInfo)
                    else -> App.toast(R.string.river_card_not_enabled_message)
                }
            }
            // The description is hidden if the caller asks for it or if any overlay has the value
            // HideNewsRiverDescription.
            return NewsRiverItemAdapter(
                segments,
                stationLayout.displayStyle.displayStyle,
                listener,
                hideDescription || stationLayout.elementOverlays.any { it.value == "HideNewsRiverDescription" }
            )
        }
    }
}
