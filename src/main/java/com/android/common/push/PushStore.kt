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
    /**
     * Records a posted push against every quota key, the once key and an optional external event
     * id.
     */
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
