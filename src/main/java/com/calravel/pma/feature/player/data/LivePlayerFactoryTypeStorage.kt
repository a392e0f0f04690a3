/*
 * Translates between the live player type enum and the player factory held in the global player
 * config, using a two-way map filled once when the companion object initializes. Reading
 * currentlyUsed looks up the configured factory in the inverse map, so a factory not in the map
 * reads back as null. set writes the mapped factory into the config and saves the enum name in app
 * settings.
 */
package com.calravel.pma.feature.player.data

import android.content.Context
import com.google.common.collect.BiMap
import com.google.common.collect.EnumHashBiMap
import com.calravel.App
import com.calravel.commons.func.Function
import com.calravel.player.ConfigGlobal
import com.calravel.player.SbtPlayer
import com.calravel.pma.feature.player.entity.LivePlayerFactoryType
import com.calravel.pma.feature.player.interactor.LivePlayerFactoryTypeGateway
import javax.inject.Inject

internal class LivePlayerFactoryTypeStorage @Inject constructor() : LivePlayerFactoryTypeGateway {
    override val currentlyUsed: LivePlayerFactoryType?
        get() {
            val factory = SbtPlayer.GLOBAL_CONFIG.sbtPlayerFactoryForLive
            return getPlayerType(factory)
        }

    override fun set(livePlayerFactoryType: LivePlayerFactoryType) {
        // The config change takes effect in memory, and the name saved on the next line records
        // the choice by enum constant name.
        SbtPlayer.GLOBAL_CONFIG.sbtPlayerFactoryForLive = getFactory(livePlayerFactoryType)
        App.getSettings().setLivePlayerType(livePlayerFactoryType.name)
    }

    companion object {
        /**
         * A Guava BiMap refuses one value under two keys, so each factory object can map to only
         * one type.
         */
        private val MAPPING: BiMap<LivePlayerFactoryType, Function<Context, SbtPlayer>> = EnumHashBiMap.create(
                LivePlayerFactoryType::class.java)

        internal fun getFactory(livePlayerFactoryType: LivePlayerFactoryType): Function<Context, SbtPlayer>? {
            return MAPPING[livePlayerFactoryType]
        }

        internal fun getPlayerType(factory: Function<*, *>): LivePlayerFactoryType? {
            // The inverse lookup matches by the factory's equals, and it returns null for any
            // factory not put in the init block.
            return MAPPING.inverse()[factory]
        }

        init {
            MAPPING.put(LivePlayerFactoryType.EXO, ConfigGlobal.EXO_PLAYER_FACTORY)
            MAPPING.put(LivePlayerFactoryType.SBT, ConfigGlobal.SBT_PLAYER_FACTORY)
            MAPPING.put(LivePlayerFactoryType.SBT_TWEAKED, ConfigGlobal.SBT_PLAYER_TWEAKED_FACTORY)
        }
    }
}
