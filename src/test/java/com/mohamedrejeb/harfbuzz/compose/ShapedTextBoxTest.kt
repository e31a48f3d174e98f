/*
 * Lays out ShapedTextBox in a Robolectric activity and checks its size, line wrapping and painted
 * pixels. The trailing lambda records the MeasuredParagraph and onSizeChanged records the box
 * size; waitUntil steps the main looper until both arrive. A second test checks that the
 * background, stroke, shadow and fill each paint their own colour.
 */
package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.harfbuzz.compose.paragraph.MeasuredParagraph
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.count
import com.mohamedrejeb.harfbuzz.dejaVu
import com.mohamedrejeb.harfbuzz.looksLike
import com.mohamedrejeb.harfbuzz.screenshot
import com.mohamedrejeb.harfbuzz.showContent
import com.mohamedrejeb.harfbuzz.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.ceil

@RunWith(RobolectricTestRunner::class)
class ShapedTextBoxTest {
    /**
     * DejaVu at 40 px with a red fill; the second test copies this style and adds a shadow.
     */
    private val style = ShapedTextStyle(HbFontStack(dejaVu()), fontSize = 40f, color = Color.Red)

    @Test
    fun fillsInsideTheSizeItReportsAndWrapsWhenNarrow() {
        val layouts = mutableMapOf<String, MeasuredParagraph>()
        val sizes = mutableMapOf<String, IntSize>()
        val activity = showContent {
            Column {
                ShapedTextBox("Hello HarfBuzz", style, Modifier.onSizeChanged { sizes["wide"] = it }) { layouts["wide"] = it }
                // The same text as the wide box but held to 120 dp, which must wrap it.
                ShapedTextBox("Hello HarfBuzz", style, Modifier.width(120.dp).onSizeChanged { sizes["narrow"] = it }) {
                    layouts["narrow"] = it
                }
            }
        }
        // The size callback may come after layout, so the test also waits for a non-zero wide
        // height.
        waitUntil { layouts.size == 2 && (sizes["wide"]?.height ?: 0) > 0 }
        val wide = layouts.getValue("wide")
        val narrow = layouts.getValue("narrow")
        assertEquals(1, wide.lines.size)
        assertTrue(narrow.lines.size > 1 && narrow.height > wide.height)
        val size = sizes.getValue("wide")
        // The unconstrained box reports the paragraph's width and height rounded up.
        assertEquals(IntSize(ceil(wide.width).toInt(), ceil(wide.height).toInt()), size)
        // The fixed width wins over the text width; the test expects 120 px.
        assertEquals(120, sizes.getValue("narrow").width)

        val shot = activity.screenshot()
        val red = looksLike(0xFFFF0000.toInt())
        // Red fill must appear inside the wide box's bounds and none to its right in the same
        // rows, so the text paints only within the size it reports.
        assertTrue(shot.count(x1 = size.width, y1 = size.height, match = red) > 100)
        assertEquals(0, shot.count(x0 = size.width, y1 = size.height, match = red))
    }

    @Test
    fun drawsBackgroundStrokeAndShadow() {
        // An 8 px offset with no blur leaves solid green pixels beside the red fill.
        val shadowed = style.copy(shadow = Shadow(Color.Green, Offset(8f, 8f), blurRadius = 0f))
        val stroke = ShapedTextStroke(width = 3.dp, color = Color.Blue)
        var ready = false
        val activity = showContent {
            ShapedTextBox("Hello", shadowed, background = SolidColor(Color.Yellow), stroke = stroke) { ready = true }
        }
        waitUntil { ready }
        val shot = activity.screenshot()
        // Yellow background, blue stroke, green shadow and red fill must each show in over 20
        // pixels.
        for (color in listOf(0xFFFFFF00, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000)) {
            assertTrue("colour %x".format(color), shot.count(match = looksLike(color.toInt())) > 20)
        }
    }
}
