/*
 * Keeps the three active push documents and where each one came from, backed by a JSON cache in
 * storage. load starts from the parsed defaults and overlays the stored cache. If there is no
 * stored cache, it migrates a legacy cache into storage. Any failure falls back to the defaults
 * with cacheError set, and the result is memoized in current. accept starts from load's result,
 * filters the fetched strings per key, and keeps the largest subset that parses. It then persists
 * that subset and rolls back if the write fails. Both public methods are synchronized, so current
 * is only read or replaced under the instance lock.
 */
package com.android.common.push.remax

import com.android.common.push.PushParsedConfig
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal class RemaxConfigStore(private val defaults: RemaxPushDocuments, private val storage: RemaxConfigStorage, private val prepare: (RemaxPushDocuments) -> RemaxPushDocuments = { it }, private val validate: (RemaxPushDocuments) -> Unit = {}, private val legacyCache: (() -> RemaxPushDocuments?)? = null) {
    private var current: RemaxConfigResult? = null
    // prepare shapes the documents before the strategies are parsed, but validate receives the
    // unprepared documents and runs only after parsing succeeds. Either one throwing rejects the
    // documents.
    private fun parse(docs: RemaxPushDocuments): Map<RemaxPushAudience, PushParsedConfig> = PushConfigRemax.parseStrategies(prepare(docs)).also { validate(docs) }

    @Synchronized fun load(): RemaxConfigResult {
        // Once set, the same result is returned without reading storage again; only accept
        // replaces it.
        current?.let { return it }
        // The defaults are parsed outside the try, so a failure here escapes load instead of
        // becoming cacheError.
        val defaultResult = RemaxConfigResult(defaults, parse(defaults), keys.associateWith { RemaxParameterStatus(RemaxConfigSource.DEFAULT) })
        val loaded = try {
            run {
                // With nothing stored, legacy documents are migrated: keys whose text differs from
                // the default become CACHE and the rest stay DEFAULT. A missing supplier or a null
                // result falls back to defaultResult.
                val raw = storage.read() ?: return@run legacyCache?.invoke()?.let { docs ->
                    val configs = parse(docs)
                    val online = keys.filter { toMap(docs)[it] != toMap(defaults)[it] }.toSet()
                    storage.write(JSONObject().put("schema", 1).put("documents", JSONObject(toMap(docs))).put("online", JSONArray(online)).toString())
                    defaultResult.copy(documents = docs, configurations = configs, parameters = keys.associateWith { RemaxParameterStatus(if (it in online) RemaxConfigSource.CACHE else RemaxConfigSource.DEFAULT) })
                } ?: defaultResult
                val json = JSONObject(raw)
                require(json.getInt("schema") == 1) { "Unsupported config cache schema" }
                // A missing document key makes getString throw, which lands in the catch below.
                val docs = keys.associateWith { json.getJSONObject("documents").getString(it) }.let { fromMap(it) }
                // online may name only known keys; any other name fails the require and the whole
                // cache is ignored.
                val online = json.getJSONArray("online").let { array -> (0 until array.length()).map(array::getString).toSet() }.also { require(it.all(keys::contains)) }
                defaultResult.copy(documents = docs, configurations = parse(docs), parameters = keys.associateWith { RemaxParameterStatus(if (it in online) RemaxConfigSource.CACHE else RemaxConfigSource.DEFAULT) })
            }
        } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { defaultResult.copy(cacheError = error) }
        return loaded.also { current = it }
    }

    @Synchronized fun accept(reads: Map<String, Result<String?>>, fetchError: Exception? = null): RemaxConfigResult {
        val previous = load()
        val statuses = previous.parameters.mapValues { it.value.copy(update = RemaxConfigUpdate.UNCHANGED, error = null) }.toMutableMap()
        val valid = linkedMapOf<String, String>()
        keys.forEach { key ->
            val read = reads[key] ?: Result.success(null)
            val error = read.exceptionOrNull()
            if (error is CancellationException) throw error
            // Throwables that are not Exceptions are wrapped so the status always holds an
            // Exception.
            if (error != null) { statuses[key] = statuses.getValue(key).copy(update = RemaxConfigUpdate.INVALID, error = error as? Exception ?: Exception(error)); return@forEach }
            val raw = read.getOrNull()
            if (raw.isNullOrBlank()) { statuses[key] = statuses.getValue(key).copy(update = RemaxConfigUpdate.MISSING); return@forEach }
            valid[key] = raw
        }
        val entries = valid.entries.toList()
        var accepted = 0
        var errors = mutableMapOf<Int, Exception>()
        var docs = previous.documents
        var configs = previous.configurations
        // Try subsets of the fetched documents, largest first, and keep the first one that parses.
        for (mask in (1 until (1 shl entries.size)).sortedByDescending(Integer::bitCount)) {
            try {
                val next = acceptCandidate(previous, entries, mask)
                configs = parse(next); docs = next; accepted = mask
                break
            } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { errors[mask] = error }
        }
        // A rejected entry's error is read from the mask accepted plus its own bit. That mask has
        // more bits than accepted, so it was tried earlier and failed. For example, accepted 3 and
        // index 2 give mask 7.
        entries.forEachIndexed { index, entry -> statuses[entry.key] = if (accepted and (1 shl index) != 0) RemaxParameterStatus(if (fetchError == null) RemaxConfigSource.REMOTE else RemaxConfigSource.ACTIVATED_CACHE, RemaxConfigUpdate.UPDATED) else statuses.getValue(entry.key).copy(update = RemaxConfigUpdate.INVALID, error = errors.getValue((1 shl index) or accepted)) }
        var cacheError = previous.cacheError
        // Storage is written only when some entry was accepted; otherwise the previous cacheError
        // is kept.
        if (accepted != 0) try {
            // Every key whose source is not DEFAULT is written as online, including earlier CACHE
            // keys that were not refetched.
            storage.write(JSONObject().put("schema", 1).put("documents", JSONObject(toMap(docs))).put("online", JSONArray(statuses.filterValues { it.source != RemaxConfigSource.DEFAULT }.keys)).toString())
            cacheError = null
        } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
            // Accepted keys revert to their previous status, marked STORAGE_FAILED.
            entries.forEachIndexed { index, entry -> if (accepted and (1 shl index) != 0) statuses[entry.key] = previous.parameters.getValue(entry.key).copy(update = RemaxConfigUpdate.STORAGE_FAILED, error = error) }
            docs = previous.documents; configs = previous.configurations; cacheError = error
        }
        return RemaxConfigResult(docs, configs, statuses.toMap(), fetchError, cacheError).also { current = it }
    }
    // Keys outside the mask keep their previous text.
    private fun acceptCandidate(previous: RemaxConfigResult, entries: List<Map.Entry<String, String>>, mask: Int): RemaxPushDocuments = fromMap(toMap(previous.documents) + entries.filterIndexed { index, _ -> mask and (1 shl index) != 0 }.associate { it.key to it.value })

    companion object {
        val keys = listOf("push_global_config", "push_policy_config", "push_content_config")
        fun toMap(docs: RemaxPushDocuments): Map<String, String> = keys.zip(listOf(docs.global, docs.policy, docs.content)).toMap()
        // The key order must match global, policy and content in toMap; a missing key makes
        // getValue throw.
        fun fromMap(values: Map<String, String>): RemaxPushDocuments = RemaxPushDocuments(values.getValue(keys[0]), values.getValue(keys[1]), values.getValue(keys[2]))
    }
}
