/*
 * Turns the three push configuration JSON strings (global, policy, content) into a typed
 * PushParsedConfig and rejects anything malformed. parse runs each document parser inside
 * PushCore.validateConfig, with a context naming the operation, a stage and the config keys
 * involved. It then cross-checks the parsed documents against each other. The JSONObject
 * extensions at the bottom do the strict reads that every parser relies on: missing required keys,
 * wrong JSON types, out-of-range integers and blank or duplicate IDs all throw instead of being
 * coerced.
 */
package com.android.common.push

import java.time.ZoneId
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONArray
import org.json.JSONObject

internal object PushConfigParser {
    /**
     * Global and policy are parsed first because the group check needs both; content is parsed
     * only after that check, and the two content checks follow. The result combines global policy
     * and timer, type policies, flow, content, destinations and rules.
     */
    fun parse(documents: PushConfigDocuments): PushParsedConfig = PushCore.validateConfig(PushConfigContext("parseConfig", PushConfigStage.PARSE, listOf(keys.global, keys.policy, keys.content))) {
        val global = parseGlobal(documents.global); val policy = parsePolicy(documents.policy)
        // Every frequencyGroupIds entry of every type must be a key of global groupFrequencies.
        // The message is built only on failure and lists each offending type with its sorted
        // missing groups, in type ID order.
        PushCore.validateConfig(PushConfigContext("validateGroups", parameterKeys = listOf(keys.global, keys.policy))) { require(policy.typePolicies.values.all { type -> type.frequencyGroupIds.all(global.policy.groupFrequencies::containsKey) }) {
            val missing = policy.typePolicies.toSortedMap().mapNotNull { (id, type) -> (type.frequencyGroupIds - global.policy.groupFrequencies.keys).sorted().takeIf(List<*>::isNotEmpty)?.let { "$id → $it" } }
            "类型策略（push_policy_config.types）引用了未定义的共享频控组：${missing.joinToString("；")}。请在全局策略（push_global_config.groupFrequencies）中补齐这些组，或移除对应的 frequencyGroupIds 引用。"
        } }
        // Content may not introduce types unknown to the policy. The reverse is checked next, and
        // only for enabled types, so a disabled type may have no content.
        val content = parseContent(documents.content); PushCore.validateConfig(PushConfigContext("validateContentTypes", parameterKeys = listOf(keys.policy, keys.content))) { require(content.keys.all(policy.typePolicies::containsKey)) {
            "文案与类型策略不匹配：文案（push_content_config.types）有 ${content.size} 种类型，策略（push_policy_config.types）有 ${policy.typePolicies.size} 种类型。" +
            "文案中以下类型未在策略中定义：${(content.keys - policy.typePolicies.keys).sorted()}。请在策略中补齐这些类型，或从文案中移除它们。"
        }; require(policy.typePolicies.all { (id, type) -> !type.enabled || id in content }) {
            // Example: types a (enabled) and b (disabled) with content only for b gives missing =
            // [a].
            val missing = policy.typePolicies.filterValues { it.enabled }.keys.filterNot(content::containsKey).sorted()
            "已启用的推送类型缺少文案：$missing。请在 push_content_config.types 中补齐文案，或在 push_policy_config.types 中将这些类型的 enabled 设为 false。"
        } }
        PushParsedConfig(PushConfig(global.policy, policy.typePolicies, policy.flow, global.timer), content, policy.destinations, policy.rules)
    }

