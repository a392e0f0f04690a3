package com.calravel.player.remote

import com.calravel.player.SbtPlayer
import java.util.Optional

/** Stand-in for Cast (remote playback): a remote context that never connects. */
class SbtPlayerRemoteContext {
    val isConnected = false
    val player: Optional<SbtPlayer> = Optional.empty()
    /**
     * Stored only; nothing in this class ever calls these callbacks.
     */
    var onConnected: (SbtPlayer) -> Unit = {}
    var onDisconnected: (SbtPlayer, Int) -> Unit = { _, _ -> }

    fun disconnect() {}
}
