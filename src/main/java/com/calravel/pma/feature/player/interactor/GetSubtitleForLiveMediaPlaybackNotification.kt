package com.calravel.pma.feature.player.interactor

import com.calravel.App
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.pma.feature.player.Player

/** The artist of the station's most recent song, else the current program name. */
object GetSubtitleForLiveMediaPlaybackNotification {
    operator fun invoke(player: Player): String? {
        val artist = player.station?.let { NowPlayingService.getMostRecentSongOrNull(it) }?.artistName
        return if (!artist.isNullOrEmpty()) artist else App.ctx().nowPlaying().programName.value
    }
}
