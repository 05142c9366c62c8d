package com.android.common.push

/**
 * Policy for a single push type: whether it is enabled, which sources it accepts,
 * its frequency limits and the frequency groups it belongs to.
 */
data class PushTypePolicy(
    val enabled: Boolean = true,
    val sources: Set<PushSource> = PushSource.entries.toSet(),
    val frequency: FrequencyPolicy = FrequencyPolicy(),
    val frequencyGroupIds: Set<String> = emptySet(),
) {
    init {
        // Group IDs are only checked for blankness; an empty set passes, so a policy may belong to
        // no frequency group.
        require(frequencyGroupIds.all(String::isNotBlank)) { "Group IDs must not be blank" }
    }
}
