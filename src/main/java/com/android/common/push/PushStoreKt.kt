@file:JvmName("PushStoreKt")

package com.android.common.push

internal const val GLOBAL_QUOTA = "__push_core_global__"

internal fun groupQuota(group: String): String = "__push_core_group__:$group"

/**
 * Clamps at Long.MIN_VALUE so that now minus duration cannot underflow.
 */
internal fun windowStart(now: Long, duration: Long): Long =
    if (now >= Long.MIN_VALUE + duration) now - duration else Long.MIN_VALUE

/**
 * Gives 0 when nothing was posted yet, when the gap is off, or when the clock went back. For
 * example, last=1000, now=1500, gap=2000 gives 1500.
 */
internal fun cooldownRemaining(last: Long?, now: Long, gap: Long): Long =
    if (last == null || gap <= 0L || now < last) 0L else (gap - (now - last)).coerceAtLeast(0L)
