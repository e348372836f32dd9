/*
 * Launches the app's launcher activity under Robolectric, draws its window to a PNG and prints the
 * visible texts and hints. It finds the activity by asking the package manager for MAIN/LAUNCHER
 * entries in the app's package. It builds that class with setup(), which runs it to resumed and
 * laid out, then draws the decor view into a bitmap. printTexts then walks the view tree
 * depth-first.
 */
package com.obvalin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would: the manifest's MAIN/LAUNCHER activity, on Robolectric, with the
 * backend stand-in beside it holding stubs/backend/records.json (or the file -Drecords names).
 * Saves a screenshot to target/start-screen.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    @Test
    fun start() {
        // The records file is read and passed to backend before the activity is built; -Drecords
        // overrides the default path.
        backend(File(System.getProperty("records", "stubs/backend/records.json")).readText())
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws when the package declares no launcher activity, and it takes the first
        // when there are several.
        val info = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<android.app.Activity>
        // setClassName makes the launcher intent explicit for the class that was found.
        val activity = Robolectric.buildActivity(activityClass, launcher.setClassName(context, info.name)).setup().get()
        val root = activity.window.decorView
        // The decor view has a size only after setup has laid it out; a zero width or height would
        // make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream fails.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${info.name}; screenshot: target/start-screen.png")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Prints both text and hint, leaving out null or blank ones.
        if (view is TextView) listOf(view.text, view.hint).filter { !it.isNullOrBlank() }.forEach { println("  $it") }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
