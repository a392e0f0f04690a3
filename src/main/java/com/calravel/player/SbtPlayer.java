package com.calravel.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player API: plays the items of an {@link SbtMediaSource} and reports to its listeners.
 * States go IDLE -> PREPARING -> READY -> ENDED.
 */
public abstract class SbtPlayer {
    /** Global settings; {@code sbtPlayerFactoryForLive} makes the engine used for live items. */
    public static final ConfigGlobal GLOBAL_CONFIG = new ConfigGlobal();

    /**
     * READY also covers pause: playWhenReady tells playing from paused.
     */
    public enum PlaybackState { IDLE, PREPARING, READY, ENDED }

    /**
     * Default methods let a listener implement only the callbacks it needs.
     */
    public interface Listener {
        default void onPlayerStateChanged(PlaybackState state, boolean playWhenReady) {}

        /** An item of the source starts. */
        default void onItemTransition(SbtMediaSource source, SbtMediaItem item, int index) {}

        default void onError(SbtPlayerException error) {}

        default void onAdEvent(AdEvent event) {}
    }

    /**
     * Immutable: both fields are set once in the constructor.
     */
    public static final class AdEvent {
        public enum EventType { START, SKIP, CLICK, COMPLETE }

        public enum AdType { PRE, MID, POST }

        private final EventType eventType;
        private final AdType adType;

        public AdEvent(EventType eventType, AdType adType) {
            this.eventType = eventType;
            this.adType = adType;
        }

        public EventType getEventType() {
            return eventType;
        }

        public AdType getAdType() {
            return adType;
        }
    }

    /**
     * Copy-on-write, so a listener may remove itself during a notification without a
     * ConcurrentModificationException.
     */
    protected final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addPlayerListener(Listener listener) {
        // Refuses a second registration of the same listener, which would otherwise receive every
        // callback twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayerListener(Listener listener) {
        listeners.remove(listener);
    }

    /** PREPARING counts as started. */
    public boolean isStarted() {
        PlaybackState state = getPlaybackState();
        // IDLE and ENDED are not started.
        return state == PlaybackState.READY || state == PlaybackState.PREPARING;
    }

    public boolean isPlaying() {
        // READY alone is not enough: a paused player is READY with playWhenReady false.
        return getPlaybackState() == PlaybackState.READY && isPlayWhenReady();
    }

    public abstract boolean isPlayWhenReady();

    public abstract PlaybackState getPlaybackState();

    /** Milliseconds. */
    public abstract long getPosition();

    /**
     * Milliseconds.
     */
    public abstract long getDuration();

    /** Milliseconds buffered ahead of the position. */
    public abstract long getBufferDuration();

    /** Milliseconds behind the live edge. */
    public abstract long getTimeToLive();

    /**
     * Percent, 0 to 100.
     */
    public abstract int getLoadingPercentage();

    public abstract SbtMediaSource getMediaSource();

    public abstract int getCurrentItemIndex();

    public void prepare(SbtMediaSource source) {
        // An empty source yields -1, which SbtPlayerLocal treats as past the end and turns ENDED.
        prepare(source, source.getFirstItemIndex());
    }

    /** A null source only stops the player. */
    public abstract void prepare(SbtMediaSource source, int index);

    /**
     * In SbtPlayerLocal an index outside the source ends playback.
     */
    public abstract void seekToItem(int index);

    public abstract void setPlayWhenReady(boolean playWhenReady);

    public abstract void seekTo(long positionMs);

    public abstract void stop();

    public abstract void next();

    public abstract void previous();

    public abstract void setUseController(boolean useController);
}
