package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Path
import com.mohamedrejeb.harfbuzz.core.HbFont
import com.mohamedrejeb.harfbuzz.core.ShapedParagraph
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Which side of the path the glyphs stand on. */
enum class TextOnPathSide { Above, Below }

/** Where the text sits along the path. */
enum class TextOnPathAlignment { Start, Center, End }

/** What happens to text longer than the path: dropped past the ends, squeezed to fit, or drawn on past them. */
enum class TextOnPathOverflow { Clip, Compress, Visible }

/** The bounding rectangle, in the path's coordinates, of the glyph boxes of text laid along a path. */
@Immutable
data class PathTextBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)

/**
 * The bounds of the glyph boxes (advance wide, [font]'s ascender to descender tall) where [walkPathText]
 * places [result]'s glyphs; all zero when no glyph lands on the path.
 */
internal fun computePathTextBounds(
    result: ShapedParagraph,
    font: HbFont,
    sizePx: Float,
    path: Path,
    startOffset: Float,
    side: TextOnPathSide,
    alignment: TextOnPathAlignment,
    overflow: TextOnPathOverflow,
    autoFlip: Boolean,
): PathTextBounds {
    val scale = sizePx / font.face.upem
    /**
     * Metrics point up and the canvas points down, so the ascender gives a negative top and the
     * negative descender a positive bottom.
     */
    val boxTop = -font.ascender * scale
    val boxBottom = -font.descender * scale
    var left = Float.POSITIVE_INFINITY
    var top = Float.POSITIVE_INFINITY
    var right = Float.NEGATIVE_INFINITY
    var bottom = Float.NEGATIVE_INFINITY
    walkPathText(result, font, path, startOffset, side, alignment, overflow, autoFlip) { p ->
        // The same transform as the drawing: rotate (and flip), mirror for Below, centre on the advance.
        val angle = p.angleRadians + if (p.flipDueToAutoFlip) PI.toFloat() else 0f
        val cos = cos(angle)
        val sin = sin(angle)
        val mirror = if (p.side == TextOnPathSide.Below) -1f else 1f
        val gp = p.glyphPosition
        // The box is centred on its advance at the path point: advance 20 with xOffset 0 spans -10
        // to 10.
        val x0 = -gp.xAdvance / 2f + gp.xOffset
        // Each of the four corners is rotated, and the bounds enclose them all.
        for (x in floatArrayOf(x0, x0 + gp.xAdvance)) for (boxY in floatArrayOf(boxTop, boxBottom)) {
            val y = (boxY - gp.yOffset) * mirror
            val px = p.position.x + x * cos - y * sin
            val py = p.position.y + x * sin + y * cos
            left = min(left, px); right = max(right, px)
            top = min(top, py); bottom = max(bottom, py)
        }
    }
    /**
     * left exceeds right only when no glyph was visited and the infinities remain.
     */
    return if (left > right) PathTextBounds(0f, 0f, 0f, 0f) else PathTextBounds(left, top, right, bottom)
}
