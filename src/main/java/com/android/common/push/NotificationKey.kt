/*
 * Pairs a string tag with an int id as one value-compared key.
 */
package com.android.common.push

data class NotificationKey(
    val tag: String,
    val id: Int,
)
