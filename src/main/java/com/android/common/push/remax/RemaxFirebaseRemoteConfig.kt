package com.android.common.push.remax

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Fetches parameters through a [SharedRemoteFetch] that is shared per Firebase Remote Config instance.
 * A failure while resolving the Firebase instance yields an empty snapshot instead of throwing.
 */
class RemaxFirebaseRemoteConfig(
    private val firebaseAppName: String? = null,
) {
    suspend fun initialize(): RemaxRemoteSnapshot = load(initial = true)

    suspend fun refresh(): RemaxRemoteSnapshot = load(initial = false)

    /**
     * Resolving the app, the remote config instance and the shared coordinator happens under one
     * try, so any failure here returns an empty, non-activated snapshot instead of throwing.
     */
    private suspend fun load(initial: Boolean): RemaxRemoteSnapshot {
        val coordinator = try {
            val app = firebaseAppName?.let(FirebaseApp::getInstance) ?: FirebaseApp.getInstance()
            RemaxPushConfigLog.initialize(app.applicationContext)
            val remote = FirebaseRemoteConfig.getInstance(app)
            // The map is a plain mutable map, so lookups and inserts are serialized to keep
            // exactly one coordinator per remote config instance.
            synchronized(coordinators) {
                coordinators.getOrPut(remote) { SharedRemoteFetch(FirebaseConfigBackend(remote), scope) }
            }
        } catch (error: Exception) {
            RemaxPushConfigLog.parameterFetch(activated = false, error = error)
            return RemaxRemoteSnapshot(values = emptyMap(), activated = false, error = error)
        }
        return if (initial) coordinator.initialize() else coordinator.refresh()
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed fetch from cancelling the shared scope that every
         * coordinator uses.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // One coordinator per FirebaseRemoteConfig instance, which is one per Firebase app.
        val coordinators = mutableMapOf<FirebaseRemoteConfig, SharedRemoteFetch>()
    }
}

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
