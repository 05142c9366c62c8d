/*
 * Event for one dispatch at a given stage, with an optional request, candidate, reason and error.
 */
package com.android.common.push

data class PushDispatchEvent(
    val stage: PushStage,
    val dispatchId: String,
    val trigger: PushTrigger,
    val request: PushRequest? = null,
    val candidate: PushCandidate? = null,
    val reason: String? = null,
    val error: Throwable? = null
) : PushEvent
