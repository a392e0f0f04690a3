/*
 * Holds the process-wide services and helpers that the rest of the app reaches through static
 * calls. onCreate stores this object as the static instance, so ctx(), getSettings(), toast(),
 * close() and getAudioService() work only after it has run. onCreate then counts the start,
 * restores the saved live player type, creates the notification channel, sets up the image loader
 * and counts started activities. The model, player and other services are each created on first
 * request by synchronized getters that lock this same object. player() builds PlayerImpl from
 * several of the other getters.
 */
package com.calravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.calravel.commons.android.app.BaseApp;
import com.calravel.component.UnderwritingManager;
import com.calravel.messaging.MessagingService;
import com.calravel.model.MetricsModel;
import com.calravel.model.Model;
import com.calravel.pma.common.uid.AppUidProvider;
import com.calravel.pma.core.navigation.Navigation;
import com.calravel.pma.feature.nowplaying.data.NpService;
import com.calravel.pma.feature.nowplaying.entity.NowPlayingService;
import com.calravel.pma.feature.player.Player;
import com.calravel.pma.feature.player.data.PlayerImpl;
import com.calravel.pma.feature.player.entity.LivePlayerFactoryType;
import com.calravel.pma.feature.player.interactor.LivePlayerFactoryTypeGateway;
import com.calravel.service.StationsCacheService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import javax.inject.Inject;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp(BaseApp.class)
public class App extends Hilt_App {

    /**
     * Builds extra names under one prefix. For example, keys.extra("id") gives
     * "com.calravel.extra.id".
     */
    public static final Keys keys = new Keys();

    private static App instance;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so it counts
     * activities that are started and not yet stopped. When A opens B, the count goes 1 (A
     * started), then 2 (B started), then 1 (A stopped), so isForeground stays true through the
     * switch.
     */
    private static int startedActivities;

    /**
     * Filled in by Hilt during super.onCreate(), so it is null before that call in onCreate.
     */
    @Inject
    public LivePlayerFactoryTypeGateway livePlayerFactoryTypeGateway;

    private Settings settings;
    private Model model;
    private Player player;
    private NowPlayingService nowPlaying;
    private StationsCacheService stationCacheService;
    private MetricsModel metrics;
    private UnderwritingManager underwritingManager;
    private Navigation navigation;

    /**
     * Returns null until onCreate has assigned it. Every static helper below dereferences it.
     */
    public static App ctx() {
        return instance;
    }

    /**
     * Creates the player and its dependencies on the first call.
     */
    public static Player getAudioService() {
        return ctx().player();
    }

    public static Settings getSettings() {
        return ctx().settings;
    }

    public static void toast(@StringRes int res) {
        Toast.makeText(ctx(), res, Toast.LENGTH_SHORT).show();
    }

    public static void toast(CharSequence text) {
        Toast.makeText(ctx(), text, Toast.LENGTH_SHORT).show();
    }

    /** Asks the parts that listen for it (the player) to shut down. */
    public static void close() {
        // Goes through BaseApp.sendLocalBroadcast. Delivery is posted to the main thread and
        // reaches only local receivers whose filter lists this action.
        ctx().sendLocalBroadcast(new Intent("close-application-event"));
    }

    /** True while some activity of the app is started. */
    public static boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        instance = this;
        // Created before super.onCreate(), so getSettings() already works while the base classes
        // initialise.
        settings = new Settings(this);
        // Hilt injects the fields here, so the gateway is used only after this line.
        super.onCreate();
        // onCreate runs once per process, so this counts process starts. The first start stores 1.
        settings.incrementStartsCount();
        // The value is null until a type has been saved. In that case the gateway is not touched.
        // Otherwise the saved name is turned back into the type with valueOf.
        String livePlayerType = settings.getLivePlayerType();
        if (livePlayerType != null) {
            livePlayerFactoryTypeGateway.set(LivePlayerFactoryType.valueOf(livePlayerType));
        }
        // Creates the channel at startup, before any notification can be posted to it.
        MessagingService.createNotificationChannel(this);
        // Images that are loading, missing or failed show the plain placeholder.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.placeholder_image)
                .showImageForEmptyUri(R.drawable.placeholder_image)
                .showImageOnFail(R.drawable.placeholder_image).build();
        // Sets up the shared ImageLoader once per process. Every display call that passes no
        // options of its own uses the defaults built above.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(imageOptions).build());
        // Only start and stop change the count. The other callbacks are required by the interface
        // and do nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { startedActivities++; }
            @Override public void onActivityStopped(Activity a) { startedActivities--; }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * The getters below are synchronized on this App, so concurrent first calls still create a
     * single instance each.
     */
    public synchronized Model model() {
        if (model == null) model = new Model();
        return model;
    }

    /**
     * The nested getter calls take the same lock again, which Java allows. Both nowPlaying() calls
     * return the same instance, so the NpService wraps the service that the player also holds.
     */
    public synchronized Player player() {
        if (player == null) {
            player = new PlayerImpl(this, new AppUidProvider(this), stationCacheService(), nowPlaying(),
                    new NpService(nowPlaying()), model(), getUnderwritingManager(), metrics());
        }
        return player;
    }

    public synchronized NowPlayingService nowPlaying() {
        if (nowPlaying == null) nowPlaying = new NowPlayingService();
        return nowPlaying;
    }

    public synchronized StationsCacheService stationCacheService() {
        if (stationCacheService == null) stationCacheService = new StationsCacheService();
        return stationCacheService;
    }

    public synchronized MetricsModel metrics() {
        if (metrics == null) metrics = new MetricsModel();
        return metrics;
    }

    public synchronized UnderwritingManager getUnderwritingManager() {
        if (underwritingManager == null) underwritingManager = new UnderwritingManager();
        return underwritingManager;
    }

    public synchronized Navigation getNavigation() {
        if (navigation == null) navigation = new Navigation();
        return navigation;
    }

    /**
     * Stateless; one shared instance is exposed as App.keys.
     */
    public static final class Keys {
        public String extra(String name) {
            return "com.calravel.extra." + name;
        }
    }
}
