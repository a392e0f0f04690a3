/*
 * Converts whole days or seconds to milliseconds with TimeUnit: seconds(10) gives 10000, and
 * days(1) gives 86400000.
 */
package com.calravel.rbm.impl;

import java.util.concurrent.TimeUnit;

/** Durations in milliseconds. */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long days(int days) {
        return TimeUnit.DAYS.toMillis(days);
    }

    public static long seconds(int seconds) {
        return TimeUnit.SECONDS.toMillis(seconds);
    }
}
