package com.android.common.push.remax

import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Keeps only the parameters remax knows about and those whose key starts with the "rem_" prefix.
 */
internal fun pushSnapshotValues(values: Map<String, RemotePushParameter>): Map<String, RemotePushParameter> =
    values.filterKeys { key ->
        RemaxPushParameter.entries.any { it.key == key } || key.startsWith("rem_")
    }

/**
 * Suspends until the task completes; a cancelled task cancels the caller, and a failure without an
 * exception is reported as an IllegalStateException.
 */
internal suspend fun <T> Task<T>.awaitResult(): T =
    suspendCancellableCoroutine { continuation ->
        addOnCompleteListener(Executor(Runnable::run)) { task ->
            when {
                task.isCanceled -> continuation.cancel()
                task.isSuccessful -> continuation.resume(task.result)
                else -> continuation.resumeWithException(task.exception ?: IllegalStateException("Firebase task failed"))
            }
        }
    }
