/*
 * Result of interception: either an allowed candidate or a rejection reason.
 */
package com.android.common.push

sealed interface PushInterception {
    data class Allow(val candidate: PushCandidate) : PushInterception
    data class Reject(val reason: String) : PushInterception
}
