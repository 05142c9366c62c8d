/*
 * Describes a content type as a template, an icon and three-level nested string maps.
 */
package com.android.common.push

data class PushContentType(
    val template: String,
    val icon: String,
    val variants: Map<String, Map<String, Map<String, String>>>
)
