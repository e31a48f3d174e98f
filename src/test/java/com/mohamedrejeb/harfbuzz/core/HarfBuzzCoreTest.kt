/*
 * Tests the HarfBuzz core wrappers directly, with no drawing: shaping Latin text with and without
 * kerning, shaping Arabic right to left, splitting text across a fallback font, turning a glyph
 * outline into path commands, and rejecting bytes that are not a font. Each test shapes text
 * through shapeOnlyBounds and checks the paragraph's runs, glyph clusters and advances.
 */
package com.mohamedrejeb.harfbuzz.core

import com.mohamedrejeb.harfbuzz.colorTestFont
import com.mohamedrejeb.harfbuzz.dejaVu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like every test that loads the JNI library: one JVM loads it in one classloader only.
@RunWith(RobolectricTestRunner::class)
class HarfBuzzCoreTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own font and
     * single-font stack.
     */
    private val font = dejaVu()
    private val stack = HbFontStack(font)

    @Test
    fun shapesLatinWithAGlyphPerLetterAndFeatures() {
        val paragraph = shapeOnlyBounds(stack, "Hello", 20f).paragraph
        val run = paragraph.runs.single()
        assertNull(run.font)
        // One glyph per letter, each glyph's cluster being its character index, shows that no
        // ligature merged letters in this word.
        assertEquals(listOf(0, 1, 2, 3, 4), run.glyphs.map { it.cluster })
        assertTrue(run.positions.all { it.xAdvance > 0f })
        // Advances are summed as doubles before comparing, allowing 0.01 px of rounding against
        // the paragraph's total.
        assertEquals(run.positions.sumOf { it.xAdvance.toDouble() }.toFloat(), paragraph.totalAdvance, 0.01f)

        val kerned = shapeOnlyBounds(stack, "AV", 20f).paragraph.totalAdvance
        // A feature value of 0 turns kerning off, so the same pair measures wider than the default
        // shaping.
        val unkerned = shapeOnlyBounds(stack, "AV", 20f, features = listOf(HbFeature("kern", 0))).paragraph.totalAdvance
        assertTrue("kerning pulls AV together: $kerned vs $unkerned", kerned < unkerned)
    }

    @Test
    fun shapesArabicRightToLeftInVisualOrderAndJoinedForms() {
        val word = "\u0633\u0644\u0627\u0645" // salam
        val run = shapeOnlyBounds(stack, word, 20f, HbDirection.RTL, language = "ar").paragraph.runs.single()
        val clusters = run.glyphs.map { it.cluster }
        // Right-to-left runs come back in visual order, so cluster indices must descend, for
        // example 3, 2, 1, 0.
        assertEquals(clusters.sortedDescending(), clusters)
        assertEquals(HbDirection.RTL, run.direction)
        // Shapes each letter alone to get its isolated glyph, which serves as the baseline for
        // comparing the joined forms.
        val isolated = word.map { shapeOnlyBounds(stack, it.toString(), 20f, HbDirection.RTL).paragraph.runs.single().glyphs.single().glyphId }
        val seen = run.glyphs.filter { it.cluster == 0 }.map { it.glyphId }
        // The first letter's glyphs in the word, cluster 0, must differ from its isolated glyph.
        assertTrue("the initial seen takes its joined form", isolated[0] !in seen)
    }

    @Test
    fun shapesWhatThePrimaryLacksWithTheFallbackInItsOwnRun() {
        val fallback = dejaVu()
        // The test expects the primary font to cover A and B but not x and y, so the text splits
        // into primary, fallback and primary runs.
        val runs = shapeOnlyBounds(HbFontStack(colorTestFont(), listOf(fallback)), "AxyB", 20f).paragraph.runs
        assertEquals(3, runs.size)
        assertNull(runs[0].font)
        assertSame(fallback, runs[1].font)
        assertEquals(listOf(1, 2), runs[1].glyphs.map { it.cluster })
        assertNull(runs[2].font)
    }

    @Test
    fun glyphOutlinesParseIntoMovesAndCurves() {
        val glyph = shapeOnlyBounds(stack, "S", 20f).paragraph.runs.single().glyphs.single().glyphId
        val calls = mutableListOf<String>()
        val ys = mutableListOf<Float>()
        parseSvgPathToSink(font.glyphPath(glyph), object : HbPathSink {
            override fun moveTo(x: Float, y: Float) { calls += "M"; ys += y }
            override fun lineTo(x: Float, y: Float) { calls += "L"; ys += y }
            override fun quadTo(x1: Float, y1: Float, x: Float, y: Float) { calls += "Q"; ys += y }
            override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x: Float, y: Float) { calls += "C"; ys += y }
            override fun close() { calls += "Z" }
        }, scale = 20f / font.face.upem)
        assertEquals("M", calls.first())
        assertTrue(calls.contains("Q") && calls.contains("Z"))
        // Scaled to 20 px, y up: the S rises above the baseline to its cap height.
        assertTrue(ys.max() > 12f && ys.max() < 17f)
    }

    @Test
    fun bytesThatAreNoFontThrow() {
        // Sixty-four bytes holding 0 to 63 do not form a font, and the face constructor is
        // expected to reject them with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { HbFace(ByteArray(64) { it.toByte() }) }
    }
}
