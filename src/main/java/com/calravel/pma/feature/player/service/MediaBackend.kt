package com.calravel.pma.feature.player.service

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import com.calravel.App
import com.calravel.pma.feature.player.service.dispatcher.UriPath
import com.calravel.pma.feature.player.service.dispatcher.UriVar
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import org.joda.time.DateTime

/**
 * What a media browser reaches by media id, by paths under MediaBrowserService.BASE_URI: lists of
 * media items to browse, or a Runnable that starts playback on the main thread.
 */
interface MediaBackend {
    @UriPath("/")
    fun stations(): List<MediaItem>

    @UriPath("/stations/{stationId}")
    fun station(@UriVar("stationId") stationId: Int): List<MediaItem>

    @UriPath("/stations/{stationId}/live")
    fun playLive(@UriVar("stationId") stationId: Int): Runnable

    @UriPath("/programs/{programId}")
    fun program(@UriVar("programId") programId: Int): List<MediaItem>

    @UriPath("/programs/{programId}/segments/{segmentId}")
    fun playSegment(@UriVar("programId") programId: Int, @UriVar("segmentId") segmentId: Int): Runnable

    @UriPath("/search")
    fun search(@UriVar("query") query: String): Runnable
}

/** Stations with their live streams and programs from the model, segments from the station server. */
class MediaBackendImpl : MediaBackend {
    /**
     * Each station becomes a browsable item with media id BASE_URI plus "stations/<id>", which the
     * dispatcher routes back to station().
     */
    override fun stations() = allStations().map { item("stations/${it.id}", it.name, MediaItem.FLAG_BROWSABLE) }

    override fun station(stationId: Int): List<MediaItem> {
        // Throws NoSuchElementException when no station has this id.
        val station = findStation(stationId)
        // The playable live stream comes first; the station's programs follow as browsable
        // entries.
        return listOf(item("stations/$stationId/live", station.name, MediaItem.FLAG_PLAYABLE)) +
            station.programs.map { item("programs/${it.id}", it.title, MediaItem.FLAG_BROWSABLE) }
    }

    override fun playLive(stationId: Int) = live(findStation(stationId))

    /**
     * Lists only the last month's segments. An empty or null server result gives an empty list,
     * not an error.
     */
    override fun program(programId: Int) = segments(findProgram(programId))
        .map { item("programs/$programId/segments/${it.id}", it.title, MediaItem.FLAG_PLAYABLE) }

    override fun playSegment(programId: Int, segmentId: Int): Runnable {
        // Throws NoSuchElementException when the segment is no longer in the last month's list.
        // The whole list still goes to the player with the chosen segment.
        val segments = segments(findProgram(programId))
        return onDemand(segments, segments.first { it.id == segmentId })
    }

    /** Plays the first station, else the first segment of the stations' programs, whose name holds the query. */
    override fun search(query: String): Runnable {
        // A null name never matches, and case is ignored.
        val matches = { name: String? -> name.orEmpty().contains(query, ignoreCase = true) }
        // Stations are tried before any segment, so a matching station name wins over a segment
        // title.
        allStations().firstOrNull { matches(it.name) }?.let { return live(it) }
        // Fetches segments program by program, blocking, and stops at the first match.
        for (program in allStations().flatMap { it.programs }) {
            val segments = segments(program)
            segments.firstOrNull { matches(it.title) }?.let { return onDemand(segments, it) }
        }
        // With no match this throws rather than returning a Runnable that does nothing.
        throw NoSuchElementException("Nothing matches: $query")
    }

    /**
     * The player is touched only when the Runnable runs, not when it is built.
     */
    private fun live(station: Station) = Runnable {
        App.ctx().player().setLiveDataAndSwitch(station)
        App.ctx().player().playLive()
    }

    private fun onDemand(segments: List<Segment>, segment: Segment) = Runnable {
        App.ctx().player().setSegments(segments, null)
        App.ctx().player().playOnDemand(segment, null, true)
    }

    /** Blocking: the service may start before the app has loaded its configuration. */
    private fun allStations(): List<Station> {
        val model = App.ctx().model()
        // load() blocks until the configuration is in.
        if (!model.isLoaded) model.load()
        return model.stations
    }

    private fun findStation(id: Int) = allStations().first { it.id == id }

    private fun findProgram(id: Int) = allStations().flatMap { it.programs }.first { it.id == id }

    /** Blocking: the program's segments of the last month, as the segment details screen looks back. */
    private fun segments(program: Program): List<Segment> {
        // The window ends now. Called on 15 March, it asks for 15 February to 15 March.
        val segments = App.ctx().stationCacheService()
            .getOnDemandProgramSegments(program.id, DateTime.now().minusMonths(1).toDate(), DateTime.now().toDate())
            ?.segments.orEmpty()
        // Segments from the server come without their program; getProgram depends on this.
        segments.forEach { it.program = program }
        return segments
    }

    private fun item(path: String, title: String?, flags: Int) = MediaItem(
        MediaDescriptionCompat.Builder()
            .setMediaId(MediaBrowserService.BASE_URI.buildUpon().appendEncodedPath(path).build().toString())
            .setTitle(title)
            .build(),
        flags
    )
}
