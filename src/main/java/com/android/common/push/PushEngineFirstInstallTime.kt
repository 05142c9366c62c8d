/*
 * Default provider that throws IllegalStateException whenever called, so a real first-install time
 * must be supplied.
 */
package com.android.common.push

private object PushEngineFirstInstallTime : () -> Long {
    override fun invoke(): Long = error("First-install time provider is required")
}
