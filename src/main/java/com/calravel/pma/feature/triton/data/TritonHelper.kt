package com.calravel.pma.feature.triton.data

import com.calravel.component.UnderwritingManager
import com.calravel.pma.feature.triton.entity.SidebandMetadata
import com.calravel.rbm.data.Station
import com.calravel.rbm.data.Underwriting
import java.util.Optional

/**
 * A blank or whitespace-only html gives no underwriting. Otherwise the cue's duration in seconds
 * goes with the html.
 */
object TritonHelper {
    /** A full-screen preroll of a Triton ad cue's companion [html]; empty when there is none. */
    @JvmStatic
    fun createUnderwriting(sbm: SidebandMetadata, html: String, station: Station?): Optional<Underwriting> =
        if (html.isBlank()) Optional.empty()
        else Optional.of(UnderwritingManager.createVisualUnderwriting(sbm.durationSeconds, null, html))
}
