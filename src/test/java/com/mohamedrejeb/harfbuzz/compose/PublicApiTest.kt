/*
 * Runs the composable API inside a Robolectric activity and uses waitUntil to step the main looper
 * until off-thread loads finish. The tests check that rememberHbFace reports Ready or Failed, that
 * rememberHbFont closes its font when it leaves composition, that rememberPathTextBounds gives the
 * right bounds on a straight line, and that drawStyledText paints span colours and applies a
 * per-glyph alpha effect.
 */
package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import com.mohamedrejeb.harfbuzz.core.HbFont
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.count
import com.mohamedrejeb.harfbuzz.dejaVu
import com.mohamedrejeb.harfbuzz.dejaVuBytes
import com.mohamedrejeb.harfbuzz.drawToBitmap
import com.mohamedrejeb.harfbuzz.looksLike
import com.mohamedrejeb.harfbuzz.showContent
import com.mohamedrejeb.harfbuzz.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicApiTest {
    private val stack = HbFontStack(dejaVu())

    @Test
    fun loadsAFaceOrReportsFailure() {
        var good: FaceLoad = FaceLoad.Loading
        var bad: FaceLoad = FaceLoad.Loading
        showContent {
            good = rememberHbFace("dejavu") { dejaVuBytes }
            // Sixteen empty bytes are no font, so this load must end as Failed and not throw.
            bad = rememberHbFace("junk") { ByteArray(16) }
        }
        waitUntil { good != FaceLoad.Loading && bad != FaceLoad.Loading }
        // DejaVu Sans is expected to report 2048 units per em.
        assertEquals(2048, (good as FaceLoad.Ready).face.upem)
        assertTrue(bad is FaceLoad.Failed)
    }

    @Test
    fun closesTheFontWhenItLeavesComposition() {
        var show by mutableStateOf(true)
        var font: HbFont? = null
        showContent { if (show) font = rememberHbFont("dejavu") { dejaVuBytes } }
        waitUntil { font != null }
        assertTrue(font!!.hasGlyph('a'.code))
        // Leaving composition should close the font, after which HbFont.handle's check throws, so
        // the runCatching turns into a failure.
        show = false
        waitUntil { runCatching { font!!.hasGlyph('a'.code) }.isFailure }
    }

    @Test
    fun boundsOfTextOnAStraightPathSpanItsAdvance() {
        // A horizontal line at y 100 that starts at x 10 and is longer than the text.
        val path = Path().apply { moveTo(10f, 100f); lineTo(300f, 100f) }
        var bounds: PathTextBounds? = null
        showContent { bounds = rememberPathTextBounds(stack, "Hello", 20f, path) }
        waitUntil { bounds != null }
        val b = bounds!!
        val advance = runBlocking { measureShapedText(stack, "Hello", 20f) }.paragraph.totalAdvance
        // The bounds start at the path's start, span the shaped advance, and reach from above y 85
        // to below y 102 around the baseline at y 100.
        assertEquals(10f, b.left, 0.5f)
        assertEquals(advance, b.right - b.left, 0.5f)
        assertTrue(b.top < 85f && b.bottom > 102f)
    }

    @Test
    fun drawsSpanColoursAndHidesAGlyphWhoseEffectAlphaIsZero() {
        val styled = buildStyledText { append("ab"); append("cd", SpanStyle(color = Color.Red)) }
        val measured = runBlocking { measureShapedText(stack, styled.text, 40f) }
        // DejaVu has every char of "abcd", so there is a single run.
        val advances = measured.paragraph.runs.single().positions.map { it.xAdvance }
        // Adding the advances of a, b and c gives the left edge of d; 1 px more puts dStart just
        // inside d.
        val dStart = advances.take(3).sum().toInt() + 1
        val red = looksLike(0xFFFF0000.toInt())
        fun draw(effects: GlyphEffectProvider?) = drawToBitmap(200, 60) {
            drawStyledText(measured, styled, Offset(0f, 5f), color = Color.Blue, glyphEffects = effects)
        }
        val plain = draw(null)
        assertTrue(plain.count(x1 = dStart, match = looksLike(0xFF0000FF.toInt())) > 50)
        assertTrue(plain.count(x0 = dStart, match = red) > 20)
        // Glyph index 3 is d, so only d is hidden and c stays red left of dStart.
        val hidden = draw { _, glyphIndex, _ -> if (glyphIndex == 3) GlyphEffect(alpha = 0f) else null }
        assertEquals(0, hidden.count(x0 = dStart, match = red))
        assertTrue(hidden.count(x1 = dStart, match = red) > 20)
    }
}
