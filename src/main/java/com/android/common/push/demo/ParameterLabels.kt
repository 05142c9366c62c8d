/*
 * Turns push configuration keys, language codes and trigger identifiers into Chinese display
 * labels, and JSON configuration values into one-line summaries. name looks a key up in names and
 * falls back to the key itself. unit adds a measurement suffix for numeric keys. summary picks a
 * rendering by the runtime type of the value, reusing name and unit, and calls itself once for
 * time ranges found inside arrays. The object keeps no mutable state, so its methods can be called
 * in any order.
 */
package com.android.common.push.demo

import org.json.JSONArray
import org.json.JSONObject

internal object ParameterLabels {
    /**
     * One flat lookup serves parameter keys, language codes and trigger identifiers alike, so a
     * key resolves to the same label wherever it appears; keys missing here are displayed
     * unchanged.
     */
    val names = mapOf(
        // Global parameters
        "natural" to "自然用户",
        "paid" to "买量用户",
        "enabled" to "启用开关",
        "dailyLimit" to "每日上限",
        "minPushGapMinutes" to "最短推送间隔",
        "firstInstallDelayMinutes" to "首次安装等待",
        "quietHours" to "免打扰时段",
        "start" to "开始时间",
        "end" to "结束时间",
        "zoneId" to "时区",
        "rollingWindows" to "滚动频控",
        "windowMinutes" to "统计时长",
        "maxCount" to "窗口内上限",
        "groupFrequencies" to "共享频控组",
        "frequencyGroupIds" to "所属频控组",
        "sameTypeDuplicateWindowMillis" to "同类型去重间隔",
        "serviceTimerIntervalMinutes" to "计时间隔",
        "timer" to "前台定时器",
        "flow" to "触发顺序",
        "priority" to "类型优先级",
        "types" to "推送场景",

        // Notification-type parameters
        "triggers" to "允许的触发来源",
        "destination" to "点击落地页",
        "rules" to "业务条件",
        "variants" to "文案变体",
        "default" to "默认文案",
        "title" to "通知标题",
        "body" to "通知正文",
        "compactText" to "折叠文案",
        "cta" to "展开按钮",
        "compactCta" to "折叠按钮",
        "template" to "布局模板",
        "icon" to "通知图标",

        // Language codes
        "zh-CN" to "简体中文",
        "zh-TW" to "繁体中文",
        "en" to "英语",
        "pt-BR" to "葡萄牙语 · 巴西",
        "ja" to "日语",
        "ko" to "韩语",
        "id" to "印尼语",
        "es" to "西班牙语",
        "fil" to "菲律宾语",
        "hi" to "印地语",
        "th" to "泰语",
        "vi" to "越南语",
        "ms" to "马来语",
        "ur" to "乌尔都语",
        "bn" to "孟加拉语",
        "ar" to "阿拉伯语",
        "si" to "僧伽罗语",
        "sw" to "斯瓦希里语",
        "fr" to "法语",
        "de" to "德语",
        "it" to "意大利语",
        "ru" to "俄语",
        "tr" to "土耳其语",
        "pl" to "波兰语",
        "nl" to "荷兰语",
        "sv" to "瑞典语",
        "uk" to "乌克兰语",
        "ro" to "罗马尼亚语",
        "cs" to "捷克语",
        "km" to "高棉语",

        // Trigger identifiers
        "APP_BACKGROUND" to "切到后台",
        "DEVICE_UNLOCK" to "设备解锁",
        "PERIODIC_WORK" to "workmanager",
        "SERVICE_TIMER" to "前台定时器",
        "FCM" to "FCM",
        "MANUAL" to "手动触发"
    )

    fun name(key: String): String = names[key] ?: key

    /**
     * Any other key gets an empty string, which summary trims away so values without a unit carry
     * no trailing space.
     */
    fun unit(key: String): String = when (key) {
        "minPushGapMinutes", "firstInstallDelayMinutes", "windowMinutes",
        "serviceTimerIntervalMinutes" -> "分钟"
        "sameTypeDuplicateWindowMillis" -> "毫秒"
        "maxCount" -> "条"
        // Unlimited daily delivery is represented by remote value -1.
        "dailyLimit" -> "条"
        else -> ""
    }

    /**
     * Example: the array ["APP_BACKGROUND","MANUAL","FCM","DEVICE_UNLOCK"] renders as the count 4
     * followed by the labels of only its first three items.
     */
    fun summary(key: String, value: Any): String = when (value) {
        is JSONObject -> when {
            // An object with a title shows that title, or the body when the title is blank; title
            // is tested before start, so such objects are never read as time ranges.
            value.has("title") -> value.optString("title").ifBlank {
                value.optString("body")
            }
            // A range with start 22:00 and end 08:00 renders as "22:00 — 08:00"; a missing end
            // leaves nothing after the dash, because optString returns an empty string.
            value.has("start") ->
                value.optString("start") + " — " + value.optString("end")
            else -> value.length().toString() + " 项配置"
        }
        is JSONArray -> if (value.length() == 0) "未设置" else
            value.length().toString() + " 项 · " +
                (0 until minOf(value.length(), 3))
                    .joinToString("、") { index ->
                        val item = value.get(index)
                        when {
                            item is String -> name(item)
                            // Passing an empty key does no harm here, because the JSONObject
                            // branch never reads key.
                            item is JSONObject && item.has("start") -> summary("", item)
                            else -> "规则 " + (index + 1)
                        }
                    }
        is Boolean -> if (value) "已开启" else "已关闭"
        else -> if (key == "dailyLimit" && value.toString() == "-1") {
            "不限"
        } else {
            (value.toString() + " " + unit(key)).trim()
        }
    }
}
