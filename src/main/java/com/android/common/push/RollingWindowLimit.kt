/*
 * Immutable cap of maxCount events per rolling window, validated on construction.
 */
package com.android.common.push

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Allows at most [maxCount] occurrences within a rolling [window].
 */
public data class RollingWindowLimit(
    val window: Duration,
    val maxCount: Int,
) {
    init {
        // Sub-millisecond or infinite windows throw IllegalArgumentException, e.g. 500
        // microseconds.
        require(window.isFinite() && window >= 1.toDuration(DurationUnit.MILLISECONDS)) {
            "Rolling window must be finite and at least one millisecond"
        }
        // Zero is accepted.
        require(maxCount >= 0) { "Rolling window count must be non-negative" }
    }
}
