package com.calravel.service

import com.calravel.App
import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Segment
import com.calravel.rbm.data.Station
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Persister
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/** The segments of a program as the station server lists them (segments/<programId>.xml). */
@Root(name = "segments", strict = false)
class ProgramSegments {
    @field:ElementList(entry = "segment", inline = true, required = false, type = Segment::class)
    var segments: List<Segment> = ArrayList()

    @field:Attribute(name = "grouping-style", required = false)
    var groupingStyle: Program.ProgramGroupingStyle? = null
}

class StationsCacheService {
    /** Blocking. The segments aired from `from` through the whole day of `to`. */
    fun getOnDemandProgramSegments(programId: Int, from: Date, to: Date): ProgramSegments? {
        // Resolved relative to the base url. With a base ending in "/", program 12 gives
        // ".../segments/12.xml". Without that "/", the last path part of the base is replaced.
        val url = URL(URL(App.getSettings().baseUrl), "segments/$programId.xml")
        // Network and parse errors propagate to the caller. use closes the stream either way.
        val result = url.openStream().use { Persister().read(ProgramSegments::class.java, it) }
        // The exclusive end is exactly 24 h after to. It covers the whole day of to only when to
        // is that day's midnight.
        val end = to.time + TimeUnit.DAYS.toMillis(1)
        // Segments without an air date are dropped.
        result.segments = result.segments.filter { it.airDate != null && it.airDate.time >= from.time && it.airDate.time < end }
        return result
    }

    /** The daily start and end times (ms) of the station's programs from [from] to [to], less than a day apart, in order. */
    fun getProgramBoundaries(station: Station, from: Long, to: Long): List<Long> {
        // Local midnight of the day of from, in the default time zone.
        val midnight = Calendar.getInstance().apply {
            timeInMillis = from
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Not validated like ProgramDataProvider: a non-number part throws NumberFormatException.
        // "9:30" gives 34,200,000.
        val times = station.programs.flatMap { listOfNotNull(it.startTime, it.endTime) }.map {
            TimeUnit.HOURS.toMillis(it.substringBefore(':').toLong()) + TimeUnit.MINUTES.toMillis(it.substringAfter(':').toLong())
        }
        // Times are taken on the day of from and on the next day, so a range crossing midnight
        // gets both. Results are kept within from..to inclusive, and times shared by several
        // programs appear once.
        return listOf(0L, 1L).flatMap { day -> times.map { midnight + TimeUnit.DAYS.toMillis(day) + it } }
            .filter { it in from..to }.distinct().sorted()
    }
}
