/*
 * Enumerates four outcome stages, with FAILED the only failure stage.
 */
package com.android.common.push

public enum class ResidentStage { SHOWN, UPDATED, HIDDEN, FAILED }
