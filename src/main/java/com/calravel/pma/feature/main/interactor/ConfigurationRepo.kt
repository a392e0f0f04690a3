/*
 * Builds a StationConfig for a station id by finding the station in the app model and parsing each
 * of its colour strings with Color.parseColor. An unknown id gives every default, and each colour
 * falls back to its default on its own.
 */
package com.calravel.pma.feature.main.interactor

import android.graphics.Color
import com.calravel.App
import javax.inject.Inject
import javax.inject.Singleton

/** The colours a station's configuration gives its screens, as colour ints. */
data class StationConfig(
    val stationLayoutHeaderBgColor: Int,
    val stationLayoutHeaderTextColor: Int,
    val nowPlayingScheduleTimelineBgColor: Int,
    val nowPlayingScheduleTimelineScaleColor: Int,
    val nowPlayingScheduleTimelineTextColor: Int,
    val nowPlayingScheduleTimelineCurrTimeMarkerColor: Int,
)

@Singleton
class ConfigurationRepo @Inject constructor() {

    /** Colours missing from (or unreadable in) the configuration fall back to plain defaults. */
    fun getConfigurationForStation(stationId: Int): StationConfig {
        // This is the first station with that id, or null when none matches.
        val station = App.ctx().model().stations.firstOrNull { it.id == stationId }
        return StationConfig(
            color(station?.headerBgColor, Color.DKGRAY),
            color(station?.headerTextColor, Color.WHITE),
            color(station?.scheduleBgColor, Color.DKGRAY),
            color(station?.scheduleScaleColor, Color.LTGRAY),
            color(station?.scheduleTextColor, Color.WHITE),
            color(station?.scheduleMarkerColor, Color.RED),
        )
    }

    /**
     * runCatching turns a parse failure, such as "#12", into null, so the default is used.
     * "#FF0000" gives its colour int.
     */
    private fun color(value: String?, default: Int): Int =
        value?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default
}
