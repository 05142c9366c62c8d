/*
 * Validates content types once at construction, then resolves a type id and a selection into
 * PushContent. Each type needs variants, each variant needs locales that stay distinct after
 * normalizeLocale, and each copy needs title and body fields; locales are rekeyed in normalized
 * form. resolve picks a variant and locale by fallback, fills placeholders from the selection
 * arguments, and appends template, icon, variant and locale to the extras.
 */
package com.android.common.push

class PushContentCatalog(types: Map<String, PushContentType>) {
    private data class ResolvedCopy(val variant: String, val locale: String, val fields: Map<String, String>)
    private val types = types.mapValues { (_, type) ->
        require(type.variants.isNotEmpty()) { "Content type must contain a variant" }
        type.copy(variants = type.variants.mapValues { (_, locales) ->
            require(locales.isNotEmpty()) { "Variant must contain a locale" }
            // This runs before mapKeys, which would otherwise silently keep only one of two keys
            // that normalize alike.
            require(locales.keys.map(::normalizeLocale).distinct().size == locales.size) { "Duplicate locale" }
            locales.mapKeys { normalizeLocale(it.key) }.mapValues { (_, fields) ->
                require("title" in fields && "body" in fields) { "Copy must contain title and body fields" }
                fields.toMap()
            }
        })
    }

    internal fun resolve(typeId: String, selection: PushContentSelection = PushContentSelection()): PushContent? {
        val type = types[typeId] ?: return null
        val preferred = type.variants[selection.variant]
        // The fallback is "default" when present, else the alphabetically first variant; the
        // constructor guarantees at least one exists.
        val fallbackVariant = if ("default" in type.variants)
            "default"
        else
            type.variants.keys.sorted().first()
        val fallback = type.variants.getValue(fallbackVariant)
        // The order is the requested variant through the locale chain, then the fallback variant
        // through the chain, then the fallback's alphabetically first locale.
        val copy = preferred?.let { resolveLocalized(selection, it, selection.variant) }
            ?: resolveLocalized(selection, fallback, fallbackVariant)
            ?: fallback.entries.sortedBy { it.key }
                .first()
                .let { ResolvedCopy(fallbackVariant, it.key, it.value) }
        // With arguments name=Ann, "Hi {name}" becomes "Hi Ann"; a name missing from the arguments
        // leaves "{name}" as it is.
        val fields = copy.fields.mapValues { (_, value) -> placeholder.replace(value) { selection.arguments[it.groupValues[1]] ?: it.value } }
        // The metadata map is the right operand of the plus, so it overrides extra fields named
        // template, icon, variant or locale.
        return PushContent(
            fields.getValue("title"),
            fields.getValue("body"),
            fields.filterKeys { it != "title" && it != "body" } +
                mapOf("template" to type.template, "icon" to type.icon, "variant" to copy.variant, "locale" to copy.locale),
        )
    }

    // Tries the exact locale, zh-hk mapped to zh-tw, the bare language, then English
    private fun resolveLocalized(
        selection: PushContentSelection,
        locales: Map<String, Map<String, String>>,
        variant: String,
    ): ResolvedCopy? {
        val normalized = normalizeLocale(selection.localeTag)
        return listOf(
            normalized,
            if (normalized == "zh-hk") "zh-tw" else normalized,
            normalized.substringBefore('-'),
            "en",
        ).firstNotNullOfOrNull { tag -> locales[tag]?.let { ResolvedCopy(variant, tag, it) } }
    }

    private companion object {
        val placeholder = Regex("""\{([^{}]+)\}""")
    }
}
