/*
 * Reads and writes named values in the private SharedPreferences file "settings". Each getter
 * returns a fixed default when its key is absent: null, 0, or the config_base_url resource for the
 * base URL. Each setter writes with apply(), so the new value can be read back at once while the
 * disk write happens in the background.
 */
package com.calravel;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's and the app's own settings, kept in the SharedPreferences "settings". */
public class Settings {
    private static final String APP_VERSION = "appVersion";
    private static final String RATE_DIALOG_COUNTER = "rateDialogCounter";
    private static final String RATE_DIALOG_LAST_SHOW_TIME = "rateDialogLastShowTime";
    private static final String STARTS_COUNT = "startsCount";
    private static final String BASE_URL = "baseUrl";
    private static final String LIVE_PLAYER_TYPE = "livePlayerType";

    private final Context context;
    private final SharedPreferences prefs;

    public Settings(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Gives callers direct access to keys that have no getter or setter here.
     */
    public SharedPreferences prefs() {
        return prefs;
    }

    public String getAppVersion() {
        return prefs.getString(APP_VERSION, null);
    }

    public void setAppVersion(String version) {
        prefs.edit().putString(APP_VERSION, version).apply();
    }

    public int getRateDialogCounter() {
        return prefs.getInt(RATE_DIALOG_COUNTER, 0);
    }

    public void setRateDialogCounter(int counter) {
        prefs.edit().putInt(RATE_DIALOG_COUNTER, counter).apply();
    }

    /**
     * Returns 0 when the dialog has never been shown.
     */
    public long getRateDialogLastShowTime() {
        return prefs.getLong(RATE_DIALOG_LAST_SHOW_TIME, 0);
    }

    public void setRateDialogLastShowTime(long time) {
        prefs.edit().putLong(RATE_DIALOG_LAST_SHOW_TIME, time).apply();
    }

    public int getStartsCount() {
        return prefs.getInt(STARTS_COUNT, 0);
    }

    /**
     * Reads the current count, which is 0 when absent, and stores it plus one. On a fresh install
     * the first call stores 1.
     */
    public void incrementStartsCount() {
        prefs.edit().putInt(STARTS_COUNT, getStartsCount() + 1).apply();
    }

    /** Base address of the station server, ends with '/'. */
    public String getBaseUrl() {
        // Falls back to the config_base_url resource whenever no value is stored. Calling
        // setBaseUrl(null) removes the key, because a null putString acts as remove, so the
        // resource default applies again.
        return prefs.getString(BASE_URL, context.getString(R.string.config_base_url));
    }

    public void setBaseUrl(String url) {
        prefs.edit().putString(BASE_URL, url).apply();
    }

    /** The name of the chosen live player type (LivePlayerFactoryType), null while none is chosen. */
    public String getLivePlayerType() {
        return prefs.getString(LIVE_PLAYER_TYPE, null);
    }

    /**
     * Passing null removes the key, so getLivePlayerType returns null again.
     */
    public void setLivePlayerType(String type) {
        prefs.edit().putString(LIVE_PLAYER_TYPE, type).apply();
    }
}
