/*
 * Remote parameter names for the global, policy and content push configuration documents.
 */
package com.android.common.push.remax

object RemaxPushKeys {
    const val global = "push_global_config"
    const val policy = "push_policy_config"
    const val content = "push_content_config"
}
