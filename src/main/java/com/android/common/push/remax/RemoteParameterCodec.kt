package com.android.common.push.remax

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val PREFIX = "rem_"
private const val IV_BYTES = 12
private const val TAG_BITS = 128

/** Whether [text] carries the prefix of an encrypted key or value. */
internal fun hasEncryptedPrefix(text: String): Boolean = text.startsWith(PREFIX)

/**
 * Encrypted parameters for one package: "rem_" and the hex of AES-GCM ciphertext under a key
 * derived from the package name. The IV comes from an HMAC of the plain text, so one plain key
 * always encrypts to the same key and the snapshot can be looked up by it.
 * With [fallbackUrl], a body that is not hex is also read as URL-safe Base64.
 */
internal class RemoteParameterCodec(packageName: String, private val fallbackUrl: Boolean = false) {
    private val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(packageName.toByteArray(Charsets.UTF_8)), "AES")

    fun encryptedKey(plainKey: String): String {
        val plain = plainKey.toByteArray(Charsets.UTF_8)
        val iv = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.encoded, "HmacSHA256")) }.doFinal(plain).copyOf(IV_BYTES)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, iv)) }.doFinal(plain)
        return PREFIX + (iv + sealed).joinToString("") { "%02x".format(it) }
    }

    /** The plain key, or [key] itself when it is not a key encrypted for this package. */
    fun plainKey(key: String): String = runCatching { checkedKey(key) }.getOrNull() ?: key

    /** The plain text of a value encrypted for this package, or [raw] unchanged. */
    fun value(raw: String): String = runCatching { checkedValue(raw) }.getOrNull() ?: raw

    /** Null for text that is not encrypted; throws for ciphertext that does not open with this package's key. */
    fun checkedKey(key: String): String? = open(key)

    fun checkedValue(raw: String): String? = open(raw)

    fun isCiphertextCandidate(text: String): Boolean = body(text) != null

    private fun body(text: String): ByteArray? {
        if (!hasEncryptedPrefix(text)) return null
        val body = text.substring(PREFIX.length)
        val bytes = if (body.length % 2 == 0 && body.all { it in '0'..'9' || it in 'a'..'f' }) {
            body.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        } else if (fallbackUrl) {
            runCatching { Base64.getUrlDecoder().decode(body) }.getOrNull()
        } else {
            null
        }
        return bytes?.takeIf { it.size > IV_BYTES + TAG_BITS / 8 }
    }

    private fun open(text: String): String? {
        val bytes = body(text) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }
}
