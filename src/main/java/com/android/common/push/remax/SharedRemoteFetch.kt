/*
 * Runs a remote config fetch-and-activate as one coroutine that concurrent callers share, with a
 * mutex deciding whether to reuse or replace the stored request. Each result is a snapshot of
 * values, activation flag, first error and revision.
 */
package com.android.common.push.remax

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SharedRemoteFetch(
    private val backend: RemoteConfigBackend,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    private var latest: Deferred<RemaxRemoteSnapshot>? = null
    private var revision = 0L

    /**
     * Reuses a pending or completed request, so only a cancelled or missing one starts a new
     * fetch.
     */
    suspend fun initialize(): RemaxRemoteSnapshot = load(initial = true)

    /**
     * Joins a pending request but replaces a completed one.
     */
    suspend fun refresh(): RemaxRemoteSnapshot = load(initial = false)

    private suspend fun load(initial: Boolean): RemaxRemoteSnapshot {
        val request = mutex.withLock {
            val current = latest
            // Share the pending request; a refresh also replaces an already completed one.
            if (
                current == null ||
                current.isCancelled ||
                (!initial && current.isCompleted)
            ) {
                // Incremented under the lock, so the first request gets 1 and no two share a
                // value.
                val newRevision = ++revision
                scope.async {
                    var activated = false
                    var failure: Exception? = null
                    try {
                        activated = backend.fetchAndActivate()
                    } catch (error: CancellationException) {
                        // Cancellation propagates; other fetch errors are kept and values are
                        // still read.
                        throw error
                    } catch (error: Exception) {
                        failure = error
                    }

                    val values = try {
                        backend.activatedValues()
                    } catch (error: Exception) {
                        // Keeps the first error; a failed read gives an empty map.
                        failure = failure ?: error
                        emptyMap()
                    }

                    RemaxPushConfigLog.parameterFetch(activated, failure)
                    RemaxRemoteSnapshot(
                        values = values,
                        activated = activated,
                        error = failure,
                        revision = newRevision,
                    )
                }.also { latest = it }
            } else {
                current
            }
        }
        // Awaited outside the lock so other callers can join meanwhile.
        return request.await()
    }
}
