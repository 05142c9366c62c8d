/*
 * Chooses content for a request and candidate; the default reuses candidate data that is already a
 * selection, otherwise it returns all defaults.
 */
package com.android.common.push

fun interface PushContentSelector {
    fun select(request: PushRequest, candidate: PushCandidate): PushContentSelection

    companion object {
        val DEFAULT: PushContentSelector = PushContentSelector { _, candidate ->
            candidate.data as? PushContentSelection ?: PushContentSelection()
        }
    }
}