    /**
     * Type IDs must be non-blank, must have no surrounding whitespace and may not use the
     * __push_core_ prefix. enabled defaults to true. triggers is required but may be empty, and
     * frequencyGroupIds is optional.
     */
    fun parsePolicy(raw: String): PushTypeStrategy = parsed("parsePolicy", keys.policy) {
        val root = document(raw); val catalog = root.obj("types"); val types = linkedMapOf<String, PushTypePolicy>()
        for (id in catalog.fieldNames()) { require(id.isNotBlank() && id == id.trim() && !id.startsWith("__push_core_")) { "Invalid push type ID" }; val type = catalog.obj(id)
            types[id] = PushTypePolicy(type.bool("enabled", true), sources(type.array("triggers")), frequency(type), type.optionalArray("frequencyGroupIds")?.ids(true)?.toSet().orEmpty()) }
        // Types are read as a single flow object. The flow may hold only a priority list, so
        // trigger settings on the flow are rejected.
        require(!root.has("flows") && !root.has("flowOrder")) { "Use a single flow object" }; val flowJson = root.obj("flow"); require(!flowJson.has("triggers") && !flowJson.has("onlyIfNoPriorDelivery")) { "Flow only defines priority; triggers belong to types" }
        // priority may be empty and must have distinct IDs that name defined types. Types left out
        // of it are still accepted.
        val flow = PushFlow(flowJson.array("priority").ids(true)); require(flow.typeIds.all(types::containsKey)) {
            "触发顺序（push_policy_config.flow.priority）引用了未定义的类型：${(flow.typeIds.toSet() - types.keys).sorted()}。请在 push_policy_config.types 中补齐这些类型，或从 priority 中移除它们。"
        }
        // Destinations and rules are keyed by every catalog type, disabled ones included. A
        // missing destination becomes an empty string, and missing rules become an empty map.
        PushTypeStrategy(types, flow, catalog.fieldNames().associateWith { catalog.obj(it).string("destination", "") }, catalog.fieldNames().associateWith { PushRules(catalog.obj(it).optionalObject("rules")?.valuesMap().orEmpty()) })
    }
    fun parseGlobal(raw: String): PushGlobalStrategy = parsed("parseGlobal", keys.global) { val root = document(raw)
        // quietHours may be absent (no windows), a single object, or an array of objects. Each
        // window needs string start and end values.
        val quiet = when (val value = root.opt("quietHours")) { null -> emptyList(); is JSONObject -> listOf(QuietHours(value.string("start"), value.string("end"))); is JSONArray -> (0 until value.length()).map { index -> val item = value.get(index) as? JSONObject ?: error("quietHours entry must be an object"); QuietHours(item.string("start"), item.string("end")) }; else -> error("quietHours must be an object or array") }
        val enabled = root.bool("enabled", true); val firstInstallDelay = root.integer("firstInstallDelayMinutes", 0, 0, Int.MAX_VALUE.toLong()).toInt()
        // An invalid zoneId makes ZoneId.of throw. Each groupFrequencies entry is parsed with the
        // same rules as the root frequency fields.
        val policy = PushPolicy(enabled, quiet, root.optionalString("zoneId")?.let(ZoneId::of) ?: ZoneId.systemDefault(), frequency(root), root.integer("sameTypeDuplicateWindowMillis", 5_000, 0), root.optionalObject("groupFrequencies")?.let(::frequencies).orEmpty(), firstInstallDelay)
        // With no timer object, the timer is disabled at 15 minutes. With a timer object, enabled
        // defaults to true and the interval must be at least 15 minutes.
        val timer = root.optionalObject("timer"); PushGlobalStrategy(policy, ServiceTimerPolicy(timer?.bool("enabled", true) ?: false, (timer?.integer("serviceTimerIntervalMinutes", 15, 15, Int.MAX_VALUE.toLong()) ?: 15L).toDuration(DurationUnit.MINUTES)))
    }

    /**
     * dailyLimit defaults to -1 and accepts -1 upward. minPushGapMinutes defaults to 0. Each
     * rollingWindows entry has no defaults: windowMinutes must be at least 1 and maxCount at least
     * 0.
     */
    private fun frequency(json: JSONObject) = FrequencyPolicy(json.integer("dailyLimit", -1, -1, Int.MAX_VALUE.toLong()).toInt(), json.integer("minPushGapMinutes", 0, 0, Int.MAX_VALUE.toLong()).minutes, json.optionalArray("rollingWindows")?.let { array -> (0 until array.length()).map { index -> val item = array.get(index) as? JSONObject ?: error("rollingWindows entry must be an object"); RollingWindowLimit(item.integer("windowMinutes", min = 1, max = Int.MAX_VALUE.toLong()).minutes, item.integer("maxCount", min = 0, max = Int.MAX_VALUE.toLong()).toInt()) } }.orEmpty())
    private fun frequencies(json: JSONObject) = json.fieldNames().associateWith { json.obj(it).let(::frequency) }
    private fun sources(array: JSONArray) = array.ids(true).map(PushSource::valueOf).toSet()

    /**
     * Each type needs at least one variant, and each variant needs at least one locale. Locale
     * keys must stay non-blank and distinct after normalizeLocale, yet the map keeps the original
     * keys. Every copy field must be a string. Example: {"title":"Hi"} yields body "", compactText
     * "Hi", cta "View now", compactCta "View now". compactCta copies cta only after cta has its
     * default.
     */
    fun parseContent(raw: String): Map<String, PushContentType> = parsed("parseContent", keys.content) { val catalog = document(raw).obj("types"); catalog.fieldNames().associateWith { id -> val type = catalog.obj(id); val variants = type.obj("variants"); require(variants.length() > 0) { "Content type must contain a variant" }; PushContentType(type.string("template", ""), type.string("icon", ""), variants.fieldNames().associateWith { variant -> require(variant.isNotBlank()) { "Empty variant ID" }; val locales = variants.obj(variant); require(locales.length() > 0) { "Variant must contain a locale" }; val normalized = locales.fieldNames().map(::normalizeLocale); require(normalized.all(String::isNotBlank) && normalized.distinct().size == normalized.size) { "Duplicate or empty locale" }; locales.fieldNames().associateWith { locale -> val copy = locales.obj(locale); val fields = copy.fieldNames().associateWith { key -> copy.string(key) }.toMutableMap(); val title = copy.string("title", ""); val body = copy.string("body", ""); require(title.isNotBlank() || body.isNotBlank()) { "Push copy is empty" }; fields["title"] = title; fields["body"] = body; val text = body.ifBlank { title }; fields.putIfAbsent("compactText", text); fields.putIfAbsent("cta", "View now"); fields.putIfAbsent("compactCta", fields.getValue("cta")); fields.toMap() } }) }
    }

