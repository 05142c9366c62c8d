/*
 * Describes one push attempt's cause, event id, payload and retry number.
 */
package com.android.common.push

data class PushTrigger(
    val source: PushSource,
    val externalEventId: String? = null,
    val data: Map<String, String> = emptyMap(),
    val retryAttempt: Int = 0,
)
