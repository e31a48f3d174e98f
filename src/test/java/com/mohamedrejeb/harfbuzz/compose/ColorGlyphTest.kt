/*
 * Checks colour-glyph drawing. renderSvgGlyph should place an SVG document by the em square and
 * return null on bad input. drawStyledText should paint the colour test font's OT-SVG glyph A and
 * COLR glyph B in their own colours, and in the text colour when forceForegroundColor is set.
 */
package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import com.mohamedrejeb.harfbuzz.colorTestFont
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.count
import com.mohamedrejeb.harfbuzz.drawToBitmap
import com.mohamedrejeb.harfbuzz.looksLike
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorGlyphTest {
    private val red = looksLike(0xFFFF0000.toInt())
    private val blue = looksLike(0xFF0000FF.toInt())
    private val green = looksLike(0xFF00CC00.toInt())

    @Test
    fun rendersAnSvgDocumentInItsColour() = runBlocking {
        val svg = """<svg xmlns="http://www.w3.org/2000/svg"><rect x="0" y="-1000" width="1000" height="1000" fill="#0000ff"/></svg>"""
        val render = renderSvgGlyph(svg.toByteArray(), pointSize = 20f, upem = 1000)!!
        val bitmap = render.bitmap.asAndroidBitmap()
        // For a 20 px size the test expects a bitmap 60 px wide, three times pointSize.
        assertEquals(60, bitmap.width)
        // Design (0, -1000)..(1000, 0) lands right of and above the centre.
        assertTrue(blue(bitmap.getPixel(40, 20)))
        // (20, 40) lies left of and below the square, so it must stay fully transparent, i.e. 0.
        assertEquals(0, bitmap.getPixel(20, 40))
        // A viewBox scales into the em square (upem design units), not into the bitmap's pixels.
        val boxed = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100"><rect width="100" height="100" fill="#0000ff"/></svg>"""
        // With viewBox 0 0 100 100 the rect maps to design (0, 0)..(1000, 1000), below the
        // baseline instead of above it, so pixel (45, 45) falls inside it.
        assertTrue(blue(renderSvgGlyph(boxed.toByteArray(), 20f, 1000)!!.bitmap.asAndroidBitmap().getPixel(45, 45)))
        // Empty bytes and a zero size both give null instead of a bitmap.
        assertNull(renderSvgGlyph(ByteArray(0), 20f, 1000))
        assertNull(renderSvgGlyph(svg.toByteArray(), 0f, 1000))
    }

    @Test
    fun drawsSvgAndColrGlyphsInTheirOwnColoursUnlessForced() {
        val measured = runBlocking { measureShapedText(HbFontStack(colorTestFont()), "AB", 40f) }
        // The flag must be set because both A and B are colour glyphs.
        assertTrue(measured.hasColorGlyphs)
        fun draw(force: Boolean) = drawToBitmap(100, 60) {
            drawStyledText(measured, StyledText("AB"), Offset(0f, 10f), forceForegroundColor = force)
        }
        val shot = draw(force = false)
        // A is drawn first, left of x 40 at 40 px, and must show over 100 red pixels.
        assertTrue(shot.count(x1 = 40, match = red) > 100)
        // B's green top layer must not hide all of its blue layer; each shows in over 50 pixels
        // right of x 40.
        assertTrue(shot.count(x0 = 40, match = blue) > 50)
        assertTrue(shot.count(x0 = 40, match = green) > 50)
        val forced = draw(force = true)
        // When forced, no glyph keeps its own colour; the ink is expected black, as drawStyledText
        // gets no colour here.
        assertEquals(0, forced.count(match = red) + forced.count(match = blue))
        assertTrue(forced.count(match = looksLike(0xFF000000.toInt())) > 100)
    }
}
