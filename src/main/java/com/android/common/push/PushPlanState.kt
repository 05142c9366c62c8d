/*
 * Holds the current PushPlan in a MutableStateFlow and changes it only through update. Each
 * rebuilt plan goes through PushPlan's checks again, and a failing require throws while the
 * previous plan stays current. replace swaps plans and setContent swaps only the content provider.
 * setStrategy and updateConfig rewrite policies, flow and timer but keep the registered types.
 */
package com.android.common.push

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class PushPlanState(initial: PushPlan) {

    private val current = MutableStateFlow(initial)

    /**
     * The timer counts as on only when both the plan policy and the timer are enabled. A swap that
     * leaves this value equal emits nothing.
     */
    val timer: Flow<ServiceTimerPolicy> = current
        .map { plan -> plan.timer.copy(enabled = plan.policy.enabled && plan.timer.enabled) }
        .distinctUntilChanged()

    fun snapshot(): PushPlan = current.value

    fun replace(plan: PushPlan, preserveContent: Boolean = false) {
        // With preserveContent, the new plan is rebuilt around the previous content provider.
        current.update { previous ->
            if (preserveContent) {
                PushPlan(
                    policy = plan.policy,
                    registrations = plan.registrations.values.toList(),
                    flow = plan.flow,
                    content = previous.content,
                    timer = plan.timer
                )
            } else {
                plan
            }
        }
    }

    /**
     * Policy, registrations, flow and timer carry over; only content changes.
     */
    fun setContent(content: PushContentProvider?) {
        current.update { previous ->
            PushPlan(
                policy = previous.policy,
                registrations = previous.registrations.values.toList(),
                flow = previous.flow,
                content = content,
                timer = previous.timer
            )
        }
    }

    fun setStrategy(config: PushConfig, content: PushContentProvider?) {
        current.update { previous -> configuredPlan(previous, config, content) }
    }

    /**
     * update can rerun its lambda when another writer wins, so transform may be called more than
     * once per call.
     */
    fun updateConfig(transform: (PushConfig) -> PushConfig) {
        current.update { previous ->
            // Hand the transform independent copies so it cannot mutate the current plan.
            val snapshot = PushConfig(
                policy = previous.policy.snapshot(),
                typePolicies = previous.registrations.mapValues { (_, registration) ->
                    registration.policy.snapshot()
                },
                flow = previous.flow.copy(typeIds = previous.flow.typeIds.toList()),
                timer = previous.timer
            )
            configuredPlan(previous, transform(snapshot), previous.content)
        }
    }

    private fun configuredPlan(
        previous: PushPlan,
        config: PushConfig,
        content: PushContentProvider?
    ): PushPlan {
        // The key set must equal the registered IDs exactly, so adding or dropping a type throws.
        // The new flow can only name those types.
        require(config.typePolicies.keys == previous.registrations.keys) {
            "Strategy must retain registered type IDs; use enabled=false or updatePlan"
        }
        // Each registration keeps its other fields and gets only its new policy. getValue cannot
        // miss after the key check.
        return PushPlan(
            policy = config.policy,
            registrations = previous.registrations.values.map { registration ->
                registration.copy(policy = config.typePolicies.getValue(registration.typeId))
            },
            flow = config.flow,
            content = content,
            timer = config.timer
        )
    }
}
