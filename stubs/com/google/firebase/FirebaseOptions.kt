// Stand-in for com.google.firebase.FirebaseOptions (Firebase core), which no registry here serves:
// the identifiers an app is initialised with, built by its Builder.
package com.google.firebase

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String?,
    val projectId: String?,
    val gcmSenderId: String?,
) {
    class Builder {
        private var applicationId: String? = null
        private var apiKey: String? = null
        private var projectId: String? = null
        private var gcmSenderId: String? = null

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setProjectId(value: String) = apply { projectId = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        /**
         * Blank ids pass here; the real builder rejects them.
         */
        fun build() = FirebaseOptions(checkNotNull(applicationId) { "ApplicationId must be set" }, apiKey, projectId, gcmSenderId)
    }
}
