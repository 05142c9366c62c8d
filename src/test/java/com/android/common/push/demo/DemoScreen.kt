/*
 * Robolectric helpers that launch MainActivity with notification permission granted, run the main
 * looper and find views by their visible text. tap and dialog always work on the view hierarchy as
 * it is now, so callers look views up again after each tap. await polls in real time, up to 10
 * seconds, and idles the main looper between checks so that work on other threads can post its
 * results back.
 */
package com.android.common.push.demo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Drives the demo as a user does: opens the launcher screen, finds views by their text and taps them. */
internal object DemoScreen {
    val app: DemoApp get() = RuntimeEnvironment.getApplication() as DemoApp

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setup drives the activity to resumed, and the idle after it runs whatever was posted
        // along the way.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The condition is checked before every wait. On timeout, check throws IllegalStateException
     * naming the awaited step, and the sleep gives threads off the main looper time to progress.
     */
    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Lists the view and its descendants depth first, each parent before its children.
     */
    fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    fun texts(root: View): List<String> = root.tree().filterIsInstance<TextView>().map { it.text.toString() }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** The view whose text is [text], or starts with it, in [root]. */
    fun find(root: View, text: String): View = root.tree().filterIsInstance<TextView>().let { views ->
        views.firstOrNull { it.text.toString() == text } ?: views.first { it.text.startsWith(text) }
    }

    /** Taps the view, or the nearest ancestor that takes taps. */
    fun tap(root: View, text: String) {
        // Climbs from the found view through its parents, since a label is often inside a
        // clickable row; first throws if no ancestor takes taps, and the idle lets the click's
        // handlers run.
        generateSequence(find(root, text)) { it.parent as? View }.first { it.hasOnClickListeners() || it.isClickable }.performClick()
        idle()
    }

    fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    /**
     * The !! throws when the latest dialog has no window.
     */
    val dialog: View get() = ShadowDialog.getLatestDialog().window!!.decorView
}
