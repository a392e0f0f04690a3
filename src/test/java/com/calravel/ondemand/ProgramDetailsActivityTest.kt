/*
 * Robolectric tests of the program details screen. It groups a program's segments into periods by
 * grouping style and opens on the newest period that has segments. Its previous and next buttons
 * step between periods, its search field filters rows, and its rows play segments. Each test
 * serves its own one-program station through open, which writes segment XML or an RSS feed with
 * one entry per given day at noon. open then loads the model, taps the program in the drawer and
 * starts the activity that the tap launched. The companion functions that compute a period's
 * bounds are checked directly at the end.
 */
package com.calravel.ondemand

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.calravel.App
import com.calravel.R
import com.calravel.StartApp
import com.calravel.TestSupport
import com.calravel.pma.feature.main.view.ondemand.ProgramDetailsActivity
import com.calravel.pma.feature.main.view.ondemand.ProgramDetailsActivity.Companion.calculateFirstDayOfDate
import com.calravel.pma.feature.main.view.ondemand.ProgramDetailsActivity.Companion.calculateLastDay
import com.calravel.rbm.data.Program.ProgramGroupingStyle
import com.calravel.rbm.data.Segment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProgramDetailsActivityTest {
    /**
     * Days are taken relative to today, so segments fall in the recent range the screen loads
     * first; the last test also compares against it for a null style.
     */
    private val today = LocalDate.now()

    /**
     * Opens the program of a station of the test's own, whose segments aired at noon of the given
     * days, from the server's segment list or, for a direct feed, from its RSS feed.
     */
    private fun open(style: String, vararg days: LocalDate, feed: Boolean = false, silent: Int = -1): ProgramDetailsActivity {
        // Air dates in the segment list carry a zone. RSS pubDate uses the RFC 822 style in an
        // English locale so that day and month names parse.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
        val rss = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        // Segment i is titled Part i and airs at noon of days[i]. The segment at index silent gets
        // no audio URL; the default of -1 matches none.
        val segments = days.mapIndexed { i, d ->
            if (feed) "<item><title>Part $i</title><pubDate>${rss.format(noon(d))}</pubDate><enclosure url=\"p$i.mp3\" type=\"audio/mpeg\"/></item>"
            else "<segment id=\"$i\" position=\"$i\" air-date=\"${format.format(noon(d))}\" original-length=\"90\"><title>Part $i</title>${if (i == silent) "" else "<audio-url>file:/p$i.mp3</audio-url>"}</segment>"
        }.joinToString("")
        // Both sources are always served; the program's direct-feed flag decides whether
        // segments/7.xml or feed.xml is read.
        TestSupport.useServer(mapOf(
            "stations.xml" to "<configuration><station id=\"1\" name=\"S\"><program id=\"7\" title=\"Show\" grouping-style=\"$style\" direct-feed=\"$feed\" direct-feed-url=\"feed.xml\"/></station></configuration>",
            "segments/7.xml" to "<segments grouping-style=\"$style\">$segments</segments>",
            "feed.xml" to "<rss><channel>$segments</channel></rss>"))
        App.ctx().model().load()
        // The program's row in the drawer opens it.
        val main = StartApp.launch()
        // Clicks the touchable drawer row whose text is Show.
        main.findViewById<ViewGroup>(R.id.menu_frame).touchables.first { (it as? TextView)?.text == "Show" }.performClick()
        val activity = Robolectric.buildActivity(ProgramDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The list adapter is set once segments have loaded, so the first page is ready when this
        // returns.
        TestSupport.idleUntil { activity.listAdapter != null }
        return activity
    }

    /**
     * Noon in the device's zone keeps each segment on the day it was given for.
     */
    private fun noon(day: LocalDate) = Date(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())

    /**
     * Segment rows become their titles; other rows, such as the play-entire-show entry, are kept
     * as their items are.
     */
    private fun rows(a: ProgramDetailsActivity) = a.listAdapter!!.let { l -> (0 until l.count).map { (l.getItem(it) as? Segment)?.title ?: l.getItem(it) } }

    private fun date(a: ProgramDetailsActivity) = a.findViewById<TextView>(R.id.program_date).text.toString()

    /**
     * Clicks and then waits until the button is enabled again, the sign that the step, including
     * any fetch, is done.
     */
    private fun tap(a: ProgramDetailsActivity, button: Int) {
        a.findViewById<Button>(button).performClick()
        TestSupport.idleUntil { a.findViewById<Button>(button).isEnabled }
    }

    @Test
    fun opensOnTheNewestDayWithSegmentsAndStepsBetweenDays() {
        // Two segments from two days ago, then one each from five and nine days ago. The view
        // opens on the newest day, with both parts, and hides next because no newer day exists.
        val days = listOf(2L, 2, 5, 9).map { today.minusDays(it) }
        val a = open("DAY", *days.toTypedArray())
        val format = SimpleDateFormat("EEEE MMM d, yyyy")
        assertEquals(format.format(noon(days[0])), date(a))
        assertEquals(listOf("Play entire show", "Part 0", "Part 1"), rows(a))
        assertEquals(View.INVISIBLE, a.findViewById<Button>(R.id.button_next_date).visibility)
        // Previous skips the empty days and lands on five days ago, then nine; next goes back to
        // five.
        tap(a, R.id.button_prev_date)
        assertEquals(format.format(noon(days[2])), date(a))
        assertEquals(listOf("Play entire show", "Part 2"), rows(a))
        assertEquals(View.VISIBLE, a.findViewById<Button>(R.id.button_next_date).visibility)
        tap(a, R.id.button_prev_date)
        assertEquals(listOf("Play entire show", "Part 3"), rows(a))
        tap(a, R.id.button_next_date)
        assertEquals(format.format(noon(days[2])), date(a))
    }

    @Test
    fun monthsStepOverEmptyMonthsAndFetchEarlierOnes() {
        // Segments one month and three months ago; the empty month between them is stepped over.
        val months = listOf(today.minusMonths(1), today.minusMonths(3))
        val a = open("MONTH", *months.toTypedArray())
        val format = SimpleDateFormat("MMMM yyyy")
        assertEquals(format.format(noon(months[0])), date(a))
        assertEquals(listOf("Part 0"), rows(a))
        // The earlier months lie before the loaded range: the first tap fetches them, the second moves.
        tap(a, R.id.button_prev_date)
        tap(a, R.id.button_prev_date)
        assertEquals(format.format(noon(months[1])), date(a))
        assertEquals(listOf("Part 1"), rows(a))
        tap(a, R.id.button_next_date)
        assertEquals(format.format(noon(months[0])), date(a))
    }

    @Test
    fun aWeekReachedWhileFetchingShowsFromItsMonday() {
        // The Monday that starts the current week.
        val monday = calculateFirstDayOfDate(today, ProgramGroupingStyle.WEEK)
        // Five days before that Monday falls in the previous week. Nineteen and twenty-one days
        // before both fall in the week starting twenty-one days before, since the Monday minus 19
        // days is a Wednesday.
        val days = listOf(5L, 19, 21).map { monday.minusDays(it) }
        val a = open("WEEK", *days.toTypedArray(), feed = true)
        tap(a, R.id.button_prev_date) // a direct feed fetches on each step
        // The label names that week's Monday, which is days[2] itself.
        assertEquals("Week of " + SimpleDateFormat("MMM d, yyyy").format(noon(days[2])), date(a))
        assertEquals(listOf("Part 1", "Part 2"), rows(a))
    }

    @Test
    fun aLoadDroppedWhenTheScreenStopsRunsAgainWhenItComesBack() {
        // Loads once normally so the screen's intent can be reused for a second instance.
        val shown = open("DAY", today)
        lateinit var screen: ActivityController<ProgramDetailsActivity>
        // Work held by holdIo during setup and the pause, stop, restart and resume cycle runs only
        // at triggerActions. The list must still load afterwards, with the progress bar hidden.
        val io = TestSupport.holdIo {
            screen = Robolectric.buildActivity(ProgramDetailsActivity::class.java, shown.intent).setup()
            screen.pause().stop().restart().resume()
        }
        io.triggerActions()
        TestSupport.idleUntil { screen.get().listAdapter != null }
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun theSearchFieldNarrowsTheRowsByTitle() {
        // SEPARATE lists each segment in its own row with no play-entire-show entry; the
        // lower-case query still matches, so matching ignores case.
        val a = open("SEPARATE", today.minusDays(1), today.minusDays(3), feed = true)
        assertEquals(listOf("Part 0", "Part 1"), rows(a))
        val search = a.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("part 1", false)
        TestSupport.idleUntil { rows(a) == listOf("Part 1") }
    }

    @Test
    fun aSegmentRowAndPlayEntireShowPlayTheShownList() {
        val day = today.minusDays(1)
        // Three segments on one day; the middle one has no audio URL.
        val a = open("DAY", day, day, day, silent = 1)
        val list = a.findViewById<ListView>(R.id.list)
        // Row 1 is Part 0, because row 0 is the play-entire-show entry. Its second text is the air
        // date and the 90-second length as 01:30, separated by two spaces.
        assertEquals(listOf("Part 0", DateFormat.getDateInstance().format(noon(day)) + "  01:30"), TestSupport.texts(list.adapter.getView(1, null, list)))
        val player = App.getAudioService()
        // Row 3 is Part 2. The player gets a playlist of only the segments with audio, Part 0 and
        // Part 2, and starts at index 1.
        list.performItemClick(null, 3, 0)
        assertEquals("Part 2", player.segment.title)
        assertTrue(player.isOnDemandMode)
        val source = player.underlyingLocalPlayer.mediaSource
        assertEquals(listOf("file:/p0.mp3", "file:/p2.mp3"), (0 until source.getSize()).map { source.getItem(it).originalUri.toString() })
        assertEquals(1, player.underlyingLocalPlayer.currentItemIndex)
        list.performItemClick(null, 2, 0) // Part 1 has no audio: nothing changes
        assertEquals("Part 2", player.segment.title)
        // Row 0 plays the whole list from its first item.
        list.performItemClick(null, 0, 0)
        assertEquals("Part 0", player.segment.title)
        assertEquals(0, player.underlyingLocalPlayer.currentItemIndex)
    }

    @Test
    fun periodsOfEachGroupingStyle() {
        // A Wednesday. For the five styles in declaration order, the first day is the day itself,
        // its Monday, the first of its month, the first of its year, and the same day a month
        // earlier. The last days mirror these: the day itself, its Sunday, its month's end, its
        // year's end, and a month later.
        val wed = LocalDate.of(2024, 5, 15)
        val first = ProgramGroupingStyle.values().map { calculateFirstDayOfDate(wed, it) }
        assertEquals(listOf(wed, LocalDate.of(2024, 5, 13), LocalDate.of(2024, 5, 1), LocalDate.of(2024, 1, 1), LocalDate.of(2024, 4, 15)), first)
        val last = ProgramGroupingStyle.values().map { calculateLastDay(wed, it) }
        assertEquals(listOf(wed, LocalDate.of(2024, 5, 19), LocalDate.of(2024, 5, 31), LocalDate.of(2024, 12, 31), LocalDate.of(2024, 6, 15)), last)
        // With no style, the first day is today and the last day is the given date.
        assertEquals(today, calculateFirstDayOfDate(wed, null))
        assertEquals(wed, calculateLastDay(wed, null))
    }
}
