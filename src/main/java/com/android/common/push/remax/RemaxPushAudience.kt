/*
 * Two push audiences, natural and paid, each carrying its lowercase wire name.
 */
package com.android.common.push.remax

enum class RemaxPushAudience(val wireName: String) {
    NATURAL("natural"),
    PAID("paid"),
}
