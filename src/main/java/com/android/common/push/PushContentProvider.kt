package com.android.common.push

/**
 * Resolves the content of a request; null means no copy matches, and the push is skipped as
 * content_missing.
 */
interface PushContentProvider { suspend fun resolve(request: PushRequest, candidate: PushCandidate): PushContent? }
