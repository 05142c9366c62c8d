/*
 * Maps a message-type key to a demo drawable. Null and unknown keys fall to the reminder icon, so
 * a resource id is always returned.
 */
package com.android.common.push.demo

/** 把消息类型键映射为 demo 内的图标资源，未知键使用提醒图标。 */
internal object DemoTypeIcons {
    fun drawable(key: String?): Int = when (key) {
        "treasure_chest" -> R.drawable.push_type_treasure_chest
        "check_in" -> R.drawable.push_type_check_in
        "retention" -> R.drawable.push_type_retention
        "withdraw" -> R.drawable.push_type_withdraw
        "new_episodes" -> R.drawable.push_type_new_episodes
        else -> R.drawable.push_type_reminder
    }
}
