/*
 * Holds the station configuration. load() downloads stations.xml relative to the settings' base
 * address and parses it with Simple XML. It then makes feed addresses absolute and flags a change
 * of stream addresses since the last run. The result is published only at the end, so the getters
 * see either nothing or a finished configuration. Until then every list is empty and both station
 * getters return null.
 */
package com.calravel.model

import com.calravel.App
import com.calravel.pma.feature.triton.entity.Triton
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.StationLayout
import com.calravel.rbm.data.StationsConfiguration
import org.simpleframework.xml.core.Persister
import java.net.URL

/** The station configuration, read from the station server at the base address the settings name. */
class Model {
    /**
     * Volatile so that a configuration set by load() on a background thread is seen by readers on
     * other threads.
     */
    @Volatile
    private var config: StationsConfiguration? = null

    val isLoaded: Boolean get() = config != null
    val stations: List<Station> get() = config?.stations.orEmpty()
    /**
     * Falls back to the first station when none is marked primary, and is null when there are no
     * stations.
     */
    val primaryStation: Station? get() = stations.firstOrNull { it.isPrimary } ?: stations.firstOrNull()
    val topics: List<String> get() = config?.topics.orEmpty()

    /**
     * An explicitly set station wins; setting null makes reads fall through to primaryStation
     * again.
     */
    var currentStation: Station? = null
        get() = field ?: primaryStation

    /** Non-null only when the configuration names a Triton station. */
    var triton: Triton? = null
        private set

    /** Blocking: reads stations.xml. */
    fun load() {
        val url = URL(URL(App.getSettings().baseUrl), "stations.xml")
        val cfg = url.openStream().use { Persister().read(StationsConfiguration::class.java, it) }
        // Feed addresses may be relative to the configuration's own address.
        for (station in cfg.stations) {
            station.stationLayouts.forEach { it.feedUrl = resolve(url, it.feedUrl) }
            station.programs.forEach { it.directFeedUrl = resolve(url, it.directFeedUrl) }
        }
        // All stream addresses in station order, separated by spaces; a missing address becomes an
        // empty entry.
        val streams = cfg.stations.flatMap { it.streams }.joinToString(" ") { it.url.orEmpty() }
        val prefs = App.getSettings().prefs()
        val previous = prefs.getString(KEY_STREAMS, null)
        // On the first run nothing is stored yet, so no change is flagged; only a differing
        // earlier value counts.
        if (previous != null && previous != streams) StationUtils.isStreamsChanged = true
        prefs.edit().putString(KEY_STREAMS, streams).apply()
        // An empty tritonStation is treated like a missing one.
        triton = cfg.tritonStation?.takeIf { it.isNotEmpty() }?.let { Triton(it) }
        // Assigned last, so isLoaded turns true only after addresses are resolved and triton is
        // set; an exception earlier leaves the previous configuration in place.
        config = cfg
    }

    fun getLiveStationLayouts(station: Station): List<StationLayout> =
        StationLayouts.selectForConfiguration(station.stationLayouts, App.ctx())

    /**
     * Null or empty addresses pass unchanged; absolute ones stay as they are and relative ones
     * resolve against the stations.xml address.
     */
    private fun resolve(base: URL, href: String?): String? =
        if (href.isNullOrEmpty()) href else URL(base, href).toString()

    private companion object {
        const val KEY_STREAMS = "model.streams"
    }
}
