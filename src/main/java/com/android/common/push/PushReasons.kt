/*
 * Collects reason codes as compile-time string constants; each value is its constant name in
 * lowercase, and no two constants share a value, so each code maps back to exactly one constant.
 */
package com.android.common.push

object PushReasons {
    const val DISABLED = "disabled"
    const val TRIGGER_NOT_ALLOWED = "trigger_not_allowed"
    const val TYPE_NOT_REGISTERED = "type_not_registered"
    const val RUNTIME_UNAVAILABLE = "runtime_unavailable"
    /**
     * These are two distinct codes, so a plain duplicate and a concurrent one can be told apart.
     */
    const val DUPLICATE = "duplicate"
    const val CONCURRENT_DUPLICATE = "concurrent_duplicate"
    const val STAGE_ALREADY_SENT = "stage_already_sent"
    const val FIRST_INSTALL_DELAY = "first_install_delay"
    const val FOREGROUND = "foreground"
    const val QUIET_HOURS = "quiet_hours"
    /**
     * Daily limits have plain, global and group codes; rolling limits repeat this three-way split,
     * while cooldowns have only plain and group.
     */
    const val DAILY_LIMIT = "daily_limit"
    const val GLOBAL_DAILY_LIMIT = "global_daily_limit"
    const val GROUP_DAILY_LIMIT = "group_daily_limit"
    const val DAILY_DISABLED = "daily_disabled"
    const val ROLLING_LIMIT = "rolling_limit"
    const val GLOBAL_ROLLING_LIMIT = "global_rolling_limit"
    const val GROUP_ROLLING_LIMIT = "group_rolling_limit"
    const val COOLDOWN = "cooldown"
    const val GROUP_COOLDOWN = "group_cooldown"
    const val CONTENT_MISSING = "content_missing"
    const val CONTENT_ERROR = "content_error"
    const val CHANNEL_MISSING = "channel_missing"
    const val CHANNEL_DISABLED = "channel_disabled"
    const val PERMISSION_DENIED = "permission_denied"
    const val RENDER_ERROR = "render_error"
    const val PUBLISH_ERROR = "publish_error"
    /**
     * All three codes share the fcm_ prefix, so a caller can match them by prefix.
     */
    const val FCM_TIMEOUT = "fcm_timeout"
    const val FCM_RETRY_EXHAUSTED = "fcm_retry_exhausted"
    const val FCM_RETRY_SCHEDULE_ERROR = "fcm_retry_schedule_error"
    const val INTERCEPTION_ERROR = "interception_error"
    const val DELIVERY_CALLBACK_ERROR = "delivery_callback_error"
    const val FOREGROUND_CHANGED = "foreground_changed"
    const val DISPATCH_CANCELLED = "dispatch_cancelled"
    const val OPERATION_FAILED = "operation_failed"
    const val OPERATION_IN_PROGRESS = "operation_in_progress"
    const val NOT_ACTIVE = "not_active"
    /**
     * HOST_ERROR further down also starts with host_, so a prefix match on host_ takes in four
     * codes.
     */
    const val HOST_REQUIRED = "host_required"
    const val HOST_MISMATCH = "host_mismatch"
    const val HOST_IN_USE = "host_in_use"
    const val STORAGE_ERROR = "storage_error"
    const val PRE_COMMIT_ERROR = "pre_commit_error"
    const val DISCARD_ERROR = "discard_error"
    const val DISCARD_RETRY_EXHAUSTED = "discard_retry_exhausted"
    const val CLEANUP_PENDING = "cleanup_pending"
    const val HOST_ERROR = "host_error"
    /**
     * A new code should follow the lowercase-name pattern and use a value not already taken above.
     */
    const val DISPATCH_ERROR = "dispatch_error"
}
