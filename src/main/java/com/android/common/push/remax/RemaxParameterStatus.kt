/*
 * Pairs a parameter's config source and error with an update state, UNCHANGED by default.
 */
package com.android.common.push.remax

data class RemaxParameterStatus(
    val source: RemaxConfigSource,
    val update: RemaxConfigUpdate = RemaxConfigUpdate.UNCHANGED,
    val error: Exception? = null,
)
