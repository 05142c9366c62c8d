/*
 * Wraps a loosely typed map and converts each value on read, returning the given default when the
 * key is missing or the value won't convert.
 */
package com.android.common.push

/**
 * 只读后端规则视图，提供稳定的类型化取值。
 */
class PushRules(private val values: Map<String, Any?>) {
    fun string(key: String, default: String = ""): String = values[key] as? String ?: default
    fun boolean(key: String, default: Boolean = false): Boolean =
        values[key] as? Boolean
            ?: (values[key] as? String)?.toBooleanStrictOrNull()
            ?: default

    /**
     * Parses the value's text as a BigDecimal, so "12.0" gives 12 but "12.5" or an out-of-range
     * number gives the default.
     */
    fun long(key: String, default: Long = 0L): Long =
        values[key]
            ?.toString()
            ?.toBigDecimalOrNull()
            ?.let { decimal -> runCatching { decimal.longValueExact() }.getOrNull() }
            ?: default

    /**
     * NaN and infinities give the default.
     */
    fun double(key: String, default: Double = 0.0): Double =
        values[key]
            ?.toString()
            ?.toDoubleOrNull()
            ?.takeIf { it.isFinite() }
            ?: default

    /**
     * A missing or non-map value yields empty rules.
     */
    fun child(key: String): PushRules =
        PushRules(values[key] as? Map<String, Any?> ?: emptyMap())
}
