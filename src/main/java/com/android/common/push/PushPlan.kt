/*
 * Builds a checked plan from a policy, registrations and a flow. It stores policy snapshots and a
 * copied type list, not the caller's objects. Inconsistent input throws in init, and
 * dispatchTypeIds gives the dispatch order.
 */
package com.android.common.push

class PushPlan(
    policy: PushPolicy,
    registrations: List<PushRegistration>,
    flow: PushFlow,
    val content: PushContentProvider? = null,
    val timer: ServiceTimerPolicy = ServiceTimerPolicy(enabled = false)
) {
    val policy: PushPolicy = policy.snapshot()

    val registrations: Map<String, PushRegistration> = registrations.associate { registration ->
        registration.typeId to registration.copy(
            policy = registration.policy.snapshot()
        )
    }

    val flow: PushFlow = flow.copy(typeIds = flow.typeIds.toList())

    init {
        // associate keeps one entry per typeId, so a smaller map means a repeated ID.
        require(this.registrations.size == registrations.size) { "Duplicate push type" }
        require(this.flow.typeIds.all(this.registrations::containsKey)) {
            "Unregistered push type"
        }
        require(this.registrations.values.all { registration ->
            registration.policy.frequencyGroupIds.all(this.policy.groupFrequencies::containsKey)
        }) {
            "Unconfigured frequency group"
        }
    }

    /**
     * Flow types come first, then the other registered types alphabetically: flow [b, a] with
     * registrations a, b, d, c gives b, a, c, d.
     */
    internal val dispatchTypeIds: List<String> = this.flow.typeIds + (
        this.registrations.keys - this.flow.typeIds.toSet()
    ).sorted()
}
