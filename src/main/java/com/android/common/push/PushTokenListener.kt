package com.android.common.push

interface PushTokenListener {
    /** 只会收到 trim 后的非空 token。 */
    fun onToken(token: PushToken)

    /**
     * Defaults to no-op so listeners may ignore failures.
     */
    fun onError(error: Throwable) {}
}
