package com.mohamedrejeb.harfbuzz

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.mohamedrejeb.harfbuzz.core.HbFace
import com.mohamedrejeb.harfbuzz.core.HbFont
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.math.abs

/** Debian's fonts-dejavu-core: Latin and Arabic. */
val dejaVuBytes: ByteArray by lazy { File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").readBytes() }

/** Glyph "A": an OT-SVG red square; glyph "B": COLR v0, a blue square under a green one; nothing else. */
val colorTestBytes: ByteArray by lazy { object {}.javaClass.getResource("/color-test.ttf")!!.readBytes() }

/**
 * Each call builds a new face and font from the same bytes.
 */
fun dejaVu(): HbFont = HbFace(dejaVuBytes).toFont()
fun colorTestFont(): HbFont = HbFace(colorTestBytes).toFont()

/** Draws [block] into a new transparent width x height bitmap at density 1. */
fun drawToBitmap(width: Int, height: Int, block: DrawScope.() -> Unit): Bitmap {
    val image = ImageBitmap(width, height)
    // At density 1, drawing units are bitmap pixels.
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(image), Size(width.toFloat(), height.toFloat()), block)
    return image.asAndroidBitmap()
}

/** Pixels in [x0, x1) x [y0, y1) that [match]. */
fun Bitmap.count(x0: Int = 0, y0: Int = 0, x1: Int = width, y1: Int = height, match: (Int) -> Boolean): Int {
    var n = 0
    // Bounds are clamped to the bitmap, so callers may pass ranges past its edges.
    for (y in y0.coerceAtLeast(0) until y1.coerceAtMost(height)) for (x in x0.coerceAtLeast(0) until x1.coerceAtMost(width)) {
        if (match(getPixel(x, y))) n++
    }
    return n
}

/**
 * Any nonzero alpha counts, including faint antialiased edges.
 */
fun isInk(pixel: Int) = pixel ushr 24 > 0

/** An opaque pixel within 60 of [argb] in each colour channel. */
fun looksLike(argb: Int): (Int) -> Boolean = { p ->
    p ushr 24 > 200 && (0..2).all { abs((p shr (8 * it) and 0xFF) - (argb shr (8 * it) and 0xFF)) < 60 }
}

/** Runs the main looper (and its frames) until [done], for work that finishes off the main thread. */
fun waitUntil(done: () -> Boolean) {
    // Gives up after 1000 rounds, which is about 16 s of looper time and at least 5 s of real
    // time.
    repeat(1000) {
        // Advances Robolectric's clock by one 16 ms frame and runs the tasks now due. The sleep
        // below lets background threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("condition not reached")
}

fun showContent(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }

fun ComponentActivity.screenshot(): Bitmap {
    val view: View = findViewById<View>(android.R.id.content)!!
    // The view must already be laid out, because `createBitmap` throws when the width or height is
    // 0.
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(android.graphics.Canvas(it)) }
}
