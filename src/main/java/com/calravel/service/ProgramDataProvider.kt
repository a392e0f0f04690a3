package com.calravel.service

import com.calravel.rbm.data.Program
import com.calravel.rbm.data.Station

/** The daily schedule of a station: its configured programs with start and end times ("HH:mm"). */
object ProgramDataProvider {
    /**
     * One or two hour digits and exactly two minute digits. Ranges are not checked: "25:99" gives
     * 1599.
     */
    private val TIME = Regex("(\\d{1,2}):(\\d{2})")

    fun getPrograms(station: Station): List<Program> =
        station.programs.orEmpty().filter { minuteOfDay(it.startTime) != null && minuteOfDay(it.endTime) != null }

    /** Minutes after midnight of an "HH:mm" time, or null when it is not one. */
    fun minuteOfDay(time: String?): Int? =
        time?.let { TIME.matchEntire(it.trim()) }?.destructured?.let { (h, m) -> h.toInt() * 60 + m.toInt() }
}
