/*
 * Tests for the push config repository and its store. They check that a refresh takes valid
 * parameters and rejects invalid ones one key at a time, and that a new repository reads back the
 * cache file it writes. They also cover migrating legacy documents once, falling back to defaults
 * when the cache schema is not supported, rolling back when a write fails, and sharing one remote
 * fetch among concurrent loads. The first test relies on RemaxFixtures to start Firebase and to
 * serve its values from a file.
 */
package com.android.common.push.remax

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The config repository, its cache file, legacy migration and partial acceptance. */
@RunWith(RobolectricTestRunner::class)
class RemaxConfigRepositoryTest {
    /**
     * The cache file in this application's noBackupFilesDir is the one the legacy test finds and
     * edits.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val defaults = RemaxFixtures.documents
    /**
     * Sets the paid limit to 7, against 5 in the fixture global, so a dailyLimit of 7 shows that
     * the remote or cached value won over the default.
     */
    private val paidLimit7 = """{"natural":{"dailyLimit":3},"paid":{"dailyLimit":7}}"""

    /**
     * Pairs each parameter's source with its update state, so that a single assertEquals checks
     * both.
     */
    private fun sources(result: RemaxConfigResult) = result.parameters.mapValues { it.value.source to it.value.update }

    @Test
    fun refreshAcceptsValidParametersAndCachesThem() = runBlocking {
        // Must run before create; it sets a minimum fetch interval of 0, so each refresh reads the
        // served file again.
        RemaxFixtures.initializeFirebase()
        val repository = RemaxConfigRepository.create(app, defaults, RemaxFixtures.PACKAGE)
        assertEquals(RemaxConfigSource.DEFAULT, repository.load().parameters.getValue("push_global_config").source)

        // The global update is valid; the policy no longer matches the content and is rejected alone.
        RemaxFixtures.serve(RemaxFixtures.encrypted(mapOf("push_global_config" to paidLimit7, "push_policy_config" to RemaxFixtures.POLICY.replace("\"a\"", "\"b\""))))
        val refreshed = repository.refresh()
        assertEquals(RemaxConfigSource.REMOTE to RemaxConfigUpdate.UPDATED, sources(refreshed)["push_global_config"])
        assertEquals(RemaxConfigUpdate.INVALID, refreshed.parameters.getValue("push_policy_config").update)
        assertNotNull(refreshed.parameters.getValue("push_policy_config").error)
        assertEquals(RemaxConfigUpdate.MISSING, refreshed.parameters.getValue("push_content_config").update)
        // The limit of 7 comes from the accepted global even though the policy was rejected, which
        // shows partial acceptance.
        assertEquals(7, refreshed.config(RemaxPushAudience.PAID).strategy.policy.frequency.dailyLimit)

        // A new repository for the same identity reads the cache; a failed fetch keeps it.
        val reopened = RemaxConfigRepository.create(app, defaults, RemaxFixtures.PACKAGE)
        assertEquals(RemaxConfigSource.CACHE, reopened.load().parameters.getValue("push_global_config").source)
        assertEquals(paidLimit7, reopened.load().documents.global)
        // With the server file gone, the next fetch fails, and the cached documents must survive
        // that.
        RemaxFixtures.server.delete()
        val offline = reopened.refresh()
        assertNotNull(offline.fetchError)
        assertEquals(paidLimit7, offline.documents.global)

        // Each key is read separately. The content read throws, and the others come from the
        // fixture documents with the global's "7" turned into "8":
        // {"natural":{"dailyLimit":3},"paid":{"dailyLimit":8}}, so only the paid limit changes.
        val manual = reopened.refreshParameters { key -> if (key == "push_content_config") throw IOException("gone") else RemaxFixtures.documents.copy(global = paidLimit7.replace("7", "8")).let(RemaxConfigStore::toMap).getValue(key) }
        assertEquals(8, manual.config(RemaxPushAudience.PAID).strategy.policy.frequency.dailyLimit)
        // The thrown read marks content INVALID, while global is still accepted with 8.
        assertEquals(RemaxConfigUpdate.INVALID, manual.parameters.getValue("push_content_config").update)
    }

