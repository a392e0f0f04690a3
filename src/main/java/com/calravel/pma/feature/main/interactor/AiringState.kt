package com.calravel.pma.feature.main.interactor

import com.calravel.rbm.data.SegmentShortInfo

/** Whether a news item can be opened: it needs a link or something to play. */
enum class AiringState {
    ENABLED,
    DISABLED;

    companion object {
        @JvmStatic
        fun airingState(info: SegmentShortInfo): AiringState =
            if (!info.url.isNullOrEmpty() || info.segment?.hasAudio() == true) ENABLED else DISABLED
    }
}
