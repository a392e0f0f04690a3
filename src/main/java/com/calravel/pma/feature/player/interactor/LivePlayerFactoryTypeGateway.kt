package com.calravel.pma.feature.player.interactor

import com.calravel.pma.feature.player.entity.LivePlayerFactoryType

interface LivePlayerFactoryTypeGateway {
    /** Null when the live factory in use is none of the known types. */
    val currentlyUsed: LivePlayerFactoryType?

    fun set(livePlayerFactoryType: LivePlayerFactoryType)
}
