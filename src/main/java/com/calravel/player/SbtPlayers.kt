/*
 * Factories for a local MediaPlayer player and a remote context that never connects.
 */
package com.calravel.player

import com.calravel.commons.android.app.BaseApp
import com.calravel.player.local.SbtPlayerLocal
import com.calravel.player.remote.SbtPlayerRemoteContext

object SbtPlayers {
    fun create(app: BaseApp) = SbtPlayerLocal(app)

    fun castOrEmpty(app: BaseApp) = SbtPlayerRemoteContext()
}
