/*
 * Pairs a push policy with a service timer policy as one value.
 */
package com.android.common.push

data class PushGlobalStrategy(
    val policy: PushPolicy,
    val timer: ServiceTimerPolicy,
)
