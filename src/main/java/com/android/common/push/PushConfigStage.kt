/*
 * Names three stages, declared in order: parse, validate, apply.
 */
package com.android.common.push

enum class PushConfigStage { PARSE, VALIDATE, APPLY }
