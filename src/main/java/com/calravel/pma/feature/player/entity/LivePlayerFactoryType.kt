package com.calravel.pma.feature.player.entity

/** The engine that plays live streams (see ConfigGlobal). */
enum class LivePlayerFactoryType { EXO, SBT, SBT_TWEAKED }
