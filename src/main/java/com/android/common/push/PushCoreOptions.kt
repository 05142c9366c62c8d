/*
 * Holds the engine configuration and checks it on construction: at least one channel, unique
 * channel IDs, and a non-blank storage name and tag prefix; a failed check throws
 * IllegalArgumentException.
 */
package com.android.common.push

data class PushCoreOptions(
    val channels: List<ChannelConfig>,
    val sources: PushSourceOptions = PushSourceOptions(),
    val storageName: String = "push_core_ledger",
    val notificationTagPrefix: String = "push-core",
    val notificationId: Int = 1
) {
    init {
        require(channels.isNotEmpty()) { "At least one notification channel is required" }
        // For IDs a, b, a there are 2 distinct values against a size of 3, so construction fails.
        require(channels.map(ChannelConfig::id).distinct().size == channels.size) {
            "Duplicate notification channel ID"
        }
        require(storageName.isNotBlank() && notificationTagPrefix.isNotBlank())
    }
}
