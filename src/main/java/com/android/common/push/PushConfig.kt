package com.android.common.push

/** Policies configured together as one immutable value. */
data class PushConfig(
    val policy: PushPolicy,
    val typePolicies: Map<String, PushTypePolicy>,
    val flow: PushFlow,
    val timer: ServiceTimerPolicy = ServiceTimerPolicy(false),
)
