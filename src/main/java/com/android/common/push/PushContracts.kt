/*
 * The snapshot helpers copy each policy and rebuild its nested lists, sets and maps as new
 * collections, so later changes to the source collections do not reach the snapshot.
 */
package com.android.common.push

internal fun FrequencyPolicy.snapshot(): FrequencyPolicy = copy(
    rollingWindows = rollingWindows.toList()
)

internal fun PushPolicy.snapshot(): PushPolicy = copy(
    quietHours = quietHours.toList(),
    frequency = frequency.snapshot(),
    groupFrequencies = groupFrequencies.mapValues { (_, policy) -> policy.snapshot() }
)

internal fun PushTypePolicy.snapshot(): PushTypePolicy = copy(
    sources = sources.toSet(),
    frequency = frequency.snapshot(),
    frequencyGroupIds = frequencyGroupIds.toSet()
)

internal fun PushEventListener.emit(event: PushEvent) {
    // Any exception the listener throws is caught and dropped, so a failing listener cannot break
    // the caller.
    runCatching { onEvent(event) }
}
