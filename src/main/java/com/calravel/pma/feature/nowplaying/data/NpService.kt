package com.calravel.pma.feature.nowplaying.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.calravel.App
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService
import com.calravel.rbm.data.Station
import java.net.URL
import java.util.concurrent.Executors

/**
 * Polls the now-playing document of the live station and hands it to [NowPlayingService]. The
 * polls are timed on the main looper; the document is read on a background thread.
 */
class NpService(private val nowPlayingService: NowPlayingService) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One daemon thread: reads run one at a time and never keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "now-playing").apply { isDaemon = true } }
    /**
     * Keeps each poll runnable so stop can remove its pending callback.
     */
    private val requests = HashMap<Int, Pair<Station, Runnable>>()
    private var lastId = 0

    /**
     * Polls [station] every 30 s instead of request [reqId] (kept when it already polls that
     * station). Returns the request id now in use, -1 when the station has no now-playing URL.
     */
    @Synchronized
    fun checkAndSwitch(station: Station?, reqId: Int): Int {
        // The same station under the same id keeps its running poll; a null station always stops
        // it.
        if (station != null && requests[reqId]?.first == station) return reqId
        stop(reqId)
        val url = station?.nowPlayingUrl
        if (station == null || url.isNullOrEmpty()) return -1
        val poll = object : Runnable {
            override fun run() {
                // The next poll is scheduled whatever this read's outcome, every 30 s from now.
                executor.execute { read(station, url) }
                handler.postDelayed(this, PERIOD_MS)
            }
        }
        // Ids start at 1 and only grow, so -1 never names a request.
        requests[++lastId] = station to poll
        // Reads at once; later reads follow every PERIOD_MS.
        poll.run()
        return lastId
    }

    @Synchronized
    fun stop(reqId: Int) {
        // An unknown id is ignored. A read already queued on the executor still runs.
        requests.remove(reqId)?.let { handler.removeCallbacks(it.second) }
    }

    private fun read(station: Station, url: String) {
        try {
            // relative addresses are resolved against the station server
            nowPlayingService.publish(station, URL(URL(App.getSettings().baseUrl), url).readText())
        } catch (e: Exception) {
            // Failures are only logged; polling goes on.
            Log.w(TAG, "now playing of $url failed", e)
        }
    }

    private companion object {
        const val TAG = "NpService"
        const val PERIOD_MS = 30_000L
    }
}
