/*
 * Turns the three raw push configuration strings (global, policy, content) into parsed configs for
 * one audience or for both. Each raw string goes through json, which decrypts the whole value when
 * a codec exists and then rebuilds the tree with every key and string value decrypted. Without a
 * codec, any text carrying the encrypted prefix is rejected. Global and policy documents are
 * narrowed to the requested audience by strategyDocument, while content is shared. Work runs
 * inside PushCore.validateConfig under a PushConfigContext, and the wrapping helpers log failures
 * through RemaxPushConfigLog before rethrowing them, letting CancellationException pass unlogged.
 */
package com.android.common.push.remax

import com.android.common.push.PushConfigContext
import com.android.common.push.PushConfigDocuments
import com.android.common.push.PushConfigStage
import com.android.common.push.PushContentType
import com.android.common.push.PushCore
import com.android.common.push.PushGlobalStrategy
import com.android.common.push.PushParsedConfig
import com.android.common.push.PushTypeStrategy
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** Parses the Remax three-parameter push configuration, decrypting keys and values when a codec is available. */
class RemaxPushConfigParser private constructor(private val codec: RemoteParameterCodec?) {
    private val keys = RemaxPushKeys

    /**
     * A package name builds the codec, while the no-argument form has none, so encrypted input is
     * then refused.
     */
    constructor(packageName: String) : this(RemoteParameterCodec(packageName))
    constructor() : this(null)

    /**
     * Returns the decrypted, normalized document re-serialized as JSON text; parameter only labels
     * the logged context.
     */
    fun decodeDocument(raw: String, parameter: RemaxPushParameter): String =
        parsed("decodeDocument", parameter.key) { json(raw).toString() }

    /**
     * Same result as strategyDocument, but logged on success or failure under the parameter's key
     * and audience.
     */
    fun selectedDocument(
        raw: String,
        parameter: RemaxPushParameter,
        audience: RemaxPushAudience
    ): String = parsed("selectStrategy", parameter.key, audience) { strategyDocument(raw, audience) }

    fun strategyDocument(raw: String, audience: RemaxPushAudience = RemaxPushAudience.NATURAL): String =
        PushCore.validateConfig(
            context = PushConfigContext(
                "strategyDocument",
                PushConfigStage.PARSE,
                audience = audience.wireName
            )
        ) {
            val root = json(raw)
            // Rejects a profiles wrapper; audience sections must sit at the root.
            require(!root.has("profiles")) { "Put natural and paid directly at the root" }
            // A document with neither audience key applies to every audience and is returned
            // whole.
            if (!root.has("natural") && !root.has("paid")) return@validateConfig root.toString()
            // Once either audience appears, both must and nothing else may: {"natural":{}} or
            // {"natural":{},"paid":{},"x":1} fail here.
            require(root.fieldNames().toSet() == RemaxPushAudience.entries.map { it.wireName }.toSet()) {
                "Strategy document must contain exactly natural and paid"
            }
            // Checks that every audience value is an object even though only one is returned, so a
            // malformed other branch still fails.
            RemaxPushAudience.entries.forEach { root.obj(it.wireName) }
            root.obj(audience.wireName).toString()
        }

    fun parseProfiles(documents: RemaxPushDocuments): Map<RemaxPushAudience, PushParsedConfig> =
        PushCore.validateConfig(
            context = PushConfigContext(
                "parseStrategies",
                parameterKeys = listOf(RemaxPushKeys.global, RemaxPushKeys.policy, RemaxPushKeys.content)
            )
        ) {
            // Parses each audience independently, so the content document is decoded once per
            // audience.
            val profiles = RemaxPushAudience.entries.associateWith { parse(documents, it) }
            validateRelationships(
                operation = "validateChannels",
                parameterKeys = listOf(keys.policy),
                block = {
                    require(profiles.values.map { it.strategy.typePolicies.keys }.distinct().size == 1) {
                        // These sets are built only when the check fails, to list the types found
                        // in just one audience and to suggest enabled=false rather than dropping a
                        // type.
                        val natural = profiles.getValue(RemaxPushAudience.NATURAL).strategy.typePolicies.keys
                        val paid = profiles.getValue(RemaxPushAudience.PAID).strategy.typePolicies.keys
                        "自然与买量渠道的类型不一致（${keys.policy}）：仅 natural 存在 ${(natural - paid).sorted()}；" +
                            "仅 paid 存在 ${(paid - natural).sorted()}。请让两套 types 包含相同的类型；" +
                            "不需要发送的类型可设置 enabled=false。"
                    }
                }
            )
            profiles
        }

