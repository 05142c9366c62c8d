/*
 * Keeps push delivery counters in one SharedPreferences file and the first-install time in a
 * second file that clear() leaves alone. Read methods (dailyCount, lastPosted, windowCount,
 * hasOnce, hasExternalEvent) look up keys that record() writes: per-day counts, last-posted times,
 * comma-separated rolling histories and bounded string sets. record() stages every change on one
 * editor and commits once, so a delivery is stored completely or the call throws. Each record()
 * also deletes daily counters from earlier dates, so stored daily keys only ever hold the current
 * date.
 */
package com.android.common.push

import android.content.Context
import java.time.Instant
import java.time.ZoneId

/** SharedPreferences backend with commit-write semantics and bounded history. */
class SharedPreferencesPushStore(
    context: Context,
    name: String = "push_core_ledger"
) : PushStore {
    private val prefs = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val installPrefs = context.applicationContext.getSharedPreferences("${name}_install", Context.MODE_PRIVATE)

    /**
     * A missing counter reads as 0, and so does a date other than the one record() last wrote.
     */
    override fun dailyCount(key: String, nowMillis: Long, zoneId: ZoneId): Int =
        prefs.getInt(dailyKey(key, nowMillis, zoneId), 0)

    /**
     * Returns the v2 key when present; if it is absent, looks for the older key names before
     * giving up with null.
     */
    override fun lastPosted(key: String): Long? {
        val typedKey = lastPostedKey(key)
        if (prefs.contains(typedKey)) return prefs.getLong(typedKey, 0L)
        if (key == "push_shown") return null
        // Fall back to the pre-v2 storage keys.
        val legacyKey = if (key == GLOBAL_QUOTA) "last_push_shown" else "last_$key"
        return if (prefs.contains(legacyKey)) prefs.getLong(legacyKey, 0L) else null
    }

    override fun hasOnce(key: String): Boolean =
        key in (prefs.getStringSet("once_keys", emptySet()) ?: emptySet())

    /**
     * Counts entries strictly after windowStart(nowMillis, windowMillis) and no later than
     * nowMillis, so timestamps in the future are not counted.
     */
    override fun windowCount(key: String, nowMillis: Long, windowMillis: Long): Int =
        rollingHistory(key).count { timestamp ->
            timestamp > windowStart(nowMillis, windowMillis) && timestamp <= nowMillis
        }

    override fun hasExternalEvent(key: String): Boolean =
        key in (prefs.getStringSet("external_event_ids", emptySet()) ?: emptySet())

    override fun markExternalEvent(key: String) {
        // check() throws IllegalStateException if the synchronous commit reports failure.
        check(prefs.edit()
            .putStringSet("external_event_ids", bounded("external_event_ids", key))
            .commit())
    }

    override fun record(
        keys: Set<String>,
        onceKey: String?,
        nowMillis: Long,
        zoneId: ZoneId,
        rollingRetention: Map<String, Long>,
        externalEventId: String?
    ) {
        val editor = prefs.edit()
        keys.forEach { key ->
            val typedKey = dailyKey(key, nowMillis, zoneId)
            // Increments from the committed value, not the staged one; keys is a Set, so each key
            // is bumped once per call.
            editor.putInt(typedKey, prefs.getInt(typedKey, 0) + 1)
            editor.putLong(lastPostedKey(key), nowMillis)
            val windowMillis = rollingRetention[key]
            // Only keys with a retention window keep a history. For example, history "100,200,900"
            // with a window start of 500 and now 1000 is stored as "900,1000".
            if (windowMillis != null) {
                val history = rollingHistory(key)
                    .filter { timestamp -> timestamp > windowStart(nowMillis, windowMillis) }
                    .plus(nowMillis)
                editor.putString("rolling:$key", history.joinToString(","))
            }
        }
        onceKey?.let { editor.putStringSet("once_keys", bounded("once_keys", it)) }
        externalEventId?.let {
            editor.putStringSet("external_event_ids", bounded("external_event_ids", it))
        }
        // Any daily_ key whose date differs from today's date in zoneId is removed in the same
        // commit as the new counts.
        val today = "daily_${Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()}_"
        prefs.all.keys
            .filter { it.startsWith("daily_") && !it.startsWith(today) }
            .forEach(editor::remove)
        check(editor.commit()) { "Unable to persist push delivery" }
    }

    override fun clear(): Boolean = prefs.edit().clear().commit()

    // Kept apart from the ledger, so clear() does not restart the first-install delay.
    override fun ensureFirstInstallTime(): Long {
        if (installPrefs.contains("first_install_time")) return installPrefs.getLong("first_install_time", 0L)
        val now = System.currentTimeMillis()
        check(installPrefs.edit().putLong("first_install_time", now).commit()) { "Unable to persist first-install time" }
        return now
    }

    /**
     * A missing string gives an empty list, and fragments that are not numbers are dropped.
     */
    private fun rollingHistory(key: String): List<Long> =
        prefs.getString("rolling:$key", null)
            ?.split(',')
            ?.mapNotNull(String::toLongOrNull)
            .orEmpty()

    /**
     * The date comes from zone, so the same instant can fall on different daily keys in different
     * zones.
     */
    private fun dailyKey(key: String, now: Long, zone: ZoneId): String =
        "daily_${Instant.ofEpochMilli(now).atZone(zone).toLocalDate()}_$key"

    private fun lastPostedKey(key: String): String = "last:v2:$key"

    // Keeps at most 200 entries, dropping one existing entry when full.
    private fun bounded(key: String, value: String): Set<String> {
        val values = (prefs.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()
        if (values.size >= 200 && !values.contains(value)) {
            values.remove(values.first())
        }
        values.add(value)
        return values
    }
}
