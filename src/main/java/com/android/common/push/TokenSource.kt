/*
 * Lists the three token sources: CACHED, INITIAL and REFRESH.
 */
package com.android.common.push

enum class TokenSource { CACHED, INITIAL, REFRESH }
