/*
 * Reads a push parameter from the remote source, trying the encrypted form of the key and falling
 * back to the plain key, then decodes the chosen value with the codec. get is a shortcut that
 * returns only the decoded string. Each read is logged, whether it succeeds or fails, before it
 * returns or rethrows.
 */
package com.android.common.push.remax

internal class CompatiblePushParameters(
    private val source: RemotePushParameters,
    private val codec: RemoteParameterCodec
) {
    suspend fun get(key: String): String? = read(key)?.value

    suspend fun read(key: String): RemotePushParameter? {
        val plainKey = codec.plainKey(key)
        val encrypted = codec.encryptedKey(plainKey)
        return try {
            val encryptedParameter = source.get(encrypted)
            // A REMOTE encrypted entry wins outright; otherwise a REMOTE plain entry wins, then
            // any encrypted entry, and last the plain entry, which may be null.
            val selected = if (encryptedParameter?.source == RemoteValueSource.REMOTE) {
                encryptedParameter
            } else {
                val plain = source.get(plainKey)
                if (plain?.source == RemoteValueSource.REMOTE || encryptedParameter == null) {
                    plain
                } else {
                    encryptedParameter
                }
            }
            val value = selected?.value?.let(codec::value)
            RemaxPushConfigLog.parameterRead(plainKey, selected, value, codec)
            selected?.copy(value = value ?: error("Required value was null."))
        } catch (exception: Exception) {
            RemaxPushConfigLog.parameterRead(plainKey, null, null, codec, exception)
            throw exception
        }
    }
}
