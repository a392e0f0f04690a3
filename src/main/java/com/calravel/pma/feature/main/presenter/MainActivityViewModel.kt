/*
 * Decides in its constructor which startup prompts MainActivity should show, setting each into its
 * own OneShot live data for the activity to observe. The activity reports the
 * notification-permission answer back through the two onUser methods. The triggers are changed
 * push-messaging topics, a membership ending within 30 days, and a first-time notification
 * permission request on Android 13 and later.
 */
package com.calravel.pma.feature.main.presenter

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.calravel.App
import com.calravel.messaging.CloudMessaging
import com.calravel.pma.feature.pbs.mm.PbsMembership
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/** The prompts MainActivity shows at start; each fires at most once per view model. */
@HiltViewModel
class MainActivityViewModel @Inject constructor(
    @ApplicationContext context: Context,
    cloudMessaging: CloudMessaging
) : ViewModel() {
    val showFcmTopicChangedDialog = OneShot<Unit>()
    val showPbsExpirationPrompt = OneShot<ZonedDateTime>()
    val showNotificationSettingsPrompt = OneShot<Unit>()
    val requestNotificationPermissions = OneShot<Unit>()

    init {
        if (cloudMessaging.topicsChangedSinceLastRun()) showFcmTopicChangedDialog.value = Unit
        PbsMembership.expiresAt?.let {
            // An expiry already past also passes isBefore. With 30 days, an expiry 10 days away
            // prompts and one 40 days away does not.
            if (it.isBefore(ZonedDateTime.now().plusDays(PBS_EXPIRY_WARNING_DAYS))) showPbsExpirationPrompt.value = it
        }
        val prefs = App.getSettings().prefs()
        // On API 33 (TIRAMISU) and later, posting notifications needs a runtime permission.
        if (SDK_INT >= TIRAMISU && !NotificationManagerCompat.from(context).areNotificationsEnabled()
            && !prefs.getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false)
        ) {
            // The flag is stored before asking, so this request is made only once for these
            // preferences, whatever the user answers.
            prefs.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true).apply()
            requestNotificationPermissions.value = Unit
        }
    }

    fun onUserAcceptsNotificationPermission() {
        // Granted: notifications can be posted, nothing more to ask.
    }

    /**
     * A denial sets the settings prompt instead.
     */
    fun onUserDeniesNotificationPermission() {
        showNotificationSettingsPrompt.value = Unit
    }

    /** Delivers a value once, so a re-created activity does not show the same prompt again. */
    class OneShot<T> : MutableLiveData<T>() {
        /**
         * pending is set by every setValue and cleared by the first wrapped observer that takes
         * it. A new value is delivered again, but re-observing the old value delivers nothing.
         */
        private val pending = AtomicBoolean(false)

        /**
         * Each registration wraps its observer. With several observers, only the first to run
         * receives a given value.
         */
        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) =
            super.observe(owner) { if (pending.compareAndSet(true, false)) observer.onChanged(it) }

        /**
         * postValue in LiveData ends in setValue on the main thread, so posted values also mark
         * pending.
         */
        override fun setValue(value: T?) {
            pending.set(true)
            super.setValue(value)
        }
    }

    private companion object {
        const val KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested"
        const val PBS_EXPIRY_WARNING_DAYS = 30L
    }
}
