package com.calravel.player.local

/** Error details of YouTube items. */
enum class YtError { VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER }
