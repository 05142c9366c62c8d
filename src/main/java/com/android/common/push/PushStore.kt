/*
 * Defines the storage behind push limits: once-only keys, external event ids, last post times and
 * daily or rolling-window counts, with record writing them in one call; the helpers below build
 * quota keys and guard time arithmetic.
 */
package com.android.common.push

import java.time.ZoneId

/**
 * 抽象业务存储需要的全部事务能力。
 */
interface PushStore {
    fun hasOnce(key: String): Boolean
    fun hasExternalEvent(key: String): Boolean
    fun lastPosted(key: String): Long?
    fun dailyCount(key: String, nowMillis: Long, zoneId: ZoneId): Int
    fun windowCount(key: String, nowMillis: Long, windowMillis: Long): Int
    fun record(
        keys: Set<String>,
        onceKey: String?,
        nowMillis: Long,
        zoneId: ZoneId,
        rollingRetention: Map<String, Long> = emptyMap(),
        externalEventId: String? = null,
    )
    fun markExternalEvent(key: String)
    fun clear(): Boolean
    /** The time this was first asked for, kept and returned on every later call. */
    fun ensureFirstInstallTime(): Long
}

internal const val GLOBAL_QUOTA = "__push_core_global__"

internal fun groupQuota(group: String): String = "__push_core_group__:$group"

/**
 * Clamps to Long.MIN_VALUE instead of overflowing when now is within duration of the minimum.
 */
internal fun windowStart(now: Long, duration: Long): Long =
    if (now >= Long.MIN_VALUE + duration) now - duration else Long.MIN_VALUE

/**
 * For example, last 1000, now 1600 and gap 1000 give 400; no last post, gap <= 0, or a clock
 * behind last gives 0.
 */
internal fun cooldownRemaining(last: Long?, now: Long, gap: Long): Long =
    if (last == null || gap <= 0L || now < last) 0L else (gap - (now - last)).coerceAtLeast(0L)
