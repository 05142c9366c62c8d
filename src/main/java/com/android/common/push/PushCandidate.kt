package com.android.common.push

/** An event that may become a push. */
data class PushCandidate(
    val data: Any? = null,
    val attributes: Map<String, String> = emptyMap(),
    val onceKey: String? = null,
    val content: PushContent? = null,
)
