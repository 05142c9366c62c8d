package com.android.common.push

/**
 * Describes push types with their policies, the push flow, destination keys
 * and routing rules.
 */
data class PushTypeStrategy(
    val typePolicies: Map<String, PushTypePolicy>,
    val flow: PushFlow,
    val destinations: Map<String, String>,
    val rules: Map<String, PushRules>,
)
