package com.android.common.push

/**
 * Metadata for a [PushConfigEvent]; it carries parameter keys, not configuration values.
 */
data class PushConfigContext(
    val operation: String,
    val stage: PushConfigStage = PushConfigStage.VALIDATE,
    val parameterKeys: List<String> = emptyList(),
    val audience: String? = null,
    val source: String? = null,
)
