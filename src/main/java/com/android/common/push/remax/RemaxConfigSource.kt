/*
 * Plain enum of four constants with no fields or behavior of its own.
 */
package com.android.common.push.remax

enum class RemaxConfigSource {
    DEFAULT,
    CACHE,
    REMOTE,
    ACTIVATED_CACHE,
}
