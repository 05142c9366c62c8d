/*
 * Keeps push configuration documents in a per-app cache file and refreshes them from a remote
 * snapshot or from a per-key reader. Each refresh builds one Result per key, so one failing key
 * reaches RemaxConfigStore.accept as a failure and does not abort the others. A Mutex serializes
 * both refresh paths, which run on Dispatchers.IO, while load reads the store without the lock.
 * The companion create builds the file-backed storage and fetches through
 * PushConfigRemax.refreshRemote.
 */
package com.android.common.push.remax

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class RemaxConfigRepository internal constructor(
    private val store: RemaxConfigStore,
    private val fetch: suspend () -> RemaxRemoteSnapshot,
    private val packageName: String,
) {
    /**
     * Keeps refresh and refreshParameters from running store.accept at the same time; load does
     * not take it.
     */
    private val mutex = Mutex()

    fun load(): RemaxConfigResult = store.load()

    suspend fun refresh(
        snapshot: RemaxRemoteSnapshot? = null,
    ): RemaxConfigResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            // A snapshot passed in by the caller skips the fetch; otherwise fetch runs while the
            // lock is held.
            val remote = snapshot ?: fetch()
            val candidates = RemaxPushParameter.entries.associate { parameter ->
                parameter.key to try {
                    Result.success(remote.json(packageName, parameter, fallbackUrl = true))
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    Result.failure(error)
                }
            }
            // remote.error is passed on, so the store sees a fetch-level error next to the
            // per-parameter results.
            store.accept(candidates, remote.error)
        }
    }

    suspend fun refreshParameters(
        read: suspend (String) -> String,
    ): RemaxConfigResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Reads each key in RemaxConfigStore.keys in turn; a failed read becomes a failure
            // entry for that key only.
            val values = RemaxConfigStore.keys.associateWith { key ->
                try {
                    Result.success(read(key))
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    Result.failure(error)
                }
            }
            store.accept(values)
        }
    }

    companion object {
        fun create(
            context: Context,
            defaults: RemaxPushDocuments,
            packageName: String = context.packageName,
            firebaseAppName: String? = null,
            cacheName: String = "default",
            legacyCache: (() -> RemaxPushDocuments?)? = null,
            prepare: (RemaxPushDocuments) -> RemaxPushDocuments = { it },
            validate: (RemaxPushDocuments) -> Unit = {},
        ): RemaxConfigRepository {
            // A blank cacheName throws IllegalArgumentException before any file is touched.
            require(cacheName.isNotBlank())
            val appContext = context.applicationContext
            // The identity differs by host package, Firebase app name ("[DEFAULT]" when null),
            // target package and scope, so each combination gets its own cache file.
            val identity = JSONObject()
                .put("host", appContext.packageName)
                .put("firebase", firebaseAppName ?: "[DEFAULT]")
                .put("package", packageName)
                .put("scope", cacheName)
                .toString()
            // SHA-256 yields 32 bytes and each is formatted as two hex digits, so the file name is
            // 64 hex characters plus ".json".
            val cacheKey = MessageDigest.getInstance("SHA-256")
                .digest(identity.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            val file = AtomicFile(
                File(
                    appContext.noBackupFilesDir,
                    "push-config-remax/$cacheKey.json",
                ),
            )
            val storage = object : RemaxConfigStorage {
                // A missing file returns null, meaning nothing is cached yet; other read errors
                // propagate to the caller.
                override fun read(): String? = try {
                    file.openRead().bufferedReader().use { it.readText() }
                } catch (_: FileNotFoundException) {
                    null
                }

                override fun write(value: String) {
                    file.baseFile.parentFile?.mkdirs()
                    // AtomicFile writes to a separate file and finishWrite swaps it in, so a
                    // failure partway through leaves the previous cache readable. failWrite drops
                    // the partial output before the error is rethrown.
                    val output = file.startWrite()
                    try {
                        output.write(value.toByteArray(Charsets.UTF_8))
                        file.finishWrite(output)
                    } catch (error: Exception) {
                        file.failWrite(output)
                        throw error
                    }
                }
            }
            return RemaxConfigRepository(
                store = RemaxConfigStore(
                    defaults = defaults,
                    storage = storage,
                    prepare = prepare,
                    validate = validate,
                    legacyCache = legacyCache,
                ),
                fetch = { PushConfigRemax.refreshRemote(firebaseAppName) },
                packageName = packageName,
            )
        }
    }
}
