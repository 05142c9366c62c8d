package com.android.common.push

/**
 * One immutable remote-configuration snapshot.
 */
data class PushConfigDocuments(
    val global: String,
    val policy: String,
    val content: String,
)
