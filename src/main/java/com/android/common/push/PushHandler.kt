/*
 * Per-type hooks: intercept lets a request through as a candidate or rejects it, render builds its
 * presentation, and the three notification callbacks do nothing by default.
 */
package com.android.common.push

interface PushHandler {
    suspend fun intercept(request: PushRequest): PushInterception

    suspend fun render(request: PushRequest, candidate: PushCandidate): NotificationPresentation

    fun onBeforeCommit(request: PushRequest, candidate: PushCandidate, key: NotificationKey) = Unit

    fun onPosted(request: PushRequest, candidate: PushCandidate, key: NotificationKey) = Unit

    fun onDiscarded(request: PushRequest, candidate: PushCandidate, key: NotificationKey) = Unit
}
