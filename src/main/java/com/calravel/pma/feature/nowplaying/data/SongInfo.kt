package com.calravel.pma.feature.nowplaying.data

/** A song played on a live station, with the program it was played in. */
data class SongInfo(
    val trackName: String? = null,
    val artistName: String? = null,
    val collectionName: String? = null,
    val trackNumber: String? = null,
    val composerName: String? = null,
    val conductor: String? = null,
    val ensembles: String? = null,
    val thumbnailUrl: String? = null,
    val itunesUrl: String = "",
    val amazonUrl: String = "",
    val arkivUrl: String = "",
    val programName: String? = null,
    val programPeriod: String? = null
)
