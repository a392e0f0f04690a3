/*
 * Shows one segment, either as a web page or as a list of feed articles, driven by the view
 * model's LiveData. onCreate connects each LiveData to a private renderer. It asks the view model
 * to load the Arguments from the launching Intent only when no page has been published yet.
 * showPage swaps the single page view in the content frame, building it with webPage or feedPage.
 * feedPage fetches the feed on an IO thread and fills its list on the main thread. Failures from
 * the view model or the fetch end in showError, which hides the progress bar and shows the
 * message.
 */
package com.calravel.pma.feature.main.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.common.ktx.android.setDisplaying
import com.calravel.pma.feature.main.data.LiveFeeds
import com.calravel.pma.feature.main.presenter.SegmentDetailsActivityViewModel
import com.calravel.pma.feature.main.presenter.SegmentDetailsActivityViewModel.Page
import com.calravel.pma.feature.player.view.PlayerControlHelper
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.Underwriting
import com.calravel.rbm.data.VisualAd
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable
import java.net.URL

/** Shows one segment: its web page, or for news-river links the feed it points to. */
@AndroidEntryPoint(AppCompatActivity::class)
class SegmentDetailsActivity : Hilt_SegmentDetailsActivity() {
    private val viewModel: SegmentDetailsActivityViewModel by viewModels()
    /**
     * Holds the feed fetches started by feedPage; disposing it in onDestroy stops their callbacks
     * from touching views of a destroyed activity.
     */
    private val requests = CompositeDisposable()
    private lateinit var content: FrameLayout
    private lateinit var progress: View
    /**
     * The page view now in content, removed before the next one is added so only one page is ever
     * shown.
     */
    private var pageView: View? = null
    /**
     * Compared by identity in showPage, so an equal but distinct Segment object still rebuilds the
     * page.
     */
    private var shownSegment: Segment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_segment_details)
        content = findViewById<FrameLayout>(R.id.content)!!
        progress = findViewById<View>(R.id.progress_bar)!!
        PlayerControlHelper.bind(this, findViewById(R.id.player_bar))
        // Registered so the view model receives this activity's lifecycle events.
        lifecycle.addObserver(viewModel)
        viewModel.loadingIndicator.observe(this) { progress.setDisplaying(it) }
        viewModel.showPage.observe(this, ::showPage)
        // A changed segment is always rendered as a web page, even when it links to a feed.
        viewModel.segmentChanged.observe(this) { showPage(Page.WebView(it)) }
        viewModel.ad.observe(this, ::showAd)
        // Falls back to toString when the throwable carries no message.
        viewModel.error.observe(this) { showError(it.message ?: it.toString()) }
        // The view model outlives a re-created activity; load only what it has not shown yet.
        if (viewModel.showPage.value == null) {
            // The intent must carry Arguments under EXTRA_ARGUMENTS, as Arguments.toIntent puts
            // them; the cast throws when the extra is missing.
            viewModel.load(intent.getSerializableExtra(EXTRA_ARGUMENTS) as Arguments)
        }
    }

    override fun onDestroy() {
        requests.dispose()
        super.onDestroy()
    }

    private fun showPage(page: Page) {
        val segment = when (page) {
            is Page.RssFeed -> page.segment
            is Page.WebView -> page.segment
        }
        // The view model republishes the page on every start; keep what is already shown.
        if (segment === shownSegment) return
        shownSegment = segment
        title = segment.title
        // Drops the previous page first, so repeated pages do not stack in the frame.
        pageView?.let { content.removeView(it) }
        val view = if (page is Page.RssFeed) feedPage(segment) else webPage(segment)
        // Index 0 puts the page beneath the other children already in content, so views declared
        // there stay drawn on top.
        content.addView(view, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        pageView = view
    }

    private fun webPage(segment: Segment): View = WebView(this).apply {
        webViewClient = WebViewClient()
        settings.javaScriptEnabled = true
        val url = segment.url
        // Without a URL the description is rendered as HTML instead; a null description gives an
        // empty page.
        if (url.isNullOrEmpty()) loadDataWithBaseURL(null, segment.description ?: "", "text/html", "utf-8", null)
        else loadUrl(url)
    }

    private fun feedPage(segment: Segment): View {
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context) }
        val layout = layoutFor(segment)
        // The progress bar stays on until the fetch ends; the success branch hides it, and on
        // error showError does.
        progress.setDisplaying(true)
        requests.add(Single
            .fromCallable { LiveFeeds.fetchNews(URL(segment.url), layout, 0, null, null).map { it.toShortInfo() } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                progress.setDisplaying(false)
                // The article adapter hides descriptions when the segment's displayFeatures
                // contain "HideNewsRiverDescription".
                list.adapter = NewsRiverPageView.getArticleAdapter(this, layout, it, "HideNewsRiverDescription" in segment.displayFeatures)
            }, { showError(it.message ?: it.toString()) }))
        return list
    }

    /** The station layout whose feed the segment links to, else any news river layout, else one made from the segment. */
    private fun layoutFor(segment: Segment): StationLayout {
        val layouts = App.ctx().model().stations.flatMap { it.stationLayouts }
        // Lookup order: a layout whose feedUrl equals the segment's URL wins, else the first
        // news-river layout of any station, else a fresh layout built from the segment's URL and
        // display style.
        return layouts.firstOrNull { it.feedUrl == segment.url } ?: layouts.firstOrNull { it.isNewsRiver }
            ?: StationLayout().apply { feedUrl = segment.url; setDisplayStyle(segment.displayStyle) }
    }

    private fun showAd(underwriting: Underwriting) {
        // The banner type makes setUnderwriting choose only banner ads, sized against this banner
        // view.
        findViewById<UnderwritingView>(R.id.banner)!!.apply {
            setAdType(VisualAd.Type.BANNER)
            setUnderwriting(underwriting, "Banner")
            visibility = View.VISIBLE
        }
    }

    private fun showError(message: String) {
        progress.setDisplaying(false)
        findViewById<TextView>(R.id.error)!!.apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    data class Arguments(
        val segment: Segment?,
        val programId: Int = 0,
        val parentName: String? = null
    ) : Serializable {
        /**
         * Serializes these Arguments into the Intent under EXTRA_ARGUMENTS, which onCreate reads
         * back.
         */
        fun toIntent(): Intent = Intent(App.ctx(), SegmentDetailsActivity::class.java).putExtra(EXTRA_ARGUMENTS, this)
    }

    companion object {
        const val TAG = "SegmentDetailsActivity"
        private const val EXTRA_ARGUMENTS = "arguments"

        /** Copies the layout's display style onto the segment. */
        @JvmStatic
        fun resolveDisplayStyle(segment: Segment, stationLayout: StationLayout) {
            segment.displayStyle = stationLayout.displayStyle.value
        }
    }
}
