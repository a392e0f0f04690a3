/*
 * Drives the news river end to end under Robolectric: launchRiver serves a station whose layouts
 * pair an RSS block with a NewsRiver feed, starts the app and waits until the river shows its
 * three items. The first test then filters by category, opens items, plays the station stream and
 * checks that the page stops observing once it leaves the screen. The second test opens
 * SegmentDetailsActivity directly with Arguments for a news segment, a program id, an empty
 * program and no id, and checks the page content, banner, player state and analytics. Each test
 * installs its own served files through TestSupport.useServer before loading the model.
 */
package com.calravel.feed

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.StartApp
import com.calravel.TestSupport
import com.calravel.TestSupport.texts
import com.calravel.commons.android.app.Ctx
import com.calravel.player.PlayerSupport
import com.calravel.pma.feature.main.presenter.NewsRiverPageViewModel
import com.calravel.pma.feature.main.view.FilterView
import com.calravel.pma.feature.main.view.SegmentDetailsActivity
import com.calravel.pma.feature.main.view.SegmentDetailsActivity.Arguments
import com.calravel.pma.feature.player.view.PlayerControlHelper.Enqueuer
import com.calravel.rbm.data.Segment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class NewsFeedTest {
    /**
     * Builds one RSS item; more is spliced in between title and category, so callers add link,
     * pubDate, enclosure or thumbnail elements there, and the description is always "About " plus
     * the title.
     */
    private fun item(title: String, more: String, category: String) =
        "<item><title>$title</title>$more<category>$category</category><description>About $title</description></item>"

    /**
     * Directory returned by useServer; expected absolute URLs are resolved against it, since the
     * feed's relative links come back as file URLs in that directory.
     */
    private lateinit var server: File

    private fun launchRiver(): RecyclerView {
        // Storm warning carries every optional field, Budget vote only a link, and Coming soon
        // neither link nor audio; the NewsRiver layout's thumbnail overlay is the image for items
        // without one.
        server = TestSupport.useServer(mapOf(
            "top.xml" to "<rss><channel>${item("Top story", "<link>t.html</link>", "Local")}</channel></rss>",
            "river.xml" to "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>${item("Storm warning", "<link>s.html</link>" +
                "<pubDate>Tue, 07 May 2024 08:30:00 GMT</pubDate><enclosure url=\"s.mp3\" type=\"audio/mpeg\"/><media:thumbnail url=\"s.jpg\"/>", "Weather")}" +
                "${item("Budget vote", "<link>b.html</link>", "Politics")}${item("Coming soon", "", "Weather")}</channel></rss>",
            "stations.xml" to """<configuration><station id="1" name="T"><stream url="${PlayerSupport.MAIN}"/>
                <station-layout sort-order="1" layout-type="Rss" header-title="Top" feed-url="top.xml"/>
                <station-layout sort-order="2" layout-type="NewsRiver" feed-url="river.xml"><overlay name="thumbnail">http://i/d.jpg</overlay></station-layout>
                </station></configuration>"""))
        App.ctx().model().load() // so that InitialActivity hands over at once
        val activity = StartApp.launch()
        val river = activity.findViewById<RecyclerView>(R.id.content)
        // The RSS block's item must appear as well as the river's three rows before the page's
        // texts are read.
        TestSupport.idleUntil { river.childCount == 3 && "Top story" in texts(activity.findViewById(R.id.content_frame)) }
        return river
    }

    /**
     * Reads the title of each row currently laid out, in adapter order.
     */
    private fun titles(river: RecyclerView) = (0 until river.childCount).map { river.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun newsRiverPageShowsTheFeedBelowTheStationLayoutsAndFiltersByCategory() {
        val river = launchRiver()
        // The river sits two levels below the page view that also holds the layout headers and the
        // filter.
        val page = river.parent.parent as View
        // The first three texts are the Rss layout's header, its one item and the filter's first
        // entry.
        assertEquals(listOf("Top", "Top story", "All"), texts(page).take(3))
        assertEquals(listOf("Storm warning", "Budget vote", "Coming soon"), titles(river))
        assertTrue("About Storm warning" in texts(page))
        val spinner = (page.findViewById<FilterView>(R.id.filter).getChildAt(0) as Spinner)
        // Filter entries are "All" followed by the feed's categories, each once and sorted:
        // Weather appears twice in the feed but is listed once, after Politics.
        assertEquals(listOf("All", "Politics", "Weather"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Position 2 is Weather, which keeps Storm warning and Coming soon and hides Budget vote.
        spinner.setSelection(2)
        TestSupport.idleUntil { river.childCount == 2 }
        assertEquals(listOf("Storm warning", "Coming soon"), titles(river))
        spinner.setSelection(0)
        // Going back to All restores all three rows; the clicks below use child indexes that
        // assume the unfiltered order.
        TestSupport.idleUntil { river.childCount == 3 }
        // An item opens its segment page; one with neither link nor audio only tells so.
        river.getChildAt(0).performClick()
        val args = shadowOf(App.ctx()).nextStartedActivity.getSerializableExtra("arguments") as Arguments
        val storm = args.segment!!
        fun file(name: String) = File(server, name).toURI().toURL().toString()
        // Every relative reference in the item resolves to a file URL under the server directory,
        // airDate holds the pubDate as epoch milliseconds, and categories keeps the single
        // category as a list.
        assertEquals(listOf("Storm warning", file("s.html"), file("s.mp3"), file("s.jpg"), 1715070600000L, listOf("Weather")),
            listOf(storm.title, storm.url, storm.audioUrl, storm.imageUrl, storm.airDate.time, storm.categories))
        // One without an image shows the layout's default thumbnail.
        river.getChildAt(1).performClick()
        val budget = (shadowOf(App.ctx()).nextStartedActivity.getSerializableExtra("arguments") as Arguments).segment!!
        // Budget vote has no media:thumbnail, so both its row and its segment use the overlay URL
        // from stations.xml.
        assertEquals(listOf(View.VISIBLE, "http://i/d.jpg"), listOf(river.getChildAt(1).findViewById<View>(R.id.thumbnail).visibility, budget.imageUrl))
        river.getChildAt(2).performClick()
        // Coming soon has an empty more part, so no segment page opens and only the toast appears.
        assertEquals("This item is not available yet", ShadowToast.getTextOfLatestToast())
        // The bar plays the station's stream.
        assertEquals("T", river.rootView.findViewById<TextView>(R.id.player_title).text.toString())
        PlayerSupport.media(PlayerSupport.MAIN)
        river.rootView.findViewById<View>(R.id.player_play_pause).performClick()
        TestSupport.idleUntil { App.getAudioService().isPlaying }
        // The played source is the live form that PlayerSupport.live derives from the stream URL,
        // not the raw stream url attribute.
        assertEquals(Uri.parse(PlayerSupport.live(PlayerSupport.MAIN)), App.getAudioService().underlyingLocalPlayer.mediaSource!!.getItem(0).originalUri)
        // A page that leaves the screen no longer observes the activity's river.
        river.rootView.findViewById<View>(R.id.menu_help_and_support).performClick()
        // Opening help and support replaces the live page; the page must be detached before the
        // observer check means anything.
        TestSupport.idleUntil { !page.isAttachedToWindow }
        // The view model is scoped to the activity and outlives the page, so its segments must
        // have no observer left once the page's view is gone.
        assertFalse(ViewModelProvider(Ctx.fragmentActivity(page.context)!!)[NewsRiverPageViewModel::class.java].segments.hasObservers())
    }

    private fun open(arguments: Arguments): SegmentDetailsActivity {
        val activity = Robolectric.buildActivity(SegmentDetailsActivity::class.java, arguments.toIntent()).setup().get()
        TestSupport.idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        return activity
    }

    private fun error(activity: SegmentDetailsActivity) = activity.findViewById<TextView>(R.id.error).text.toString()

    @Test
    fun segmentPageLoadsTheGivenSegmentOrTheLastOfAProgram() {
        // Gives segment 70 the current time as its air date.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(Date())
        TestSupport.useServer(mapOf(
            "segments/7.xml" to "<segments><segment id=\"70\" air-date=\"$now\"><title>Show</title><audio-url>file:/s.mp3</audio-url></segment></segments>",
            "segments/8.xml" to "<segments/>",
            "stations.xml" to "<configuration><station id=\"1\"><underwriting type=\"banner\"/></station></configuration>"))
        App.ctx().model().load()
        // Gives file:/s.mp3 a 60-second duration and no preparation delay, so the shadow player
        // can prepare the program's audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:/s.mp3"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val player = App.getAudioService()

        // A program's page closed while its lookup runs neither shows nor plays the segment.
        TestSupport.holdIo {
            Robolectric.buildActivity(SegmentDetailsActivity::class.java, Arguments(null, 7).toIntent()).setup().pause().stop().destroy()
        }.triggerActions()
        ShadowLooper.idleMainLooper()
        // The late result is dropped, so the player still has no segment.
        assertNull(player.segment)

        // A news segment: its web page with the banner; its audio is queued, not played.
        val news = Segment().apply { title = "Storm"; url = "https://news.example/storm"; audioUrl = "file:/n.mp3"; isNewsFeed = true }
        val newsPage = open(Arguments(news))
        val page = newsPage.findViewById<FrameLayout>(R.id.content).getChildAt(0) as WebView
        // The banner comes from the station's underwriting element of type banner; it is visible
        // here but gone on the program page below.
        assertEquals(View.VISIBLE, newsPage.findViewById<View>(R.id.banner).visibility)
        assertEquals(news.url, shadowOf(page).lastLoadedUrl)
        // The news audio goes to Enqueuer rather than the player, which keeps no segment.
        assertEquals(news, Enqueuer.getEnqueuedSegment())
        assertNull(player.segment)

        // A program: its last segment, whose on-demand audio starts at once.
        val show = open(Arguments(null, 7, "Shows"))
        assertEquals(listOf("Show", View.GONE), listOf(show.title, show.findViewById<View>(R.id.banner).visibility))
        assertEquals(70, player.segment!!.id)
        assertTrue(player.isOnDemandMode)
        // The analytics event records the segment title, a null url since the served segment has
        // none, and the parent label.
        assertEquals(mapOf("title" to "Show", "url" to null, "parent" to "Shows"), App.ctx().metrics().analytics().events.last().params)

        // Program 8 has an empty segments list, so an error text is shown instead of a segment.
        assertTrue(error(open(Arguments(null, 8))).isNotEmpty())
        // With neither segment nor program id the page reports the fixed "Can't find segment"
        // message.
        assertEquals("Can't find segment", error(open(Arguments(null))))
    }
}
