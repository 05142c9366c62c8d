/*
 * Stores a variant and locale per push type as one JSON object, starting empty when raw is null or
 * malformed. Each set() writes the whole object back through save.
 */
package com.android.common.push.demo

import com.android.common.push.PushContentSelection
import org.json.JSONObject

internal class DemoCopyPreferences(
    raw: String?,
    private val save: (String) -> Unit
) {
    private val values = runCatching { JSONObject(raw ?: "{}") }.getOrDefault(JSONObject())

    /**
     * Both methods lock the instance, so a read cannot interleave with a put and its save.
     */
    @Synchronized
    fun selection(type: String): PushContentSelection {
        // A type with no row, or missing fields, falls back to "default" and "zh-CN".
        val row = values.optJSONObject(type)
        return PushContentSelection(
            variant = row?.optString("variant", "default") ?: "default",
            localeTag = row?.optString("locale", "zh-CN") ?: "zh-CN"
        )
    }

    @Synchronized
    fun set(type: String, variant: String, locale: String) {
        values.put(type, JSONObject().put("variant", variant).put("locale", locale))
        save(values.toString())
    }
}
