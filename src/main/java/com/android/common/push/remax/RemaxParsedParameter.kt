/*
 * Pairs a parsed value of type T with its JSON string.
 */
package com.android.common.push.remax

data class RemaxParsedParameter<T>(
    val value: T,
    val json: String,
)
