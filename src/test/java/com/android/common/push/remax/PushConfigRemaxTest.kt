/*
 * Tests PushConfigRemax, which reads three remote push parameters from values that RemaxFixtures
 * serves, both in plain form and encrypted for one package. The first test depends on call order:
 * it installs the log sink and logging, initializes Firebase and serves values before fetching.
 * Each later serve and refresh pair changes what is read, and deleting the served file makes the
 * next refresh fail. The second test parses documents directly, checking the split by audience,
 * the strict shape and keys encrypted inside a document. The third test checks that
 * RemoteParameterCodec round-trips, and that CompatiblePushParameters chooses between an encrypted
 * key and a plain one.
 */
package com.android.common.push.remax

import com.android.common.push.PushSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Fetch the remote parameters and read them for an audience, plain or encrypted. */
@RunWith(RobolectricTestRunner::class)
class PushConfigRemaxTest {
    /**
     * The three parameter names that readGlobal, readPolicy and readContent read, mapped to the
     * plain fixture documents.
     */
    private val plain = mapOf("push_global_config" to RemaxFixtures.GLOBAL, "push_policy_config" to RemaxFixtures.POLICY, "push_content_config" to RemaxFixtures.CONTENT)

    @Test
    fun fetchAndReadPlainAndEncryptedParameters() = runBlocking {
        val logged = mutableListOf<String>()
        // The sink is replaced before logging is initialized, so the log line later expected to
        // mention push_global_config lands in logged.
        RemaxPushConfigLog.write = { logged += it }
        PushConfigRemax.initializeLogging(RuntimeEnvironment.getApplication())
        PushConfigRemax.logEnabled = true
        RemaxFixtures.initializeFirebase()
        // The extra key is served but not kept: the fetched values hold only the three push
        // parameters.
        RemaxFixtures.serve(plain + ("unrelated" to "x"))

        // Concurrent callers share one fetch; a refresh makes a new one.
        val first = (1..3).map { async { PushConfigRemax.initializeRemote() } }.awaitAll()
        assertEquals(1, first.map { it.revision }.distinct().size)
        assertTrue(first[0].activated)
        assertEquals(plain.keys, first[0].values.keys)
        // refreshRemote always fetches again, so the revision rises by one; with the same plain
        // values still served, it reports activated as false.
        val snapshot = PushConfigRemax.refreshRemote()
        assertEquals(first[0].revision + 1, snapshot.revision)
        assertFalse(snapshot.activated)

        // For PAID, the fixture GLOBAL gives a dailyLimit of 5. For NATURAL, type a accepts only
        // MANUAL triggers, and json keeps the raw POLICY text.
        assertEquals(5, PushConfigRemax.readGlobal(snapshot, null, RemaxPushAudience.PAID).getOrThrow()!!.value.policy.frequency.dailyLimit)
        val policy = PushConfigRemax.readPolicy(snapshot, null, RemaxPushAudience.NATURAL).getOrThrow()!!
        assertEquals(setOf(PushSource.MANUAL), policy.value.typePolicies.getValue("a").sources)
        assertEquals(RemaxFixtures.POLICY, policy.json)
        assertEquals(setOf("a"), PushConfigRemax.readContent(snapshot, null).getOrThrow()!!.value.keys)
        // prepare runs before parsing, and its failure is a failed result, not a throw.
        assertTrue(PushConfigRemax.readGlobal(snapshot, null) { error("bad") }.isFailure)

        // The encrypted values differ from those activated before, so this refresh activates; read
        // with the package and no audience, dailyLimit is 3, where PAID gave 5.
        RemaxFixtures.serve(RemaxFixtures.encrypted(plain))
        val encrypted = PushConfigRemax.refreshRemote()
        assertTrue(encrypted.activated)
        assertEquals(3, PushConfigRemax.readGlobal(encrypted, RemaxFixtures.PACKAGE).getOrThrow()!!.value.policy.frequency.dailyLimit)
        // Decrypted for the package, the content parameter equals the plain CONTENT text.
        assertEquals(RemaxFixtures.CONTENT, encrypted.json(RemaxFixtures.PACKAGE, RemaxPushParameter.CONTENT))
        // Without the package, or for another one, the encrypted parameters are not there.
        assertNull(PushConfigRemax.readGlobal(encrypted, null).getOrThrow())
        assertNull(PushConfigRemax.readGlobal(encrypted, "com.other").getOrThrow())
        assertTrue(logged.any { "push_global_config" in it })

        // A fetch that fails keeps the values activated before.
        RemaxFixtures.server.delete()
        // Once the fixture's server file is deleted the fetch fails, so error is set and the
        // values activated before are kept.
        val failed = PushConfigRemax.refreshRemote()
        assertNotNull(failed.error)
        assertEquals(encrypted.values, failed.values)
    }

