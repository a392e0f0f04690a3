/*
 * Robolectric tests of now-playing data and views. The now-playing document is polled and
 * published only while live playback runs. The large view shows the program pane, the schedule or
 * the on-demand title. The playlist row lists valid songs, song text is built from its parts, and
 * the schedule repeats programs daily. setUp serves CONFIG from a local test server; tests then
 * push documents through publish or by rewriting np.xml, and read the results from App's
 * now-playing object.
 */
package com.calravel.nowplaying

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calravel.App
import com.calravel.R
import com.calravel.TestSupport
import com.calravel.main.idle
import com.calravel.main.launch
import com.calravel.player.PlayerSupport
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.view.PlaylistMediumHolder.PlaylistAdapter.Holder
import com.calravel.pma.feature.nowplaying.view.schedule.ScheduleView
import com.calravel.pma.feature.nowplaying.view.schedule.TableAdapter
import com.calravel.pma.feature.player.interactor.GetSubtitleForLiveMediaPlaybackNotification
import com.calravel.pma.feature.tutorial.interactor.ShouldShowTutorialUseCase
import com.calravel.rbm.data.Segment
import com.calravel.service.ProgramDataProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.time.Duration

/**
 * Station 1 has a now-playing document and the Playlist layout. Station 2 takes its live info from
 * its programs: Night runs past midnight, and Bad has a start time that cannot be read.
 */
private const val CONFIG = """<configuration>
<station id="1" name="One" now-playing-url="np.xml"><stream url="http://t/1.mp3"/><station-layout layout-type="Playlist"/></station>
<station id="2" name="Two" schedule-live-source="Programs"><stream url="http://t/2.mp3"/>
<program id="1" title="Night" start-time="23:00" end-time="01:00"/><program id="2" title="Bad" start-time="x" end-time="01:00"/></station>
</configuration>"""

/**
 * Builds a now-playing document with a program name and one song element per attribute string; for
 * example, doc("Jazz", "track=\"A\"") gives a program element followed by a single song with track
 * A.
 */
