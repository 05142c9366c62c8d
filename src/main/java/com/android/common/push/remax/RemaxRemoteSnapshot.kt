package com.android.common.push.remax

/**
 * The values active after one fetch, whether that fetch activated new ones, and its error.
 */
data class RemaxRemoteSnapshot(
    val values: Map<String, RemotePushParameter>,
    val activated: Boolean,
    val error: Exception? = null,
    val revision: Long = 0L,
) {
    /**
     * The parameter's JSON text, or null when the snapshot has none. With a package name the
     * encrypted key is preferred as CompatiblePushParameters chooses, and values are decrypted for
     * that package; [fallbackUrl] lets the codec also read ciphertext written in URL-safe Base64.
     */
    suspend fun json(packageName: String?, parameter: RemaxPushParameter, fallbackUrl: Boolean = false): String? {
        if (packageName == null) return values[parameter.key]?.value
        val source = object : RemotePushParameters {
            override suspend fun get(key: String) = values[key]
        }
        return CompatiblePushParameters(source, RemoteParameterCodec(packageName, fallbackUrl)).get(parameter.key)
    }
}
