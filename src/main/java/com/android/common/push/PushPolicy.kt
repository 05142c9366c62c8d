/*
 * Holds immutable push settings whose defaults are: enabled, no quiet hours, the system time zone,
 * a 5,000 ms same-type duplicate window and no first-install delay.
 */
package com.android.common.push

import java.time.ZoneId

/**
 * Immutable push policy.
 */
data class PushPolicy(
    val enabled: Boolean = true,
    val quietHours: List<QuietHours> = emptyList(),
    val zoneId: ZoneId = ZoneId.systemDefault(),
    val frequency: FrequencyPolicy = FrequencyPolicy(),
    val sameTypeDuplicateWindowMillis: Long = 5_000L,
    val groupFrequencies: Map<String, FrequencyPolicy> = emptyMap(),
    val firstInstallDelayMinutes: Int = 0,
) {
    init {
        // Each require throws IllegalArgumentException, so no invalid policy is built; zero passes
        // both numeric checks.
        require(firstInstallDelayMinutes >= 0) { "First-install delay must be non-negative" }
        require(sameTypeDuplicateWindowMillis >= 0)
        require(groupFrequencies.keys.none(String::isBlank)) { "Group IDs must not be blank" }
    }
}
