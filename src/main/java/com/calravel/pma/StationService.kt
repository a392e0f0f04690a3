package com.calravel.pma

import com.calravel.rbm.data.Station

/**
 * A missing default stream, a null address and an empty address all count as not playable.
 */
object StationService {
    /** The station has a default stream with an address. */
    @JvmStatic
    fun isStationPlayable(station: Station): Boolean = !station.getDefaultStream()?.getUrl().isNullOrEmpty()
}