    /**
     * Wraps a single-document parse so that failures are reported under the PARSE stage with that
     * document's key.
     */
    private fun <T> parsed(operation: String, key: String, block: () -> T): T = PushCore.validateConfig(PushConfigContext(operation, PushConfigStage.PARSE, listOf(key)), block)
    // Audience-keyed documents must be narrowed to a single standard document before reaching the core.
    private fun document(raw: String) = JSONObject(raw).also { require(!it.has("natural") && !it.has("paid") && !it.has("profiles")) { "Core requires a selected standard document; select the audience in the adapter first" } }
    /**
     * Config keys used in validation contexts and in error messages.
     */
    private object keys { const val global = "push_global_config"; const val policy = "push_policy_config"; const val content = "push_content_config" }
}

/**
 * Takes a snapshot in the order of the object's keys iterator, so callers may modify the object
 * while iterating the result.
 */
internal fun JSONObject.fieldNames(): List<String> = keys().asSequence().toList()

/**
 * A missing key fails inside get with JSONException. A present value of another type throws
 * IllegalStateException.
 */
internal fun JSONObject.obj(key: String): JSONObject = get(key) as? JSONObject
    ?: throw IllegalStateException("Expected object: $key")

internal fun JSONObject.array(key: String): JSONArray = get(key) as? JSONArray
    ?: throw IllegalStateException("Expected array: $key")

/**
 * The optional readers treat only an absent key as missing. A present value of the wrong type
 * still throws.
 */
internal fun JSONObject.optionalObject(key: String): JSONObject? = if (has(key)) obj(key) else null

internal fun JSONObject.optionalArray(key: String): JSONArray? = if (has(key)) array(key) else null

internal fun JSONObject.optionalString(key: String): String? = if (has(key)) string(key) else null

/**
 * The default applies only when the key is absent. With no default, an absent key fails in get.
 */
internal fun JSONObject.string(key: String, default: String? = null): String = if (!has(key) && default != null) default else get(key) as? String
    ?: throw IllegalStateException("Expected string: $key")

internal fun JSONObject.bool(key: String, default: Boolean): Boolean {
    if (!has(key)) return default
    // Also accepts the exact strings "true" and "false". "True" or "yes" throw.
    return when (val value = get(key)) { is Boolean -> value; is String -> value.toBooleanStrictOrNull() ?: throw IllegalStateException("Expected boolean: $key"); else -> throw IllegalStateException("Expected boolean: $key") }
}

internal fun JSONObject.integer(key: String, default: Long? = null, min: Long, max: Long = Long.MAX_VALUE): Long {
    // A present default is returned as is, without the range check
    if (!has(key) && default != null) return default
    val value = get(key)
    require(value is Number || value is String) { "Expected integer: $key" }
    // Parsing through BigDecimal accepts 5, "5", 5.0 and "1e3". A fractional value such as 5.5
    // makes longValueExact throw ArithmeticException.
    val exact = value.toString().toBigDecimalOrNull()?.longValueExact() ?: throw IllegalStateException("Expected integer: $key")
    // Both bounds are inclusive. For example, min 15 accepts 15 and rejects 14.
    require(exact in min..max) { "Integer out of range: $key" }
    return exact
}

internal fun JSONArray.ids(allowEmpty: Boolean = false): List<String> {
    val values = (0 until length()).map { this[it] as? String ?: throw IllegalStateException("Expected string ID") }
    // Empty lists pass only with allowEmpty, and every call in this parser passes true. IDs must
    // be non-blank, free of surrounding whitespace and unique.
    require((allowEmpty || values.isNotEmpty()) && values.all { it.isNotBlank() && it == it.trim() } && values.distinct().size == values.size) { "Invalid or duplicate IDs" }
    return values
}

/**
 * Recursively converts the object into plain maps and lists so that rules carry no JSON types.
 */
internal fun JSONObject.valuesMap(): Map<String, Any?> = fieldNames().associateWith { key -> jsonValue(get(key)) }

/**
 * JSONObject.NULL becomes Kotlin null. Arrays become lists, with each element converted the same
 * way.
 */
private fun jsonValue(value: Any?): Any? =
    when (value) { is JSONObject -> value.valuesMap(); is JSONArray -> (0 until value.length()).map { index -> jsonValue(value[index]) }; JSONObject.NULL -> null; else -> value }
