package com.android.common.push.remax

/** Result for one online parameter in the latest completed refresh. */
enum class RemaxConfigUpdate { UNCHANGED, UPDATED, MISSING, INVALID, STORAGE_FAILED }
