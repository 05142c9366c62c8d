package com.android.common.push

/**
 * Always returns content; a missing copy must be handled inside, not signalled by null.
 */
interface PushContentProvider { suspend fun resolve(request: PushRequest, candidate: PushCandidate): PushContent }
