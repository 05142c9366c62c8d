/*
 * Bundles the three raw, possibly encrypted, push configuration strings given to the parser.
 */
package com.android.common.push.remax

data class RemaxPushDocuments(
    val global: String,
    val policy: String,
    val content: String
)
