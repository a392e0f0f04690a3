package com.calravel.pma.feature.nowplaying.entity

import android.content.Context
import android.util.Xml
import androidx.lifecycle.MutableLiveData
import com.calravel.App
import com.calravel.pma.feature.nowplaying.data.PlaylistDatasource
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.player.Player
import com.calravel.rbm.data.Station
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap

/** What is on air on the live station: the program and the current song. */
class NowPlayingService {
    val programName = MutableLiveData<String?>()
    /**
     * Both may be posted from the polling thread, hence postValue.
     */
    val currentSong = MutableLiveData<SongInfo?>()
    // the latest song (or just the program) of each station
    private val latest = ConcurrentHashMap<Int, SongInfo>()
    // the recent songs of each station, which PlaylistDatasource hands out
    internal val playlists = HashMap<Int, List<SongInfo>>()

    fun onAudioServiceCreated(player: Player) {
        player.addCallback(object : Player.Callback {
            // Switching to live shows the cached data of that station at once, without waiting for
            // the next poll.
            override fun onSwitchToLive(station: Station?) {
                if (station != null) show(station)
            }
        })
    }

    /**
     * Takes the now-playing document of [station]:
     * `<nowplaying><program name=".." period=".."/><song track=".." artist=".." album=".."
     * number=".." composer=".." conductor=".." ensembles=".." thumbnail=".." itunes=".."
     * amazon=".." arkiv=".."/>...</nowplaying>`, songs most recent first.
     */
    fun publish(station: Station, doc: String) {
        val parser = Xml.newPullParser()
        // A malformed document throws out of publish before anything is stored.
        parser.setInput(StringReader(doc))
        var program: String? = null
        var period: String? = null
        val songs = ArrayList<SongInfo>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // A missing attribute gives null; the store links below fall back to empty strings.
            val attr = { name: String -> parser.getAttributeValue(null, name) }
            when (parser.name) {
                "program" -> {
                    // Only songs after this element carry the program; songs before it keep a null
                    // program.
                    program = attr("name")
                    period = attr("period")
                }
                "song" -> songs += SongInfo(
                    trackName = attr("track"), artistName = attr("artist"), collectionName = attr("album"),
                    trackNumber = attr("number"), composerName = attr("composer"), conductor = attr("conductor"),
                    ensembles = attr("ensembles"), thumbnailUrl = attr("thumbnail"),
                    itunesUrl = attr("itunes").orEmpty(), amazonUrl = attr("amazon").orEmpty(),
                    arkivUrl = attr("arkiv").orEmpty(), programName = program, programPeriod = period)
            }
        }
        PlaylistDatasource.update(station.id, songs)
        // With no songs, the latest entry holds only the program, so the program still shows.
        latest[station.id] = songs.firstOrNull() ?: SongInfo(programName = program, programPeriod = period)
        // Every station's data is cached, but only the live station is shown.
        if (station == identifyLiveStation()) show(station)
    }

    private fun show(station: Station) {
        val song = latest[station.id]
        // unchanged data is not posted again: the on-demand text takes the program name when posted
        if (song == currentSong.value) return
        programName.postValue(song?.programName)
        currentSong.postValue(song)
    }

    companion object {
        @JvmStatic
        fun getMostRecentSongOrNull(station: Station): SongInfo? =
            PlaylistDatasource.getPlaylist(station.id)?.firstOrNull()

        /** The station playing live, else the one chosen in the app. */
        @JvmStatic
        fun identifyLiveStation(): Station? {
            val player = App.getAudioService()
            // When not in live mode, or with no station in the player, falls back to the app's
            // station.
            return (if (player.isLiveMode) player.station else null) ?: App.ctx().model().currentStation
        }

        /** The schedule shows in place of the program pane. */
        @JvmStatic
        fun isScheduleViewShowing(): Boolean = !isProgramPanelEnabled(App.ctx())

        /** The program pane shows unless the live station has a schedule. */
        @JvmStatic
        fun isProgramPanelEnabled(context: Context): Boolean {
            val source = identifyLiveStation()?.scheduleLiveSource
            // A missing source or "None" in any case shows the pane; any other value shows the
            // schedule.
            return source == null || source.equals("None", ignoreCase = true)
        }
    }
}
