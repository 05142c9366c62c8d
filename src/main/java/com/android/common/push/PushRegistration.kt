package com.android.common.push

/**
 * A registered type paired with its policy and handler.
 */
data class PushRegistration(
    val typeId: String,
    val policy: PushTypePolicy,
    val handler: PushHandler,
) {
    /**
     * Blank IDs and IDs with the reserved core prefix throw at construction, keeping user types
     * apart from internal ones.
     */
    init {
        require(typeId.isNotBlank())
        require(!typeId.startsWith("__push_core_")) { "Reserved type ID" }
    }
}