private fun doc(program: String, vararg songs: String) = "<nowplaying><program name=\"$program\" period=\"6-9\"/>" +
    songs.joinToString("") { "<song $it/>" } + "</nowplaying>"

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private lateinit var dir: File
    /**
     * These are getters, not stored values, so every access reads the app's current objects after
     * setUp has loaded them.
     */
    private val np get() = App.ctx().nowPlaying()
    private val player get() = App.getAudioService()
    private fun station(i: Int) = App.ctx().model().stations[i]
    /**
     * Advances the main looper's clock by s seconds and runs the tasks that fall due, so polling
     * delays pass without real waiting.
     */
    private fun pass(s: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    @Before
    fun setUp() {
        // Sets the tutorial-seen flag before any activity starts.
        App.getSettings().prefs().edit().putBoolean(ShouldShowTutorialUseCase.KEY_TUTORIAL_SEEN, true).apply()
        // useServer returns the directory it serves from; the polling test rewrites np.xml there.
        dir = TestSupport.useServer(mapOf("stations.xml" to CONFIG, "np.xml" to doc("Jazz", """track="A" artist="Ann"""")))
        App.ctx().model().load()
        // Registers both streams and the on-demand file with Robolectric's MediaPlayer as one-hour
        // media so that they can be prepared.
        PlayerSupport.media("http://t/1.mp3", "http://t/2.mp3", "http://t/s.mp3", ms = 3_600_000)
    }

    @Test
    fun documentUpdatesProgramAndSongWhileLiveAndIsNotPolledAfterStop() {
        player.setLiveDataAndSwitch(station(0))
        player.playLive()
        // Live playback of station 1 starts polling; the loop waits for the first fetch.
        TestSupport.idleUntil { np.currentSong.value?.trackName == "A" }
        assertEquals("Jazz", np.programName.value)
        // With an artist known, the notification subtitle is the artist; the next document's song
        // has none, and the subtitle falls back to the program name.
        assertEquals("Ann", GetSubtitleForLiveMediaPlaybackNotification(player))

        File(dir, "np.xml").writeText(doc("Blues", """track="B""""))
        // Thirty seconds of looper time are enough for the next poll to fetch the rewritten
        // document.
        pass(30)
        TestSupport.idleUntil { np.currentSong.value?.trackName == "B" }
        assertEquals("Blues", GetSubtitleForLiveMediaPlaybackNotification(player))

        player.stop()
        File(dir, "np.xml").writeText(doc("Late"))
        // After stop, ninety looper seconds, a short real sleep for any background fetch and a
        // drain must still leave the old program name.
        pass(90)
        Thread.sleep(300)
        idle()
        assertEquals("Blues", np.programName.value)
    }

    @Test
    fun largeViewShowsProgramPaneOrScheduleLiveAndTitleOnDemandAndUpdatesOnlyWhileVisible() {
        val a = launch()
        // the window manager tells the window whether the app is visible (Robolectric leaves it hidden)
        fun appVisible(visible: Boolean) = a.window.decorView.viewRootImpl.dispatchAppVisibility(visible).also { idle() }
        val view = a.findViewById<View>(R.id.now_playing_large_view)
        // Lists which of the three panes are visible; exactly one is expected at each step.
        fun shown() = listOf(R.id.now_playing_program_pane, R.id.schedule_view, R.id.on_demand_playing_text_view)
            .filter { view.findViewById<View>(it).visibility == View.VISIBLE }
        val name = view.findViewById<TextView>(R.id.program_name)
        appVisible(true)
        assertEquals(listOf(R.id.now_playing_program_pane), shown())
        np.publish(station(0), doc("Jazz"))
        idle()
        assertEquals("Jazz", name.text.toString())

        // While the app is hidden, a published document does not reach the view; it appears once
        // the app is visible again.
        appVisible(false)
        np.publish(station(0), doc("Blues"))
        idle()
        assertEquals("Jazz", name.text.toString())
        appVisible(true)
        assertEquals("Blues", name.text.toString())

        // Station 2 takes its live info from programs, so the schedule replaces the program pane;
        // on-demand playback then shows only the segment title.
        player.setLiveDataAndSwitch(station(1))
        idle()
        assertEquals(listOf(R.id.schedule_view), shown())
        player.playOnDemand(Segment().apply { title = "Talk"; audioUrl = "http://t/s.mp3" }, null, true)
        idle()
        assertEquals(listOf(R.id.on_demand_playing_text_view), shown())
        assertEquals(listOf("Talk"), TestSupport.texts(view))
    }

    @Test
    fun playlistRowListsValidSongsWithLinksAndHidesWhenLatestSongIsInvalid() {
        // A document without songs, published before launch, leaves the list hidden.
        np.publish(station(0), doc("Jazz"))
        val a = launch()
        val list = a.findViewById<RecyclerView>(R.id.playlistRecyclerView)
        assertEquals(View.GONE, list.visibility)
        // The song with only an artist is left out; the first row joins track and artist and adds
        // an iTunes link that opens in a browser.
        np.publish(station(0), doc("Jazz", """track="A" artist="Ann" itunes="http://i/a"""", """artist="No track"""", """track="B""""))
        idle()
        assertEquals(listOf("A, Ann", "iTunes", "B"), TestSupport.texts(list))
        list.getChildAt(0).findViewById<View>(R.id.itunesTextView).performClick()
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("http://i/a"), browser.action to browser.data)

        // When the first song in the document has no track, the whole list hides again, even
        // though a later song is valid.
        np.publish(station(0), doc("Jazz", """artist="No track"""", """track="A""""))
        idle()
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun songTextJoinsNonEmptyPartsAndTrackNumberOnlyWhenAllPartsAreThere() {
        val holder = Holder(LayoutInflater.from(App.ctx()).inflate(R.layout.item_playlist_med_view, null))
        fun text(song: SongInfo) = holder.bind(song).let { holder.itemView.findViewById<TextView>(R.id.songTitleTextView).text }
        // The empty second part and the null fifth are skipped, and the track number is written as
        // "Track no. 3"; the parts are joined by ", ".
        assertEquals("S, Al, Track no. 3, C, Ens", text(SongInfo("S", "", "Al", "3", null, "C", "Ens")))
        assertEquals("S", text(SongInfo("S", trackNumber = "")))
        // concatIfAllNotEmpty joins its arguments with no separator and gives null if any of them
        // is null or empty.
        assertEquals("ab", Holder.concatIfAllNotEmpty("a", "b"))
        assertNull(Holder.concatIfAllNotEmpty("a", null))
        assertNull(Holder.concatIfAllNotEmpty("", "b"))
    }

    @Test
    fun scheduleRepeatsProgramsDailyAndRunsPastMidnight() {
        // Starts at 22:00 on a fixed day, so the four-hour window crosses midnight.
        val from = Calendar.getInstance().apply { set(2026, 0, 10, 22, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val hour = 3_600_000L
        val blocks = TableAdapter(ScheduleView(App.ctx()), station(1), ProgramDataProvider).getBlocks(from, from + 4 * hour)
        // Only Night comes back: it runs from one hour into the window (23:00) to three hours in
        // (01:00). Bad, with its unreadable start time, gives no block.
        assertEquals(listOf(Triple("Night", from + hour, from + 3 * hour)), blocks.map { Triple(it.title, it.start, it.end) })
    }
}
