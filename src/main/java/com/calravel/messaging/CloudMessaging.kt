package com.calravel.messaging

import android.content.Context
import com.calravel.App
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The push topics the station offers and those the user subscribed to (kept across runs). */
@Singleton
class CloudMessaging @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("cloud_messaging", Context.MODE_PRIVATE)

    val offeredTopics: List<String>
        get() = App.ctx().model().topics

    fun isSubscribed(topic: String) = topic in subscribed()

    fun subscribe(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
        // Saves a new set rather than the one getStringSet returned, which must not be modified; a
        // repeated topic collapses into one entry.
        saveSubscribed(subscribed() + topic)
    }

    fun unsubscribe(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        saveSubscribed(subscribed() - topic)
    }

    /** A new token starts with no subscriptions on the push server: subscribe the kept topics again. */
    fun onFcmNewToken() {
        // Re-subscribes every kept topic, including ones the configuration may no longer offer.
        subscribed().forEach(FirebaseMessaging.getInstance()::subscribeToTopic)
    }

    /** Whether the offered topics differ from those of the last run; remembers the current ones. */
    fun topicsChangedSinceLastRun(): Boolean {
        // Without a loaded configuration there is nothing to compare.
        if (!App.ctx().model().isLoaded) return false
        // Joined in order, so a mere reordering of the same topics counts as a change.
        val current = offeredTopics.joinToString("\n")
        val last = prefs.getString(KEY_OFFERED, null)
        // Stored before comparing, so a second call in the same run returns false.
        prefs.edit().putString(KEY_OFFERED, current).apply()
        // On the first run nothing is stored yet, which is not reported as a change.
        return last != null && last != current
    }

    private fun subscribed(): Set<String> = prefs.getStringSet(KEY_SUBSCRIBED, null) ?: emptySet()

    private fun saveSubscribed(topics: Set<String>) = prefs.edit().putStringSet(KEY_SUBSCRIBED, topics).apply()

    private companion object {
        const val KEY_SUBSCRIBED = "subscribed_topics"
        const val KEY_OFFERED = "offered_topics"
    }
}
