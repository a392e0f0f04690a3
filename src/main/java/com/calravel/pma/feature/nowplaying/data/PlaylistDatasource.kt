package com.calravel.pma.feature.nowplaying.data

import com.calravel.App

/** The songs recently played on each live station, most recent first. */
object PlaylistDatasource {
    private const val MAX_SONGS = 20
    /**
     * The map is owned by NowPlayingService; all access here is synchronized on this object.
     */
    private val playlists get() = App.ctx().nowPlaying().playlists

    @JvmStatic
    @Synchronized
    fun getPlaylist(stationId: Int): List<SongInfo>? = playlists[stationId]

    /** The songs to list in a playlist view. */
    @JvmStatic
    @Synchronized
    fun getPlaylistForPlaylist(stationId: Int): MutableList<SongInfo>? =
        playlists[stationId]?.filter { isValidToShowInPlaylist(it) }?.toMutableList()

    @JvmStatic
    fun isValidToShowInPlaylist(song: SongInfo?): Boolean = !song?.trackName.isNullOrEmpty()

    @JvmStatic
    @Synchronized
    fun update(stationId: Int, songs: List<SongInfo>) {
        // Replaces the station's list whole; the first 20 are the most recent.
        playlists[stationId] = songs.take(MAX_SONGS)
    }
}
