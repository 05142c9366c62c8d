package com.android.common.push

/**
 * 第一方 source 静态开关。
 */
data class PushSourceOptions(
    val appBackground: Boolean = true,
    val deviceUnlock: Boolean = true,
    val fcm: Boolean = true,
)
