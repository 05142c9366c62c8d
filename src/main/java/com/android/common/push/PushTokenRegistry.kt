/*
 * Holds the latest token and fans it out to listeners. accept and addListener share the object
 * lock, so a listener added concurrently either gets the token by replay or through the
 * notification loop. It is never left without it.
 */
package com.android.common.push

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Token 状态的同步核心。
 *
 * [current] 只保存规范化后的合法 token；新监听者注册时可以重放当前值。写入通过 intrinsic lock 串行化。
 */
class PushTokenRegistry {
    @Volatile
    var current: PushToken? = null
        private set
    private val listeners = CopyOnWriteArraySet<PushTokenListener>()

    @Synchronized
    fun addListener(listener: PushTokenListener, replayCurrent: Boolean = true) {
        listeners.add(listener)
        // Listener exceptions are swallowed so one listener can't break registration.
        if (replayCurrent) current?.let { token -> runCatching { listener.onToken(token) } }
    }

    fun removeListener(listener: PushTokenListener) {
        listeners.remove(listener)
    }

    /** 拒绝空白 token 并保留已有 token；否则保存 trim 后的值并通知所有监听者。 */
    @Synchronized
    fun accept(token: PushToken) {
        if (token.value.isBlank()) return
        val normalized = token.copy(value = token.value.trim())
        current = normalized
        listeners.forEach { listener -> runCatching { listener.onToken(normalized) } }
    }

    /**
     * Unsynchronized, and leaves current untouched.
     */
    fun failed(error: Throwable) {
        listeners.forEach { listener -> runCatching { listener.onError(error) } }
    }
}
