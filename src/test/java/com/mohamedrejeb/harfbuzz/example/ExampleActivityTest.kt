/*
 * Launches ExampleActivity, repeatedly draws its window into a bitmap until enough of the box's
 * amber and the arc's teal pixels appear, then saves the bitmap as a PNG.
 */
package com.mohamedrejeb.harfbuzz.example

import android.graphics.Bitmap
import android.view.View
import com.mohamedrejeb.harfbuzz.count
import com.mohamedrejeb.harfbuzz.looksLike
import com.mohamedrejeb.harfbuzz.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Starts the example under Robolectric and writes its screen to target/example.png. */
@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    @Test
    fun showsTheBoxAndTheArc() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val view: View = activity.window.decorView
        // Sized from the decor view after setup, which has already laid it out.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        waitUntil {
            view.draw(android.graphics.Canvas(screen))
            // Both colours must show, because the arc text is measured asynchronously and can
            // appear after the box.
            screen.count(match = looksLike(0xFFFFC107.toInt())) > 50 && screen.count(match = looksLike(0xFF00695C.toInt())) > 50
        }
        // The path is relative to the working directory, and PNG compression ignores the quality
        // argument.
        File("target/example.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
