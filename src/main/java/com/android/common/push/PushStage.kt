/*
 * Lists the stages a push attempt can be in.
 */
package com.android.common.push

enum class PushStage {
    TRIGGERED,
    INTERCEPTING,
    ALLOWED,
    SKIPPED,
    RENDERING,
    COMMITTING,
    POSTED,
    FAILED,
    CLICKED,
    DISMISSED,
    CANCELLED,
    COMPLETED,
}
