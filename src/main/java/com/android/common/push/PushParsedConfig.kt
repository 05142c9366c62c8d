/*
 * Wraps a parsed PushConfig with per-type content, destinations and rules, and answers lookups by
 * type id. Resolved content is turned into PushContent that carries a destination extra.
 * contentProvider exposes that resolution to callers that work from a request and a candidate.
 */
package com.android.common.push

import java.util.Locale

class PushParsedConfig internal constructor(
    private val config: PushConfig,
    private val contentTypes: Map<String, PushContentType>,
    private val destinations: Map<String, String>,
    private val rules: Map<String, PushRules>,
) {
    private val content = PushContentCatalog(contentTypes)

    /**
     * The timer counts as enabled only when both the policy and the timer are enabled; for
     * example, a disabled policy with an enabled timer yields enabled = false.
     */
    val serviceTimerPolicy: ServiceTimerPolicy
        get() = config.timer.copy(enabled = config.policy.enabled && config.timer.enabled)

    /**
     * Each read builds a copy whose lists, sets and maps are new collections, so changes made
     * through the result do not reach the held config.
     */
    val strategy: PushConfig
        get() = config.copy(
            policy = config.policy.copy(
                quietHours = config.policy.quietHours.toList(),
                frequency = config.policy.frequency.detached(),
                groupFrequencies = config.policy.groupFrequencies.mapValues { (_, value) ->
                    value.detached()
                },
            ),
            typePolicies = config.typePolicies.mapValues { (_, value) ->
                value.copy(
                    sources = value.sources.toSet(),
                    frequency = value.frequency.detached(),
                    frequencyGroupIds = value.frequencyGroupIds.toSet(),
                )
            },
            flow = config.flow.copy(typeIds = config.flow.typeIds.toList()),
        )

    /**
     * Unknown type ids get empty rules rather than null, and destination likewise falls back to an
     * empty string.
     */
    fun rules(typeId: String): PushRules = rules[typeId] ?: PushRules(emptyMap())

    fun destination(typeId: String): String = destinations[typeId].orEmpty()

    fun variantIds(typeId: String): List<String> = contentTypes[typeId]?.variants?.keys?.toList().orEmpty()

    /**
     * The destination entry is added last, so it replaces any destination key in the resolved
     * extras; the result is null when the catalog resolves nothing.
     */
    internal fun resolve(typeId: String, selection: PushContentSelection = PushContentSelection()): PushContent? =
        content.resolve(typeId, selection)
            ?.let { result ->
                PushContent(
                    title = result.title,
                    body = result.body,
                    extras = result.extras + ("destination" to destination(typeId)),
                )
            }

    internal fun contentProvider(selector: PushContentSelector = PushContentSelector.DEFAULT): PushContentProvider =
        object : PushContentProvider {
            override suspend fun resolve(request: PushRequest, candidate: PushCandidate): PushContent? =
                this@PushParsedConfig.resolve(request.typeId, selector.select(request, candidate))
        }

    // Copy with its own rolling-window list, independent of the parsed config.
    private fun FrequencyPolicy.detached(): FrequencyPolicy =
        copy(rollingWindows = rollingWindows.toList())
}

/**
 * Replaces underscores with hyphens and lowercases with the root locale, so en_US becomes en-us.
 */
internal fun normalizeLocale(tag: String): String =
    tag.replace('_', '-').lowercase(Locale.ROOT)
