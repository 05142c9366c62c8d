/*
 * Holds push delivery limits and checks them when constructed, so a daily limit below -1 or a bad
 * gap throws IllegalArgumentException.
 */
package com.android.common.push

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Delivery limits for pushes. */
data class FrequencyPolicy(
    val dailyLimit: Int = -1,
    val minGap: Duration = Duration.ZERO,
    val rollingWindows: List<RollingWindowLimit> = emptyList(),
) {
    init {
        require(dailyLimit >= -1) { "Daily limit must be -1 or non-negative" }
        require(minGap.isFinite() && minGap >= Duration.ZERO) {
            "Push gap must be finite and non-negative"
        }
        // A gap of 500 microseconds is rejected here, while exactly zero still passes.
        require(minGap == Duration.ZERO || minGap >= 1.toDuration(DurationUnit.MILLISECONDS)) {
            "A nonzero push gap must be at least one millisecond"
        }
    }
}
