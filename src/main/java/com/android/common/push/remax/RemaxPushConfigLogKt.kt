@file:JvmName("RemaxPushConfigLogKt")

package com.android.common.push.remax

// Splits the text into chunks of at most maxBytes UTF-8 bytes, preferring to cut after a newline.
internal fun splitLogJson(json: String, maxBytes: Int = 3_000): List<String> {
    // A code point can take 4 UTF-8 bytes. With a smaller limit it could never fit, nothing would
    // be consumed, and the outer loop would never end.
    require(maxBytes >= 4)
    val parts = mutableListOf<String>()
    var start = 0
    while (start < json.length) {
        var end = start
        var bytes = 0
        var lastLine = -1
        while (end < json.length) {
            // codePointAt keeps surrogate pairs together, so no chunk ends mid-character.
            val codePoint = json.codePointAt(end)
            val codePointBytes = when {
                codePoint <= 0x7F -> 1
                codePoint <= 0x7FF -> 2
                codePoint <= 0xFFFF -> 3
                else -> 4
            }
            if (bytes + codePointBytes > maxBytes) break
            bytes += codePointBytes
            end += Character.charCount(codePoint)
            if (codePoint == '\n'.code) lastLine = end
        }
        // The cut falls just after the last newline in the chunk, when there is one. With maxBytes
        // 4, "ab\ncd" splits into "ab\n" and "cd".
        if (end < json.length && lastLine > start) end = lastLine
        parts += json.substring(start, end)
        start = end
    }
    return parts
}
