/*
 * Records app metrics. MetricsModel turns a segment opening into a named event with a parameter
 * map and hands it to its single Analytics instance. The underwriting calls go to that same
 * instance, which logs each event and appends it to an in-memory list.
 */
package com.calravel.model

import android.util.Log
import com.calravel.pra.metrics.google.UnderwritingOpParams
import com.calravel.rbm.data.Segment
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App metrics. Stand-in for the analytics service (Google Analytics): events are logged and kept
 * in [Analytics.events].
 */
class MetricsModel {
    private val analytics = Analytics()

    fun analytics(): Analytics = analytics

    fun openSegment(segment: Segment, parentName: String?) {
        // parentName may be null, and it then stays in the map as a null value.
        analytics.event("open_segment", mapOf("title" to segment.title, "url" to segment.url, "parent" to parentName))
    }

    class Analytics {
        /**
         * params is a map for segment events and the UnderwritingOpParams object for underwriting
         * events.
         */
        data class Event(val name: String, val params: Any?)

        /**
         * CopyOnWriteArrayList lets readers iterate while other threads add events; each add
         * copies the whole list.
         */
        val events: MutableList<Event> = CopyOnWriteArrayList()

        fun underwritingImpression(params: UnderwritingOpParams) = event("underwriting_impression", params)

        fun underwritingSkip(params: UnderwritingOpParams) = event("underwriting_skip", params)

        fun underwritingClick(params: UnderwritingOpParams) = event("underwriting_click", params)

        fun event(name: String, params: Any?) {
            Log.i("Analytics", "$name $params")
            events.add(Event(name, params))
        }
    }
}
