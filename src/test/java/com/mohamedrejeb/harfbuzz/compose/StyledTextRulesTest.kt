/*
 * Plain JVM tests, with no Robolectric runner, for the span helpers. They cover the span list that
 * buildStyledText builds, the per-char cluster ends from clusterEndArray, the per-glyph counts and
 * indices from clusterIndexingForRun, and the paint that PaintResolver picks for a glyph.
 */
package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.mohamedrejeb.harfbuzz.core.GlyphInfo
import com.mohamedrejeb.harfbuzz.core.GlyphPosition
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.ShapedParagraph
import com.mohamedrejeb.harfbuzz.core.ShapedRun
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The span rules under styled drawing: building spans, cluster ends, and which span paints a glyph. */
class StyledTextRulesTest {
    private val red = SpanStyle(color = Color.Red)
    private val blue = SpanStyle(color = Color.Blue)

    @Test
    fun buildsSpansAfterTheUnstyledInitialTextWithTheInnermostStyle() {
        // The initial "abc" gets no span. A styled append covers only its own chars, nested
        // withStyle gives g only the inner blue, an empty append adds no span, and addStyle comes
        // last in the list, as spans stay in the order they are added.
        val styled = buildStyledText("abc") {
            append("de", red)
            withStyle(red) {
                append("f")
                withStyle(blue) { append("g") }
                append("")
            }
            append("h")
            addStyle(blue, 0, 2)
        }
        assertEquals("abcdefgh", styled.text)
        assertEquals(
            listOf(StyleRange(3, 5, red), StyleRange(5, 6, red), StyleRange(6, 7, blue), StyleRange(0, 2, blue)),
            styled.spans,
        )
    }

    @Test
    fun clusterEndsFollowTextOrderAcrossRtlAndLtrRuns() {
        // Builds a run with one glyph per given cluster, each with glyph id 1 and advance 1.
        fun run(vararg clusters: Int, dir: HbDirection) = ShapedRun(
            null, clusters.map { GlyphInfo(1, it) }, clusters.map { GlyphPosition(1f, 0f, 0f, 0f) }, dir,
        )
        // An RTL run lists clusters 4, 2, 0 in visual order, then an LTR run holds cluster 5, over
        // six chars.
        val paragraph = ShapedParagraph(listOf(run(4, 2, 0, dir = HbDirection.RTL), run(5, dir = HbDirection.LTR)), 4f)
        // Each char gets the start of the next cluster in text order: chars 0 and 1 get 2, chars 2
        // and 3 get 4, char 4 gets 5, and char 5 gets the text length, 6.
        assertArrayEquals(intArrayOf(2, 2, 4, 4, 5, 6), clusterEndArray(paragraph, 6))
    }

    @Test
    fun countsGlyphsInAClusterFromTheLeftOnScreen() {
        // Glyphs 7 and 8 share cluster 3 and glyph 9 has cluster 1, so the counts per glyph are 2,
        // 2 and 1.
        val rtl = clusterIndexingForRun(listOf(GlyphInfo(7, 3), GlyphInfo(8, 3), GlyphInfo(9, 1)), isRtlRun = true)
        assertArrayEquals(intArrayOf(2, 2, 1), rtl.first)
        // In the RTL run glyph 7 gets index 1 and glyph 8 gets 0; the LTR run below gives 0 and 1.
        assertArrayEquals(intArrayOf(1, 0, 0), rtl.second)
        val ltr = clusterIndexingForRun(listOf(GlyphInfo(7, 0), GlyphInfo(8, 0), GlyphInfo(9, 2)), isRtlRun = false)
        assertArrayEquals(intArrayOf(0, 1, 0), ltr.second)
    }

    @Test
    fun theLastCoveringSpanSetsWhatItSpecifiesAndTheBaseTheRest() {
        val green = SolidColor(Color.Green)
        val spans = listOf(
            StyleRange(0, 4, SpanStyle(color = Color.Red, background = Color.Yellow)),
            StyleRange(1, 2, blue),
            StyleRange(5, 6, SpanStyle(brush = green)),
        )
        // Clusters: [0, 2) one ligature of two chars, [2, 4), 4, 5.
        val ends = intArrayOf(2, 2, 4, 4, 5, 6)
        // Arguments are the spans, the cluster ends, the text, the base colour and the base brush
        // (none here).
        val resolver = PaintResolver(spans, ends, "abcdef", Color.Black, null)
        // Char 0 is covered only by the red and yellow span, since blue starts at 1.
        assertEquals(ResolvedPaint(Color.Red, null, Color.Yellow), resolver.resolve(0, 0, 1))
        // The second of two glyphs in the ligature stands for its second char, which the blue span covers.
        assertEquals(ResolvedPaint(Color.Blue, null, null), resolver.resolve(0, 1, 2))
        // Char 4 is past the red span's end, so it takes the base colour and no background.
        assertEquals(ResolvedPaint(Color.Black, null, null), resolver.resolve(4, 0, 1))
        // The green span sets only a brush, so the colour stays the base black.
        assertEquals(ResolvedPaint(Color.Black, green, null), resolver.resolve(5, 0, 1))
        // A span's colour replaces a base brush.
        val withBrush = PaintResolver(spans, ends, "abcdef", Color.Black, green)
        // Char 2 lies in the red span, whose colour clears the base brush to null.
        assertEquals(ResolvedPaint(Color.Red, null, Color.Yellow), withBrush.resolve(2, 0, 1))
    }
}
