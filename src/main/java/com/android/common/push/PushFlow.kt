package com.android.common.push

/**
 * Ordered list of type ids; construction fails on duplicates.
 */
data class PushFlow(val typeIds: List<String>) {
    init {
        // Each type may appear only once in the flow.
        require(typeIds.distinct().size == typeIds.size)
    }
}
