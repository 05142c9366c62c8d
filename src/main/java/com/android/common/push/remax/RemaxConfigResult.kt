/*
 * Holds per-audience parsed push configurations together with documents, parameter statuses and
 * optional fetch or cache errors.
 */
package com.android.common.push.remax

import com.android.common.push.PushParsedConfig

data class RemaxConfigResult(
    val documents: RemaxPushDocuments,
    val configurations: Map<RemaxPushAudience, PushParsedConfig>,
    val parameters: Map<String, RemaxParameterStatus>,
    val fetchError: Exception? = null,
    val cacheError: Exception? = null,
) {
    fun config(audience: RemaxPushAudience = RemaxPushAudience.NATURAL): PushParsedConfig {
        // getValue throws NoSuchElementException when the audience has no entry, instead of
        // returning null.
        return configurations.getValue(audience)
    }
}
