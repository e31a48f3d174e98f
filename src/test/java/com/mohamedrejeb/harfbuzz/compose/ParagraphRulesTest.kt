/*
 * Measures DejaVu paragraphs at 20 px against maxWidth, which just fits "aa bb". It checks the
 * line texts, the paragraph size, each line's x under every alignment and direction, and the
 * advances after justification.
 */
package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.text.style.TextAlign
import com.mohamedrejeb.harfbuzz.compose.paragraph.MeasuredParagraph
import com.mohamedrejeb.harfbuzz.compose.paragraph.measureParagraph
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.core.shapeOnlyBounds
import com.mohamedrejeb.harfbuzz.dejaVu
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Line breaking, alignment and justification under ShapedTextBox. */
@RunWith(RobolectricTestRunner::class)
class ParagraphRulesTest {
    private val stack = HbFontStack(dejaVu())
    private fun width(text: String) = shapeOnlyBounds(stack, text, 20f).paragraph.totalAdvance
    /**
     * The extra 2 px lets "aa bb" fit on one line, while "aa bb cc" must break before cc.
     */
    private val maxWidth = width("aa bb") + 2f

    private fun measure(text: String, align: TextAlign, dir: HbDirection = HbDirection.LTR, justify: Boolean = false): MeasuredParagraph =
        runBlocking { measureParagraph(text, stack, 20f, maxWidth, align, dir, emptyList(), null, justify) }

    @Test
    fun breaksAtSpacesAndNewlinesAndKeepsAWideWordWhole() {
        // The newline forces a break, and the word wider than maxWidth stays whole on its own
        // line.
        val p = measure("aa bb cc\nsupercalifragilistic", TextAlign.Start)
        assertEquals(listOf("aa bb", "cc", "supercalifragilistic"), p.lines.map { it.text })
        val lineHeight = p.lines[1].y
        assertEquals(3 * lineHeight, p.height, 0.01f)
        // The paragraph is as wide as its widest line, the long word, not maxWidth.
        assertEquals(width("supercalifragilistic"), p.width, 0.01f)
    }

    @Test
    fun alignsByDirectionAndJustifiesEveryLineButTheLast() {
        val cc = width("cc")
        // Right alignment puts cc at maxWidth minus its width, and Center at half of that.
        assertEquals(maxWidth - cc, measure("aa bb cc", TextAlign.Right).lines[1].x, 0.01f)
        assertEquals((maxWidth - cc) / 2f, measure("aa bb cc", TextAlign.Center).lines[1].x, 0.01f)
        // Under RTL, Start puts the line on the right and End puts it on the left, the reverse of
        // LTR.
        assertEquals(maxWidth - cc, measure("aa bb cc", TextAlign.Start, HbDirection.RTL).lines[1].x, 0.01f)
        assertEquals(0f, measure("aa bb cc", TextAlign.End, HbDirection.RTL).lines[1].x, 0.01f)

        // "aa b" fits and "aa b cc" does not, so the first line has spaces to stretch.
        val justified = measure("aa b cc", TextAlign.Justify, justify = true)
        assertEquals(listOf("aa b", "cc"), justified.lines.map { it.text })
        // Every line but the last is stretched to maxWidth; the last keeps its natural advance.
        assertEquals(maxWidth, justified.lines[0].measured.paragraph.totalAdvance, 0.01f)
        assertEquals(cc, justified.lines[1].measured.paragraph.totalAdvance, 0.01f)
        assertEquals(listOf(0f, 0f), justified.lines.map { it.x })
    }
}
