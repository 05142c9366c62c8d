// Stand-in for com.google.firebase.FirebaseApp (Firebase core), which no registry here serves:
// initializeApp registers a named app with its context and options; getInstance finds it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(
    val name: String,
    val applicationContext: Context,
    val options: FirebaseOptions,
) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = mutableMapOf<String, FirebaseApp>()

        @JvmStatic
        @JvmOverloads
        fun initializeApp(context: Context, options: FirebaseOptions, name: String = DEFAULT_APP_NAME): FirebaseApp =
            synchronized(apps) {
                check(name !in apps) { "FirebaseApp name $name already exists" }
                FirebaseApp(name, context.applicationContext, options).also { apps[name] = it }
            }

        @JvmStatic
        fun getInstance(): FirebaseApp = getInstance(DEFAULT_APP_NAME)

        @JvmStatic
        fun getInstance(name: String): FirebaseApp =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp $name does not exist; call initializeApp first")
    }
}