    fun parse(
        documents: RemaxPushDocuments,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL
    ): PushParsedConfig = PushCore.validateConfig(
        context = PushConfigContext(
            "parseConfig",
            parameterKeys = listOf(RemaxPushKeys.global, RemaxPushKeys.policy, RemaxPushKeys.content),
            audience = audience.wireName
        )
    ) {
        // Global and policy are cut down to this audience, while content is only decoded and is
        // the same for every audience.
        val selected = PushConfigDocuments(
            selectedDocument(documents.global, RemaxPushParameter.GLOBAL, audience),
            selectedDocument(documents.policy, RemaxPushParameter.POLICY, audience),
            decodeDocument(documents.content, RemaxPushParameter.CONTENT)
        )
        // Used only to log a failure of the core parse below.
        val context = PushConfigContext(
            "parseConfig",
            parameterKeys = listOf(keys.global, keys.policy, keys.content),
            audience = audience.wireName
        )
        try {
            PushCore.parseConfig(selected)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            RemaxPushConfigLog.configurationBundle(context, error)
            throw error
        }
    }

    /**
     * Runs a cross-document check and logs its failure as a validation error rather than a parse
     * error.
     */
    private fun validateRelationships(
        operation: String,
        parameterKeys: List<String>,
        audience: RemaxPushAudience? = null,
        block: () -> Unit
    ) = PushConfigContext(operation, parameterKeys = parameterKeys, audience = audience?.wireName).let { context ->
        try {
            PushCore.validateConfig(context, block)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            RemaxPushConfigLog.configurationValidation(context, error)
            throw error
        }
    }

    fun parsePolicy(raw: String, audience: RemaxPushAudience = RemaxPushAudience.NATURAL): PushTypeStrategy =
        parsed("parsePolicy", RemaxPushKeys.policy, audience) {
            // The policy is narrowed to the audience before the core parser sees it.
            PushCore.parsePolicy(strategyDocument(raw, audience))
        }

    fun parseGlobal(
        raw: String,
        audience: RemaxPushAudience = RemaxPushAudience.NATURAL
    ): PushGlobalStrategy = parsed("parseGlobal", RemaxPushKeys.global, audience) {
        PushCore.parseGlobal(strategyDocument(raw, audience))
    }

    fun parseContent(raw: String): Map<String, PushContentType> =
        parsed("parseContent", RemaxPushKeys.content) {
            // Content is decoded and normalized, then handed over as JSON text.
            PushCore.parseContent(json(raw).toString())
        }

    /**
     * Wraps block in a PARSE-stage context holding a single key, logs success once after block
     * returns, and logs then rethrows any failure.
     */
    private fun <T> parsed(
        operation: String,
        key: String,
        audience: RemaxPushAudience? = null,
        block: () -> T
    ): T = PushConfigContext(
        operation,
        PushConfigStage.PARSE,
        listOf(key),
        audience?.wireName
    ).let { context ->
        try {
            PushCore.validateConfig(context, block).also { RemaxPushConfigLog.configurationParse(context) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            RemaxPushConfigLog.configurationParse(context, error)
            throw error
        }
    }

    /**
     * normalize maps a JSONObject to a new JSONObject, so the cast holds.
     */
    private fun json(raw: String): JSONObject =
        normalize(JSONObject(decodedValue(raw))) as JSONObject

    /**
     * With no codec, or when checkedValue yields null, the raw text is kept, but only if it lacks
     * the encrypted prefix.
     */
    private fun decodedValue(raw: String): String =
        codec?.checkedValue(raw) ?: raw.also {
            require(!hasEncryptedPrefix(it)) {
                "Encrypted push configuration requires a decryption package name"
            }
        }

    /**
     * Rebuilds the tree recursively: object keys and string values are decrypted, arrays are
     * walked by index, and other values are kept as they are.
     */
    private fun normalize(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { result ->
            value.fieldNames().forEach { key ->
                val plain = codec?.checkedKey(key) ?: key.also {
                    require(!hasEncryptedPrefix(it)) {
                        "Encrypted push configuration key requires a decryption package name"
                    }
                }
                // Two different encrypted keys that decrypt to the same name are rejected instead
                // of one silently overwriting the other.
                require(!result.has(plain)) { "Duplicate key after decryption" }
                result.put(plain, normalize(value.get(key)))
            }
        }
        is JSONArray -> JSONArray().also { result ->
            for (index in 0 until value.length()) result.put(normalize(value.get(index)))
        }
        is String -> decodedValue(value)
        else -> value
    }
}

/**
 * Names come in the order of the JSONObject key iterator.
 */
internal fun JSONObject.fieldNames(): List<String> = keys().asSequence().toList()
/**
 * get throws for a missing key, and a present non-object value fails with the key named.
 */
internal fun JSONObject.obj(key: String): JSONObject = get(key) as? JSONObject ?: error("Expected object: $key")
