/*
 * Launches MainActivity the way the launcher does, under native graphics and fixed screen
 * qualifiers, so the layout has real pixel dimensions. The test idles the main looper, then draws
 * the decor view into an ARGB_8888 bitmap and writes it as a PNG under target. It prints every
 * non-blank TextView text in tree order, followed by the file's absolute path.
 */
package com.android.common.push.demo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The demo's start (README): boots DemoApp, opens MainActivity as the launcher does, writes a PNG
 * of the main screen to target/demo-main.png and prints the screen's text. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DemoStart {
    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the view must have a nonzero width
        // and height or createBitmap throws.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the target directory must exist or
        // outputStream throws.
        val png = File("target/demo-main.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(texts(screen).joinToString("\n"))
        println("Screenshot: ${png.absolutePath}")
    }

    /**
     * Unlike DemoScreen.texts, this drops blank texts and collects only TextView leaves.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter(String::isNotBlank)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
