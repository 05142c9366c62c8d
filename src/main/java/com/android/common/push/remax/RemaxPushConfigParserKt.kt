@file:JvmName("RemaxPushConfigParserKt")

package com.android.common.push.remax

import org.json.JSONObject

/**
 * Snapshots the key iterator into a list so it can be compared or iterated more than once.
 */
internal fun JSONObject.fieldNames(): List<String> = keys().asSequence().toList()
/**
 * Fails on a missing key through get, and on a present non-object value with the key named.
 */
internal fun JSONObject.obj(key: String): JSONObject = get(key) as? JSONObject ?: error("Expected object: $key")
