package com.android.common.push.remax

import java.io.IOException

/**
 * read may throw IOException; null from read means no stored value.
 */
interface RemaxConfigStorage {
    @Throws(IOException::class)
    fun read(): String?
    fun write(value: String)
}
