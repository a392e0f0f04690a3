package com.calravel.pma.feature.nowplaying.view.schedule

import android.text.format.DateFormat
import com.calravel.rbm.data.Station
import com.calravel.service.ProgramDataProvider
import java.util.Calendar
import java.util.Date

/** The programs of a station placed in time for a [ScheduleView]. */
class TableAdapter(view: ScheduleView, station: Station, private val provider: ProgramDataProvider) {
    class Block(val start: Long, val end: Long, val title: String)

    private val programs = provider.getPrograms(station)
    private val timeFormat = DateFormat.getTimeFormat(view.context)

    fun formatTime(time: Long): String = timeFormat.format(Date(time))

    /**
     * The programs on air between [from] and [to] (ms), repeated daily; a program that ends at
     * or before its start time runs past midnight.
     */
    fun getBlocks(from: Long, to: Long): List<Block> {
        val blocks = ArrayList<Block>()
        val day = Calendar.getInstance()
        day.timeInMillis = from
        for (field in intArrayOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)) {
            day.set(field, 0)
        }
        day.add(Calendar.DAY_OF_MONTH, -1)
        while (day.timeInMillis < to) {
            for (program in programs) {
                val start = day.timeInMillis + provider.minuteOfDay(program.startTime)!! * MINUTE_MS
                var end = day.timeInMillis + provider.minuteOfDay(program.endTime)!! * MINUTE_MS
                if (end <= start) end += DAY_MS
                if (end > from && start < to) blocks += Block(start, end, program.title.orEmpty())
            }
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        return blocks
    }

    private companion object {
        const val MINUTE_MS = 60_000L
        const val DAY_MS = 24 * 60 * MINUTE_MS
    }
}
