/*
 * Result of one resident operation: success flag plus optional id, reason, error.
 */
package com.android.common.push

public data class ResidentResult(
    val successful: Boolean,
    val notificationId: Int? = null,
    val reason: String? = null,
    val error: Throwable? = null,
)
