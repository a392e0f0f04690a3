package com.calravel.pma.common.uid

import android.content.Context
import java.util.UUID

/** Identifiers sent to ad servers; the session id is new in every process. */
class AppUidProvider(context: Context) {
    val sessionUid: String get() = SESSION_UID

    /**
     * The id lives in the companion, so every instance in one process returns the same id.
     */
    private companion object {
        val SESSION_UID = UUID.randomUUID().toString()
    }
}
