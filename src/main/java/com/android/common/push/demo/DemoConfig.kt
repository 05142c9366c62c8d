/*
 * Holds three config layers: the built-in defaults, an online map and local overrides, where later
 * layers win in effective(). parsed always holds the result of the last successful validation.
 * transition() validates the proposed layers and passes the result to a callback, and updates
 * stored state only after both succeed, so a throw from either leaves the old layers in place.
 */
package com.android.common.push.demo

import com.android.common.push.PushParsedConfig
import com.android.common.push.remax.PushConfigRemax
import com.android.common.push.remax.RemaxPushAudience
import com.android.common.push.remax.RemaxPushDocuments
import org.json.JSONObject

class DemoConfig(val defaults: Map<String, String>) {
    var online = emptyMap<String, String>()
        private set
    var overrides = emptyMap<String, String>()
        private set
    var audience = RemaxPushAudience.NATURAL
        private set
    /**
     * Runs during construction, after audience is set, so invalid defaults make the constructor
     * throw.
     */
    var parsed = validate(defaults, audience)
        private set

    fun effective(): Map<String, String> = defaults + online + overrides

    /**
     * Same precedence as effective(): overrides, then online, then defaults.
     */
    fun source(key: String): String = when {
        key in overrides -> "本地覆盖"
        key in online -> "有效在线缓存"
        else -> "内置示例"
    }

    fun transition(
        remote: Map<String, String> = online,
        local: Map<String, String> = overrides,
        target: RemaxPushAudience = audience,
        apply: (PushParsedConfig) -> Unit
    ) {
        val next = validateTransition(remote, local, target)
        apply(next)
        // toMap() copies, so later changes to the caller's maps do not change this state.
        online = remote.toMap(); overrides = local.toMap(); audience = target; parsed = next
    }

    internal fun validateTransition(
        remote: Map<String, String> = online,
        local: Map<String, String> = overrides,
        target: RemaxPushAudience = audience
    ): PushParsedConfig {
        // The remote layer is validated by itself first, so a broken online config is rejected
        // even when local overrides would hide its faulty keys.
        validate(defaults + remote, target)
        return validate(defaults + remote + local, target)
    }

    private fun validate(values: Map<String, String>, audience: RemaxPushAudience): PushParsedConfig {
        // getValue throws NoSuchElementException if any of the three documents is missing from
        // values.
        val result = PushConfigRemax.parseStrategies(
            RemaxPushDocuments(
                global = values.getValue(GLOBAL),
                policy = values.getValue(POLICY),
                content = values.getValue(CONTENT)
            )
        )
        // Throws if parsing gave no strategy for this audience; require() then rejects a strategy
        // with no type policies.
        val selected = result.getValue(audience)
        require(selected.strategy.typePolicies.isNotEmpty()) { "演示配置至少需要一个推送类型" }
        return selected
    }

    companion object {
        const val GLOBAL = "push_global_config"
        const val POLICY = "push_policy_config"
        const val CONTENT = "push_content_config"
        val keys = listOf(GLOBAL, POLICY, CONTENT)

        /**
         * decode reverses encode, reading each key back as a string.
         */
        fun encode(values: Map<String, String>): String = JSONObject(values).toString()
        fun decode(raw: String): Map<String, String> {
            val json = JSONObject(raw)
            return json.keys().asSequence().associateWith { json.getString(it) }
        }
    }
}
