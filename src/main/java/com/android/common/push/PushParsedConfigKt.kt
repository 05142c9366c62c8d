@file:JvmName("PushParsedConfigKt")

package com.android.common.push

import java.util.Locale

/**
 * Example: "en_US" becomes "en-us".
 */
internal fun normalizeLocale(tag: String): String =
    tag.replace('_', '-').lowercase(Locale.ROOT)
