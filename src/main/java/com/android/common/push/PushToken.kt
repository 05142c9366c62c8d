/*
 * Pairs a token string with where it came from.
 */
package com.android.common.push

data class PushToken(val value: String, val source: TokenSource)
