package com.calravel.player;

import android.content.Context;

import com.calravel.commons.func.Function;
import com.calravel.player.local.SbtPlayerLocal;

/**
 * The three live engines. ExoPlayer is not part of this build: every engine plays through
 * MediaPlayer; the tweaked one retries a failing stream address once before its fallbacks.
 */
public final class ConfigGlobal {
    /**
     * Every factory passes a non-null engine name, so the players they make play live items
     * themselves instead of handing them on again.
     */
    public static final Function<Context, SbtPlayer> EXO_PLAYER_FACTORY =
            context -> new SbtPlayerLocal(context, "exo", false);
    public static final Function<Context, SbtPlayer> SBT_PLAYER_FACTORY =
            context -> new SbtPlayerLocal(context, "sbt", false);
    /**
     * true: the main address is tried twice before the fallbacks.
     */
    public static final Function<Context, SbtPlayer> SBT_PLAYER_TWEAKED_FACTORY =
            context -> new SbtPlayerLocal(context, "sbt-tweaked", true);

    /** Makes the engine that plays a live item; read each time a live item starts. */
    public Function<Context, SbtPlayer> sbtPlayerFactoryForLive = SBT_PLAYER_FACTORY;
}