    @Test
    fun legacyDocumentsMigrateAndABadCacheFallsBack() {
        val legacy = defaults.copy(global = paidLimit7)
        // Only global differs from the defaults in the legacy documents. The assertions expect
        // global to come from CACHE while policy stays DEFAULT.
        val migrated = RemaxConfigRepository.create(app, defaults, cacheName = "legacy", legacyCache = { legacy }).load()
        assertEquals(RemaxConfigSource.CACHE, migrated.parameters.getValue("push_global_config").source)
        assertEquals(RemaxConfigSource.DEFAULT, migrated.parameters.getValue("push_policy_config").source)
        // The migrated documents now stand in the cache file, so the legacy source is not asked again.
        val again = RemaxConfigRepository.create(app, defaults, cacheName = "legacy", legacyCache = { error("asked twice") }).load()
        assertEquals(paidLimit7, again.documents.global)
        assertNull(again.cacheError)

        // single() throws unless the cache directory holds exactly one file.
        val cache = File(app.noBackupFilesDir, "push-config-remax").listFiles()!!.single()
        // Changes the stored schema number from 1 to 2, so the next load meets a schema it does
        // not support.
        cache.writeText(cache.readText().replace("\"schema\":1", "\"schema\":2"))
        val unsupported = RemaxConfigRepository.create(app, defaults, cacheName = "legacy").load()
        // The whole cache is dropped, not just some keys: every document returns to its default.
        assertEquals(defaults, unsupported.documents)
        assertEquals("Unsupported config cache schema", unsupported.cacheError!!.message)
    }

    @Test
    fun aFailedWriteRollsTheAcceptedParametersBack() {
        // The storage has no cache to read, and every write fails.
        val storage = object : RemaxConfigStorage {
            override fun read(): String? = null
            override fun write(value: String) = throw IOException("disk full")
        }
        val store = RemaxConfigStore(defaults, storage)
        val result = store.accept(mapOf("push_global_config" to Result.success(paidLimit7)))
        // The accepted global value is undone, so its source stays DEFAULT and its update is
        // STORAGE_FAILED.
        assertEquals(RemaxConfigSource.DEFAULT to RemaxConfigUpdate.STORAGE_FAILED, sources(result)["push_global_config"])
        assertEquals(defaults, result.documents)
        assertEquals("disk full", result.cacheError!!.message)
    }

    @Test
    fun concurrentLoadsShareOneFetchUntilARefresh() = runBlocking {
        var fetches = 0
        // The gate holds every fetch open until it completes, so the three initialize calls
        // overlap.
        val gate = CompletableDeferred<Unit>()
        val backend = object : RemoteConfigBackend {
            override suspend fun fetchAndActivate(): Boolean { fetches++; gate.await(); return true }
            override fun activatedValues() = mapOf("push_global_config" to RemotePushParameter("{}", RemoteValueSource.REMOTE))
        }
        val shared = SharedRemoteFetch(backend, CoroutineScope(Dispatchers.Default))
        val waiting = (1..3).map { async(Dispatchers.Default) { shared.initialize() } }
        // Waits until at least one caller is inside fetchAndActivate before releasing the gate.
        while (fetches == 0) Thread.sleep(5)
        gate.complete(Unit)
        // All three callers get one equal result, and only one fetch ran for them.
        assertEquals(1, waiting.map { it.await() }.distinct().size)
        assertEquals(1, fetches)
        // A later initialize returns the same result at revision 1 without fetching; refresh
        // forces a second fetch and raises the revision to 2.
        assertEquals(1L, shared.initialize().revision)
        assertEquals(2L, shared.refresh().revision)
        assertEquals(2, fetches)
    }
}
