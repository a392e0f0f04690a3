/*
 * Checks the live screen built from a station's layouts: launch serves one RSS feed and a station
 * with a tablet-only RSS layout, a phone portrait RSS layout and an HTML layout, starts the app
 * and waits until the feed's last item shows. The tests then check which layout fills each slot,
 * the header colour and click target, the image size each display style gives RSS cells, how HTML
 * rows share the screen height, and the rules of StationLayoutDisplayStyle and
 * StationLayouts.resolveThumbnailUrl. The qualifiers fix a normal-size portrait screen 800dp high,
 * which the screen-size and orientation attributes are matched against.
 */
package com.calravel.live

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.StartApp
import com.calravel.TestSupport
import com.calravel.TestSupport.texts
import com.calravel.model.StationLayouts
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.pma.feature.main.view.live.StationLayoutAdapter
import com.calravel.pma.feature.main.view.live.StationLayoutLayoutManager
import com.calravel.rbm.data.DisplayMethod
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationLayoutDisplayStyle
import com.calravel.rbm.data.StationLayoutDisplayStyle.AspectRatio
import com.calravel.rbm.data.StationLayoutDisplayStyle.RelativeSize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.simpleframework.xml.core.Persister

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp-normal-port")
class LiveScreenTest {
    /**
     * Two items, the first with a description; the feed page test relies on that description not
     * showing.
     */
    private val feed = """<rss><channel><item><title>Bridge reopens</title><link>b.html</link><description>Closed in May</description></item>
        <item><title>Rain ahead</title><link>r.html</link></item></channel></rss>"""

    private fun launch(): View {
        val dir = TestSupport.useServer(mapOf("feed.xml" to feed, "stations.xml" to """<configuration>
            <station id="1" name="T" header-bg-color="#112233">
            <station-layout sort-order="1" layout-type="Rss" header-title="Tablet" feed-url="feed.xml" screen-size="xlarge"/>
            <station-layout sort-order="1" layout-type="Rss" header-title="News" feed-url="feed.xml" screen-size="normal"
                orientation="portrait" show-more="true" display-style="medBox"><overlay name="f">HideNewsRiverDescription</overlay></station-layout>
            <station-layout sort-order="2" layout-type="Html" header-title="About"><content>Hi</content></station-layout>
            </station></configuration>"""))
        // Absolute file URL of the served feed, the form the header click must hand over as the
        // segment url.
        feedUrl = dir.resolve("feed.xml").toURI().toURL().toString()
        App.ctx().model().load() // so that InitialActivity hands over at once
        val activity = StartApp.launch()
        return activity.findViewById<View>(R.id.content_frame).also { root ->
            TestSupport.idleUntil { "Rain ahead" in texts(root) }
        }
    }

    /**
     * Filled by launch; stays empty in tests that don't call it.
     */
    private var feedUrl = ""

    @Test
    fun liveScreenShowsOneLayoutPerSlotWithHeadersAndTheRssGrid() {
        val root = launch()
        // Both sort-order 1 layouts share a slot and only the normal-screen portrait one is shown,
        // so "Tablet" never appears; show-more adds " More ›" to the News header, and the HTML
        // layout adds only its header text.
        assertEquals(listOf("News More ›", "Bridge reopens", "Rain ahead", "About"), texts(root))
        val header = root.findViewById<TextView>(R.id.title).parent as View
        // header-bg-color #112233 becomes the opaque colour 0xFF112233 on the view that holds the
        // header title.
        assertEquals(0xFF112233.toInt(), (header.background as ColorDrawable).color)
    }

    @Test
    fun headerClickOpensTheFeedPageOfTheLayout() {
        val root = launch()
        // The first R.id.title is the News header, since the tablet layout is not shown.
        root.findViewById<TextView>(R.id.title).performClick()
        val intent = shadowOf(App.ctx()).nextStartedActivity
        val segment = (intent.getSerializableExtra("arguments") as SegmentDetailsActivity.Arguments).segment!!
        assertEquals(SegmentDetailsActivity::class.java.name, intent.component!!.className)
        // The header hands the layout over as a segment: its feed url, the IN_NEWS_RIVER_LINK
        // display method, its display-style string and the names of its overlays as display
        // features.
        assertEquals(listOf(feedUrl, DisplayMethod.IN_NEWS_RIVER_LINK, "medBox", listOf("HideNewsRiverDescription")),
            listOf(segment.url, segment.displayMethod, segment.displayStyle, segment.displayFeatures))
        // The feed page lists the feed's items, without descriptions as the layout asks.
        val page = Robolectric.buildActivity(SegmentDetailsActivity::class.java, intent).setup().get()
        TestSupport.idleUntil { "Rain ahead" in texts(page.findViewById(R.id.content)) }
        // The HideNewsRiverDescription overlay drops "Closed in May", leaving only the two titles.
        assertEquals(listOf("Bridge reopens", "Rain ahead"), texts(page.findViewById(R.id.content)))
    }

