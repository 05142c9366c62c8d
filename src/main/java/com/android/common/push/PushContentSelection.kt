/*
 * Immutable choice of content variant, locale tag and string arguments, all with defaults.
 */
package com.android.common.push

data class PushContentSelection(
    val variant: String = "default",
    val localeTag: String = "en",
    val arguments: Map<String, String> = emptyMap()
)