    @Test
    fun documentsAreSelectedPerAudienceAndDecryptedForTheirPackageOnly() {
        // From a document split by audience, only the PAID part is returned, while a document
        // without that split is returned unchanged.
        assertEquals("""{"dailyLimit":5}""", PushConfigRemax.globalDocument(RemaxFixtures.GLOBAL, RemaxPushAudience.PAID))
        val shared = """{"types":{"a":{"triggers":[]}},"flow":{"priority":[]}}"""
        assertEquals(shared, PushConfigRemax.policyDocument(shared, RemaxPushAudience.PAID))
        // Rejected shapes: a profiles wrapper, a missing audience, an extra top-level key, and an
        // audience given as an array instead of an object.
        val rejected = listOf(
            """{"profiles":{"natural":{},"paid":{}}}""",
            """{"natural":{}}""",
            """{"natural":{},"paid":{},"extra":{}}""",
            """{"natural":{},"paid":[]}""",
        )
        rejected.forEach { raw -> assertThrows(raw, Exception::class.java) { PushConfigRemax.globalDocument(raw) } }
        // Builds one strategy per audience, and for PAID type a accepts both MANUAL and FCM.
        val strategies = PushConfigRemax.parseStrategies(RemaxFixtures.documents)
        assertEquals(setOf(PushSource.MANUAL, PushSource.FCM), strategies.getValue(RemaxPushAudience.PAID).strategy.typePolicies.getValue("a").sources)
        // Only PAID's policy section has the MANUAL and FCM triggers, so the replace gives PAID
        // type b while NATURAL keeps type a, and mismatched type sets are rejected.
        val unmatched = RemaxFixtures.POLICY.replace("""{"types":{"a":{"triggers":["MANUAL","FCM"]}},"flow":{"priority":["a"]}}""", """{"types":{"b":{"triggers":[]}},"flow":{"priority":[]}}""")
        assertThrows(IllegalArgumentException::class.java) { PushConfigRemax.parseStrategies(RemaxFixtures.documents.copy(policy = unmatched)) }

        // Keys and values inside a document may be encrypted too; they open only with their package.
        val codec = RemoteParameterCodec(RemaxFixtures.PACKAGE)
        // Both the key and the value are encrypted for the package, and they open only with that
        // package; a different package throws, and with no package it throws
        // IllegalArgumentException.
        val inner = """{"${codec.encryptedKey("dailyLimit")}":"${codec.encryptedKey("4")}"}"""
        assertEquals(4, PushConfigRemax.parseGlobal(inner, packageName = RemaxFixtures.PACKAGE).policy.frequency.dailyLimit)
        assertThrows(Exception::class.java) { PushConfigRemax.parseGlobal(inner, packageName = "com.other") }
        assertThrows(IllegalArgumentException::class.java) { PushConfigRemax.parseGlobal(inner) }
        // Read from a snapshot for a package, such documents open with that package.
        val types = "\"${codec.encryptedKey("types")}\""
        // The types key inside the policy and content documents is encrypted, and then each whole
        // parameter is encrypted again by RemaxFixtures.encrypted.
        val nested = mapOf("push_global_config" to inner, "push_policy_config" to shared.replace("\"types\"", types), "push_content_config" to RemaxFixtures.CONTENT.replace("\"types\"", types))
        // The snapshot is built directly from REMOTE values and marked activated, with no fetch.
        val snapshot = RemaxRemoteSnapshot(RemaxFixtures.encrypted(nested).mapValues { RemotePushParameter(it.value, RemoteValueSource.REMOTE) }, true)
        runBlocking {
            assertEquals(4, PushConfigRemax.readGlobal(snapshot, RemaxFixtures.PACKAGE).getOrThrow()!!.value.policy.frequency.dailyLimit)
            assertEquals(setOf("a"), PushConfigRemax.readPolicy(snapshot, RemaxFixtures.PACKAGE).getOrThrow()!!.value.typePolicies.keys)
            assertEquals(setOf("a"), PushConfigRemax.readContent(snapshot, RemaxFixtures.PACKAGE).getOrThrow()!!.value.keys)
        }
        // A whole content document encrypted as one string parses with its package.
        val content = codec.encryptedKey(RemaxFixtures.CONTENT)
        assertEquals(setOf("a"), PushConfigRemax.parseContent(content, RemaxFixtures.PACKAGE).keys)
    }

