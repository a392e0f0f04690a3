package com.calravel.pma.feature.player;

import android.view.ViewGroup;

import com.calravel.App;
import com.calravel.R;
import com.calravel.component.OnSegmentChangedListener;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaItem;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayerException;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.Stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** The app's audio (and video) service: live stations and on-demand segments. */
public interface Player {
    /** Shared by every ad item; ad items are recognised by this instance. */
    SbtMediaInfo AD_INFO = new SbtMediaInfo("Advertisement", null, null);

    /** Use 'Playback Enqueuer'. */
    @Deprecated
    void setLiveDataAndSwitch(Station station);

    /** Use 'Playback Enqueuer'. */
    @Deprecated
    void setLiveDataAndSwitchIfPlayableAndLiveModeAndIdle(Station station);

    void playVideo(SbtMediaItem item);

    void playOnDemand(Segment segment, String parentCollectionArt, boolean playWhenReady);

    void playLive();

    void play();

    void pause();

    void resume();

    void stop();

    void seekTo(long posMs);

    void seekRelative(long deltaMs);

    boolean isStarted();

    boolean isPlaying();

    boolean isPaused();

    SbtPlayer.PlaybackState getPlaybackState();

    boolean isPlayWhenReady();

    long getPosition();

    long getDuration();

    long getTimeToLive();

    Long getAvailableSeekDuration();

    void registerOnTimelineChangeListener(OnTimelineChangeListener l);

    void unregisterOnTimelineChangeListener(OnTimelineChangeListener l);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    Station getStation();

    /** Should be removed from this model. */
    @Deprecated
    Station getCurrentlyPlayingStation();

    boolean isRemoteSessionEnabled();

    void disconnectRemote();

    void setVisualOutContainer(ViewGroup root);

    int getBufferedPercentage();

    @Deprecated
    SbtPlayer getUnderlyingLocalPlayer();

    void skipToNext();

    void skipToPrevious();

    void setUseController(boolean useController);

    SgRewind.SkipStatus getSgRewindSkipStatus();

    void playSgRewindNext();

    void playSgRewindPrev();

    Stream getStream();

    Segment getSegment();

    boolean wasStationAudioStarted(int stationId);

    void setStationAudioStarted(int stationId);

    void setOnSegmentChangeListener(OnSegmentChangedListener listener);

    void setSegments(Collection<Segment> segments, String parentCollectionArt);

    boolean isLiveMode();

    default boolean isOnDemandMode() {
        return !isLiveMode();
    }

    void addIcyMetadataListener(IcyReader.OnMetadataListener listener);

    void removeIcyMetadataListener(IcyReader.OnMetadataListener listener);

    /** A message for the user; details are MediaPlayer error extras when the engine gave one. */
    static String getUiErrorMessage(SbtPlayerException error) {
        Object details = error.getDetails();
        boolean network = error.getCause() instanceof IOException
                || Integer.valueOf(-1004).equals(details) // MediaPlayer.MEDIA_ERROR_IO
                || Integer.valueOf(-110).equals(details); // MEDIA_ERROR_TIMED_OUT
        return App.ctx().getString(network ? R.string.player_error_network : R.string.player_error);
    }

    interface Callback extends SbtPlayer.Listener {
        default void onSwitchToLive(Station station) {}

        default void onSwitchToOnDemand(Segment segment) {}

        default void onSgRewindShiftChanged(int shiftSeconds) {}

        default void onPrerollStarted() {}

        /** Passes every call on to the callbacks added, in order. */
        final class Composite implements Callback {
            private final List<Callback> callbacks = new ArrayList<>();

            public synchronized void add(Callback callback) {
                callbacks.add(callback);
            }

            public synchronized void remove(Callback callback) {
                callbacks.remove(callback);
            }

            private void each(Consumer<Callback> call) {
                List<Callback> copy;
                synchronized (this) {
                    copy = new ArrayList<>(callbacks);
                }
                for (Callback callback : copy) {
                    call.accept(callback);
                }
            }

            @Override
            public void onSwitchToLive(Station station) {
                each(c -> c.onSwitchToLive(station));
            }

            @Override
            public void onSwitchToOnDemand(Segment segment) {
                each(c -> c.onSwitchToOnDemand(segment));
            }

            @Override
            public void onSgRewindShiftChanged(int shiftSeconds) {
                each(c -> c.onSgRewindShiftChanged(shiftSeconds));
            }

            @Override
            public void onPrerollStarted() {
                each(Callback::onPrerollStarted);
            }

            @Override
            public void onPlayerStateChanged(SbtPlayer.PlaybackState state, boolean playWhenReady) {
                each(c -> c.onPlayerStateChanged(state, playWhenReady));
            }

            @Override
            public void onItemTransition(SbtMediaSource source, SbtMediaItem item, int index) {
                each(c -> c.onItemTransition(source, item, index));
            }

            @Override
            public void onError(SbtPlayerException error) {
                each(c -> c.onError(error));
            }

            @Override
            public void onAdEvent(SbtPlayer.AdEvent event) {
                each(c -> c.onAdEvent(event));
            }
        }
    }

    interface OnTimelineChangeListener {
        void onTimelineChanged(long position, long duration, long buffer);
    }
}
