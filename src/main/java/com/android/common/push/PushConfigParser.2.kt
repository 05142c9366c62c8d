package com.android.common.push

import org.json.JSONArray
import org.json.JSONObject

/**
 * Order follows the JSONObject key iterator, which is not guaranteed to match the source text.
 */
internal fun JSONObject.fieldNames(): List<String> = keys().asSequence().toList()

internal fun JSONObject.obj(key: String): JSONObject = get(key) as? JSONObject
    ?: throw IllegalStateException("Expected object: $key")

internal fun JSONObject.array(key: String): JSONArray = get(key) as? JSONArray
    ?: throw IllegalStateException("Expected array: $key")

internal fun JSONObject.optionalObject(key: String): JSONObject? = if (has(key)) obj(key) else null

internal fun JSONObject.optionalArray(key: String): JSONArray? = if (has(key)) array(key) else null

internal fun JSONObject.optionalString(key: String): String? = if (has(key)) string(key) else null

/**
 * A default applies only when the key is absent; a present non-string value still throws.
 */
internal fun JSONObject.string(key: String, default: String? = null): String = if (!has(key) && default != null) default else get(key) as? String
    ?: throw IllegalStateException("Expected string: $key")

internal fun JSONObject.bool(key: String, default: Boolean): Boolean {
    if (!has(key)) return default
    // String values must be exactly "true" or "false" (toBooleanStrictOrNull), so "TRUE" or "1"
    // throws.
    return when (val value = get(key)) { is Boolean -> value; is String -> value.toBooleanStrictOrNull() ?: throw IllegalStateException("Expected boolean: $key"); else -> throw IllegalStateException("Expected boolean: $key") }
}

internal fun JSONObject.integer(key: String, default: Long? = null, min: Long, max: Long = Long.MAX_VALUE): Long {
    // A present default is returned as is, without the range check
    if (!has(key) && default != null) return default
    val value = get(key)
    require(value is Number || value is String) { "Expected integer: $key" }
    // Fractions such as "1.5" or values beyond Long, like 1e20, make longValueExact throw
    // ArithmeticException, not IllegalStateException.
    val exact = value.toString().toBigDecimalOrNull()?.longValueExact() ?: throw IllegalStateException("Expected integer: $key")
    require(exact in min..max) { "Integer out of range: $key" }
    return exact
}

/**
 * IDs must be non-blank, free of surrounding whitespace and unique; the list is empty only when
 * allowEmpty is set.
 */
internal fun JSONArray.ids(allowEmpty: Boolean = false): List<String> {
    val values = (0 until length()).map { this[it] as? String ?: throw IllegalStateException("Expected string ID") }
    require((allowEmpty || values.isNotEmpty()) && values.all { it.isNotBlank() && it == it.trim() } && values.distinct().size == values.size) { "Invalid or duplicate IDs" }
    return values
}

internal fun JSONObject.valuesMap(): Map<String, Any?> = fieldNames().associateWith { key -> jsonValue(get(key)) }

/**
 * JSONObject.NULL becomes Kotlin null at any depth, so nested maps and lists hold only plain
 * values.
 */
private fun jsonValue(value: Any?): Any? =
    when (value) { is JSONObject -> value.valuesMap(); is JSONArray -> (0 until value.length()).map { index -> jsonValue(value[index]) }; JSONObject.NULL -> null; else -> value }
