/*
 * Lets media browser clients browse and play the app's stations, programs and segments through one
 * media session. onCreate builds a MediaUriDispatcher over MediaBackendImpl, which routes media
 * ids (URIs under BASE_URI) to the annotated MediaBackend methods. Browse requests go from
 * onLoadChildren to the dispatcher. Play requests arrive through the session callback, which hands
 * them to the dispatcher with onError for failures. Transport controls go straight to the app's
 * player. The session lives from onCreate to onDestroy, so dispatcher and session must be set in
 * onCreate before any client call arrives.
 */
package com.calravel.pma.feature.player.service

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.calravel.App
import com.calravel.pma.feature.player.service.dispatcher.MediaUriDispatcher

/** Lets media browsers (cars, watches) browse the stations, programs and segments and play them. */
class MediaBrowserService : MediaBrowserServiceCompat() {
    private lateinit var session: MediaSessionCompat
    private lateinit var dispatcher: MediaUriDispatcher
    /**
     * Created with the service, before onCreate, but its play methods use the lateinit dispatcher
     * and session, so they work only once onCreate has run.
     */
    val callback: MediaSessionCompat.Callback = SessionCallback()

    override fun onCreate() {
        super.onCreate()
        dispatcher = MediaUriDispatcher(MediaBackend::class.java, MediaBackendImpl(), BASE_URI) {
            BASE_URI.buildUpon().appendPath("search").appendQueryParameter("query", it).build()
        }
        session = MediaSessionCompat(this, TAG)
        session.setCallback(callback)
        session.isActive = true
        // Browser clients reach this session's transport controls through the token set here.
        sessionToken = session.sessionToken
    }

    /**
     * Every client gets the same root, BASE_URI with no extras, whatever its package or uid.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(BASE_URI.toString(), null)

    override fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) =
        dispatcher.requestMediaItems(parentId, result)

    override fun onDestroy() {
        session.release()
        super.onDestroy()
    }

    /**
     * Failures show to clients as STATE_ERROR at position 0 and speed 0, with the exception's
     * message, which may be null.
     */
    private fun onError(e: Throwable) = session.setPlaybackState(
        PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
            .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, e.message)
            .build()
    )

    /**
     * Inner so that it can reach the service's dispatcher and its onError.
     */
    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) =
            dispatcher.requestPlaybackForId(mediaId, ::onError)

        override fun onPlayFromSearch(query: String, extras: Bundle?) =
            dispatcher.requestPlaybackForSearch(query, ::onError)

        override fun onPlay() = App.ctx().player().play()

        override fun onPause() = App.ctx().player().pause()

        override fun onSkipToNext() = App.ctx().player().skipToNext()

        override fun onSkipToPrevious() = App.ctx().player().skipToPrevious()

        override fun onStop() = App.ctx().player().stop()
    }

    companion object {
        private const val TAG = "MediaBrowserService"

        /** The root media id; every media id is a path under it (see MediaBackend). */
        val BASE_URI: Uri = Uri.parse("media://com.calravel")
    }
}
