/*
 * Logging stays on whenever debuggable is true until enabled is explicitly assigned, which then
 * overrides it.
 */
package com.android.common.push.remax

class RemaxLogSettings {
    @Volatile
    var debuggable = false

    @Volatile
    private var explicitEnabled: Boolean? = null

    var enabled: Boolean
        get() = explicitEnabled ?: debuggable
        set(value) {
            explicitEnabled = value
        }
}
