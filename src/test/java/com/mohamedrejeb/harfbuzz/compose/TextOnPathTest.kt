/*
 * Draws DejaVu text measured at 20 px along paths into bitmaps and checks where the ink lands.
 * drawTextAlongPath and drawWarpedTextAlongPath must both follow an arc, the overflow modes must
 * differ on text longer than a short line, and a span colour must reach only its own glyphs.
 */
package com.mohamedrejeb.harfbuzz.compose

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.count
import com.mohamedrejeb.harfbuzz.dejaVu
import com.mohamedrejeb.harfbuzz.drawToBitmap
import com.mohamedrejeb.harfbuzz.isInk
import com.mohamedrejeb.harfbuzz.looksLike
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextOnPathTest {
    private val stack = HbFontStack(dejaVu())
    private fun measure(text: String) = runBlocking { measureShapedText(stack, text, 20f) }
    /**
     * Much wider than the 100 px line, so Clip, Compress and Visible each give a different result.
     */
    private val long = measure("Hello HarfBuzz on a curved path")

    // Rises from (20, 180) to a peak near (150, 50) and falls back to (280, 180).
    private val arc = Path().apply { moveTo(20f, 180f); quadraticTo(150f, -80f, 280f, 180f) }
    /**
     * A 100 px horizontal line at y 50, from x 10 to x 110.
     */
    private val line = Path().apply { moveTo(10f, 50f); lineTo(110f, 50f) }

    private fun assertFollowsArc(shot: Bitmap) {
        // Ink must be low on the left near the start and high near the peak, with none in the box
        // under the peak, so the glyphs stay on the curve and do not sit on a straight baseline.
        assertTrue("ink at the start, low", shot.count(0, 120, 70, 200, ::isInk) > 20)
        assertTrue("ink at the peak, high", shot.count(120, 20, 180, 70, ::isInk) > 20)
        assertEquals("no ink under the peak", 0, shot.count(100, 100, 200, 200, ::isInk))
    }

    @Test
    fun rigidAndWarpedGlyphsFollowACurvedPath() {
        assertFollowsArc(drawToBitmap(300, 200) { drawTextAlongPath(long, arc) })
        assertFollowsArc(drawToBitmap(300, 200) { drawWarpedTextAlongPath(long, arc) })
    }

    @Test
    fun overflowClipsCompressesOrRunsOn() {
        fun draw(overflow: TextOnPathOverflow) = drawToBitmap(400, 100) { drawTextAlongPath(long, line, overflow = overflow) }
        val clip = draw(TextOnPathOverflow.Clip)
        val compress = draw(TextOnPathOverflow.Compress)
        val visible = draw(TextOnPathOverflow.Visible)
        // x 125 leaves 15 px past the line's end at x 110 for glyphs that overhang it.
        assertEquals(0, clip.count(x0 = 125, match = ::isInk))
        assertEquals(0, compress.count(x0 = 125, match = ::isInk))
        // Visible keeps drawing past the end of the path, well beyond x 200.
        assertTrue(visible.count(x0 = 200, match = ::isInk) > 50)
        // Compress draws every glyph within the path, so more ink lands there than Clip's first glyphs make.
        assertTrue(compress.count(x1 = 125, match = ::isInk) > clip.count(x1 = 125, match = ::isInk) * 3 / 2)
    }

    @Test
    fun aSpanColourShowsOnItsGlyphsOnly() {
        val styled = buildStyledText { append("Hello "); append("path", SpanStyle(color = Color.Red)) }
        val measured = measure(styled.text)
        // The advance of "Hello " is where "path" begins, measured from the line's start at x 10.
        val start = measure("Hello ").paragraph.totalAdvance.toInt()
        val shot = drawToBitmap(200, 100) { drawTextAlongPath(measured, line, styledText = styled, overflow = TextOnPathOverflow.Visible) }
        val red = looksLike(0xFFFF0000.toInt())
        // The unstyled part takes black, the expected default colour; no red may appear up to 2 px
        // left of the span's start, and red must appear after it.
        assertTrue(shot.count(x1 = 10 + start, match = looksLike(0xFF000000.toInt())) > 20)
        assertEquals(0, shot.count(x1 = 10 + start - 2, match = red))
        assertTrue(shot.count(x0 = 10 + start, match = red) > 20)
    }
}
