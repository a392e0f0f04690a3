package com.calravel.pma.feature.pbs.mm

import java.time.ZonedDateTime

/**
 * Stand-in for the PBS membership service (Passport / MVault): it reports no membership, so no
 * expiry, unless a test sets one.
 */
object PbsMembership {
    /** When the user's membership expires; null when there is none. */
    var expiresAt: ZonedDateTime? = null
}
