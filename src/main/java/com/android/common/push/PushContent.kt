/*
 * Holds a push title, body and extras, which are copied into a read-only map that keeps insertion
 * order.
 */
package com.android.common.push

import java.util.Collections

class PushContent(val title: String = "", val body: String = "", extras: Map<String, String> = emptyMap()) {
    val extras: Map<String, String> = Collections.unmodifiableMap(LinkedHashMap(extras))
}