    @Test
    fun rssCellsTakeTheImageSizeOfTheDisplayStyle() {
        TestSupport.useServer(mapOf("feed.xml" to feed, "stations.xml" to """<configuration><station id="1">
            <station-layout sort-order="1" layout-type="Rss" feed-url="feed.xml" display-style="smallBox"/>
            <station-layout sort-order="2" layout-type="Rss" feed-url="feed.xml" display-style="large16x9"/></station></configuration>"""))
        App.ctx().model().load()
        val root = StartApp.launch().findViewById<View>(R.id.content_frame)
        // Both layouts show the same feed, so two copies of the first title mean both grids are
        // filled.
        TestSupport.idleUntil { texts(root).count { it == "Bridge reopens" } == 2 }
        // Collects every thumbnail view depth first across the view tree; views that are neither
        // thumbnails nor groups add nothing.
        fun thumbnails(view: View): List<View> = if (view.id == R.id.thumbnail) listOf(view)
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { thumbnails(g.getChildAt(it)) } }.orEmpty()
        // distinct reduces the cells to one size per style, smallBox cells 140 square and
        // large16x9 cells 424 by 238, in layout order.
        assertEquals(listOf(140 to 140, 424 to 238), thumbnails(root).map { it.width to it.height }.distinct())
    }

    @Test
    fun htmlRowFillsTheRestOfTheScreenAndKeepsItsMinimumWhenRowsOverflow() {
        TestSupport.useServer(mapOf("stations.xml" to """<configuration><station id="1">
            <station-layout sort-order="1" layout-type="Html" header-title="A"/><station-layout sort-order="2" layout-type="Html"/>
            </station></configuration>"""))
        App.ctx().model().load()
        val station = App.ctx().model().primaryStation!!
        // Lays the layouts out in a bare RecyclerView exactly 300 wide and 1000 high and returns
        // each child's measured height in order, without starting any activity.
        fun heights(layouts: List<StationLayout>) = RecyclerView(App.ctx()).run {
            layoutManager = StationLayoutLayoutManager(context)
            adapter = StationLayoutAdapter(context, station, layouts)
            measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 300, 1000)
            (0 until childCount).map { getChildAt(it).measuredHeight }
        }
        // One HTML layout with a header title gives two children, header and body, whose heights
        // add up to the full 1000, so the body takes whatever the header leaves.
        val one = heights(station.stationLayouts.take(1))
        assertEquals(2, one.size)
        assertEquals(1000, one.sum())
        // With both layouts the rows no longer fit, and the second child keeps its minimum height
        // of 124.
        assertEquals(124, heights(station.stationLayouts)[1])
    }

    @Test
    fun displayStyleAndThumbnailRules() {
        // Pairs the parsed size and aspect ratio so each case is one comparison.
        fun style(value: String?) = StationLayoutDisplayStyle.parse(value).let { it.size to it.aspectRatio }
        assertEquals(RelativeSize.MEDIUM to AspectRatio.BOX, style("medBox"))
        // A trailing word after a space doesn't stop the parse, and 16x9 after the size gives
        // RATIO_16x9.
        assertEquals(RelativeSize.RIVER_LEFT to AspectRatio.RATIO_16x9, style("riverleft16x9 x"))
        // "smallbox" keeps the SMALL size, but its lowercase "box" is not recognised, so the ratio
        // is UNKNOWN.
        assertEquals(RelativeSize.SMALL to AspectRatio.UNKNOWN, style("smallbox"))
        // An unknown word or null gives UNKNOWN for both parts rather than failing.
        assertEquals(RelativeSize.UNKNOWN to AspectRatio.UNKNOWN, style("tiny"))
        assertEquals(RelativeSize.UNKNOWN to AspectRatio.UNKNOWN, style(null))
        // applyToHeightSafe returns the width for a given height, rounded up in both shown cases:
        // 100 × 4 / 3 = 133.3 gives 134 and 196 × 16 / 9 = 348.4 gives 349; FIT_WIDTH and UNKNOWN
        // give 0.
        assertEquals(listOf(134, 349, 0, 0), listOf(AspectRatio.RATIO_4x3.applyToHeightSafe(100),
            AspectRatio.RATIO_16x9.applyToHeightSafe(196), AspectRatio.FIT_WIDTH.applyToHeightSafe(100), AspectRatio.UNKNOWN.applyToHeightSafe(100)))

        // Parses a station-layout element that has a thumbnail overlay and resolves the thumbnail
        // for an item's image url.
        fun thumb(attrs: String, url: String?) = StationLayouts.resolveThumbnailUrl(Persister().read(StationLayout::class.java,
            "<station-layout $attrs><overlay name=\"thumbnail\">http://i/d.jpg</overlay></station-layout>"), url)
        // medBox with an image adds a 196 by 196 size and j=none when no text-overlay-position is
        // given.
        assertEquals("http://i/a.jpg?w=196&h=196&tb=70&j=none", thumb("display-style=\"medBox\"", "http://i/a.jpg"))
        // A null image falls back to the overlay URL; large16x9 sizes it 424 by 238, and an
        // overlay position of top yields j=bottom.
        assertEquals("http://i/d.jpg?w=424&h=238&tb=70&j=bottom", thumb("display-style=\"large16x9\" text-overlay-position=\"top\"", null))
        // The reverse holds too: bottom yields j=top.
        assertEquals("http://i/a.jpg?w=140&h=140&tb=70&j=top", thumb("display-style=\"smallBox\" text-overlay-position=\"bottom\"", "http://i/a.jpg"))
        // An empty image also falls back to the overlay, and the River style adds no size
        // parameters.
        assertEquals("http://i/d.jpg", thumb("display-style=\"River\"", ""))
        // A FitWidth style leaves the image url unchanged.
        assertEquals("http://i/a.jpg", thumb("display-style=\"medFitWidth\"", "http://i/a.jpg"))
    }
}
