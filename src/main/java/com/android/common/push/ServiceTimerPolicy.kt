package com.android.common.push

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Policy that enables the service timer and sets its tick interval.
 */
public data class ServiceTimerPolicy(val enabled: Boolean = true, val interval: Duration = 15.toDuration(DurationUnit.MINUTES)) {
    /**
     * Intervals under one millisecond would truncate to a zero delay and tick continuously, so
     * they are rejected.
     */
    init { require(interval.isFinite() && interval.inWholeMilliseconds > 0L) { "Service timer interval must be finite and at least one millisecond" } }
}
