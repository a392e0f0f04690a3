package com.calravel.pma.feature.nowplaying.data

import com.calravel.rbm.data.Overlay
import com.calravel.rbm.data.Station

/**
 * The first overlay with this name wins, searching the layouts in order.
 */
private const val PLAYLIST_THUMBNAIL = "playlist-thumbnail"

/** The element overlay of the station's layouts that names the playlist thumbnail, or null. */
fun Station.getPlaylistThumbnailElementOverlayOptional(): Overlay? =
    stationLayouts.orEmpty().flatMap { it.elementOverlays }.firstOrNull { it.name == PLAYLIST_THUMBNAIL }
