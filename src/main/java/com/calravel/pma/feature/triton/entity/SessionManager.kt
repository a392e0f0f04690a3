package com.calravel.pma.feature.triton.entity

import android.util.Log

/** Stand-in for Triton's SDK: a sideband-metadata session that records its state and delivers nothing. */
class SessionManager {
    /**
     * Only one listener is kept; a later set replaces the earlier one.
     */
    private var listener: ((SidebandMetadata, String) -> Unit)? = null

    /** [listener] receives each ad cue with its companion HTML. */
    fun setSessionListener(listener: (SidebandMetadata, String) -> Unit) {
        this.listener = listener
    }

    fun startSession() {
        // Only logs, and checks nothing, so starting without a listener is allowed.
        Log.i(TAG, "session started, listener set: ${listener != null}")
    }

    fun stopSession() {
        Log.i(TAG, "session stopped")
    }

    private companion object {
        const val TAG = "TritonSession"
    }
}
