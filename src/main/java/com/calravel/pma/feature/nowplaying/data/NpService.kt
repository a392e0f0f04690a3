package com.calravel.pma.feature.nowplaying.data

import android.util.Log
import com.calravel.App
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.rbm.data.Station
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Polls the now-playing document of the live station and hands it to [NowPlayingService]. */
class NpService(private val nowPlayingService: NowPlayingService) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "now-playing").apply { isDaemon = true } }
    private val requests = HashMap<Int, Pair<Station, ScheduledFuture<*>>>()
    private var lastId = 0

    /**
     * Polls [station] every 30 s instead of request [reqId] (kept when it already polls that
     * station). Returns the request id now in use, -1 when the station has no now-playing URL.
     */
    @Synchronized
    fun checkAndSwitch(station: Station?, reqId: Int): Int {
        if (station != null && requests[reqId]?.first == station) return reqId
        stop(reqId)
        val url = station?.nowPlayingUrl
        if (station == null || url.isNullOrEmpty()) return -1
        val id = ++lastId
        requests[id] = station to executor.scheduleWithFixedDelay({ poll(station, url) }, 0, PERIOD_S, TimeUnit.SECONDS)
        return id
    }

    @Synchronized
    fun stop(reqId: Int) {
        requests.remove(reqId)?.second?.cancel(true)
    }

    private fun poll(station: Station, url: String) {
        try {
            // relative addresses are resolved against the station server
            nowPlayingService.publish(station, URL(URL(App.getSettings().baseUrl), url).readText())
        } catch (e: Exception) {
            Log.w(TAG, "now playing of $url failed", e)
        }
    }

    private companion object {
        const val TAG = "NpService"
        const val PERIOD_S = 30L
    }
}
