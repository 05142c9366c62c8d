/*
 * Result value; defaults mean no posted types and no skip reason.
 */
package com.android.common.push

data class PushResult(
    val postedTypes: List<String> = emptyList(),
    val skippedReason: String? = null,
)
