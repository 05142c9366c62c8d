/*
 * Pairs each push configuration document with its parameter key, which labels logged parse
 * contexts.
 */
package com.android.common.push.remax

enum class RemaxPushParameter(val key: String) {
    GLOBAL(RemaxPushKeys.global),
    POLICY(RemaxPushKeys.policy),
    CONTENT(RemaxPushKeys.content)
}
