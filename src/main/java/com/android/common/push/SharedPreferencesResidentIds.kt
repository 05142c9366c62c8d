/*
 * Maps string slot ids to integer ids within a namespace, handing out each new id from one "next"
 * counter stored in a shared preferences file. getOrCreate reuses an existing mapping or takes the
 * counter value and advances it in the same commit. A separate boolean per slot records whether it
 * is hosted.
 */
package com.android.common.push

import android.content.Context

/** Namespaced resident-id allocator with commit-write semantics. */
class SharedPreferencesResidentIds(
    context: Context,
    private val namespace: String
) : ResidentIds {
    private val prefs = context.applicationContext
        .getSharedPreferences("push_core_resident_ids", Context.MODE_PRIVATE)

    /**
     * The length prefix keeps ids apart: namespace "a:b" with slot "c" gives "3:a:b:c", while
     * namespace "a" with slot "b:c" gives "1:a:b:c".
     */
    private fun key(slotId: String): String = "${namespace.length}:$namespace:$slotId"

    override fun find(slotId: String): Int? {
        val id = prefs.getInt("id:${key(slotId)}", 0)
        // A stored 0 reads as no id.
        return id.takeIf { it != 0 }
    }

    override fun getOrCreate(slotId: String): Int {
        find(slotId)?.let { return it }
        // The key "next" has no namespace prefix, so every namespace draws from the same sequence.
        val id = prefs.getInt("next", 0x60000000)
        // Stopping at Int.MAX_VALUE keeps id + 1 from overflowing.
        check(id < Int.MAX_VALUE) { "Resident notification IDs exhausted" }
        check(prefs.edit()
            .putInt("id:${key(slotId)}", id)
            .putInt("next", id + 1)
            .commit()) { "Unable to persist resident notification ID" }
        return id
    }

    override fun isHosted(slotId: String): Boolean = prefs.getBoolean("host:${key(slotId)}", false)

    override fun setHosted(slotId: String, hosted: Boolean) {
        check(prefs.edit().putBoolean("host:${key(slotId)}", hosted).commit()) {
            "Unable to persist resident ownership"
        }
    }
}