    @Test
    fun theCodecRoundTripsAndTheEncryptedKeyWins() = runBlocking {
        val codec = RemoteParameterCodec(RemaxFixtures.PACKAGE)
        val text = "推送 🚀 \u0000 end"
        // encryptedKey is deterministic, and it round-trips text containing Chinese characters, an
        // emoji and a NUL character through both plainKey and value.
        assertEquals(codec.encryptedKey(text), codec.encryptedKey(text))
        assertEquals(text, codec.plainKey(codec.encryptedKey(text)))
        assertEquals(text, codec.value(codec.encryptedKey(text)))
        assertEquals("plain", codec.plainKey("plain"))
        // plainKey passes plain text through unchanged, while checkedValue returns null for it.
        assertNull(codec.checkedValue("plain"))
        val foreign = RemoteParameterCodec("com.other").encryptedKey(text)
        // Ciphertext from another package passes through value unchanged and still looks like
        // ciphertext, yet checkedValue throws on it.
        assertEquals(foreign, codec.value(foreign))
        assertTrue(codec.isCiphertextCandidate(foreign))
        assertThrows(Exception::class.java) { codec.checkedValue(foreign) }

        val key = "push_global_config"
        // Reads the plain parameter name through CompatiblePushParameters over an in-memory map,
        // for the package's codec.
        fun read(vararg entries: Pair<String, RemotePushParameter>) = runBlocking {
            val values = entries.toMap()
            CompatiblePushParameters(object : RemotePushParameters {
                override suspend fun get(key: String) = values[key]
            }, codec).get(key)
        }
        val secret = codec.encryptedKey(key)
        fun remote(value: String) = RemotePushParameter(codec.encryptedKey(value), RemoteValueSource.REMOTE)
        fun default(value: String) = RemotePushParameter(codec.encryptedKey(value), RemoteValueSource.DEFAULT)
        // A REMOTE value beats a DEFAULT one whichever key holds it; when the sources match, the
        // encrypted key wins; a plain value alone is returned as is, and an empty store gives
        // null.
        assertEquals("e", read(secret to remote("e"), key to RemotePushParameter("p", RemoteValueSource.REMOTE)))
        assertEquals("p", read(secret to default("e"), key to RemotePushParameter("p", RemoteValueSource.REMOTE)))
        assertEquals("e", read(secret to default("e"), key to RemotePushParameter("p", RemoteValueSource.DEFAULT)))
        assertEquals("p", read(key to RemotePushParameter("p", RemoteValueSource.DEFAULT)))
        assertNull(read())
    }
}
