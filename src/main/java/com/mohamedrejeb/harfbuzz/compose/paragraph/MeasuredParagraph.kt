package com.mohamedrejeb.harfbuzz.compose.paragraph

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.text.style.TextAlign
import com.mohamedrejeb.harfbuzz.compose.MeasuredText
import com.mohamedrejeb.harfbuzz.compose.StyledText
import com.mohamedrejeb.harfbuzz.compose.drawShapedTextStyledInternal
import com.mohamedrejeb.harfbuzz.compose.measureShapedText
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.HbFeature
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.core.ShapedParagraph
import com.mohamedrejeb.harfbuzz.core.ShapedRun
import com.mohamedrejeb.harfbuzz.core.shapeOnlyBounds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One line of a [MeasuredParagraph]: its [text], shaped, with its top-left at ([x], [y]) in the paragraph. */
@Immutable
class MeasuredLine(val text: String, val measured: MeasuredText, val x: Float, val y: Float)

/** Text broken into lines and placed: [width] and [height] are the paragraph's size in px. */
@Immutable
class MeasuredParagraph internal constructor(val lines: List<MeasuredLine>, val width: Float, val height: Float) {
    /**
     * This is true for a paragraph whose lines are all empty, including the single empty line of
     * empty text.
     */
    val isEmpty: Boolean get() = lines.all { it.measured.isEmpty }
}

/** The state of a paragraph measure. */
@Immutable
sealed interface MeasuredParagraphLoad {
    /** Still measuring. */
    data object Loading : MeasuredParagraphLoad

    /** Measured. */
    data class Ready(val measured: MeasuredParagraph) : MeasuredParagraphLoad

    /** Measuring failed with [cause]. */
    data class Failed(val cause: Throwable) : MeasuredParagraphLoad
}

/** Measures [text] off the main thread with [measureParagraph]; Loading until the first result. */
@Composable
internal fun rememberMeasuredParagraph(
    text: String,
    fontStack: HbFontStack,
    fontSizePx: Float,
    maxWidth: Float,
    alignment: TextAlign,
    direction: HbDirection,
    features: List<HbFeature>,
    language: String?,
    justification: Boolean,
): State<MeasuredParagraphLoad> = produceState<MeasuredParagraphLoad>(
    MeasuredParagraphLoad.Loading,
    text, fontStack, fontSizePx, maxWidth, alignment, direction, features, language, justification,
) {
    // Cancellation is rethrown below, so a changed input stops this measure instead of reporting
    // Failed.
    value = try {
        MeasuredParagraphLoad.Ready(
            withContext(Dispatchers.Default) {
                measureParagraph(text, fontStack, fontSizePx, maxWidth, alignment, direction, features, language, justification)
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        MeasuredParagraphLoad.Failed(e)
    }
}

/**
 * Breaks [text] at spaces and newlines into lines no wider than [maxWidth] (a word wider than a line stays
 * whole) and places each line by [alignment]: Left, Right, Center; Start and End follow [direction]; Justify
 * as Start. With [justification], the spaces of every line but a paragraph's last widen to fill [maxWidth].
 */
internal suspend fun measureParagraph(
    text: String,
    fontStack: HbFontStack,
    fontSizePx: Float,
    maxWidth: Float,
    alignment: TextAlign,
    direction: HbDirection,
    features: List<HbFeature>,
    language: String?,
    justification: Boolean,
): MeasuredParagraph {
    // Candidate lines are only measured; outlines and colour glyphs are built for the chosen lines alone.
    fun width(line: String) = shapeOnlyBounds(fontStack, line, fontSizePx, direction, features, language).paragraph.totalAdvance
    // Each line's text and whether it ends its paragraph.
    val drafts = ArrayList<Pair<String, Boolean>>()
    // split always yields at least one piece, so empty text gives one empty line, and every piece
    // ends a paragraph.
    for (hardLine in text.split('\n')) {
        // Consecutive spaces give empty words, which are kept, so those spaces stay in the line.
        val words = hardLine.split(' ')
        var line = words[0]
        for (word in words.drop(1)) {
            // The candidate is shaped as a whole, so shaping across the joining space counts. A
            // word that fits on no line still starts a line of its own.
            if (width("$line $word") <= maxWidth) {
                line = "$line $word"
            } else {
                drafts += line to false
                line = word
            }
        }
        drafts += line to true
    }
    val justified = drafts.map { (line, last) ->
        val measured = measureShapedText(fontStack, line, fontSizePx, direction, features, language)
        // Only finite widths justify; an infinite target would give infinite space advances.
        line to if (justification && !last && maxWidth.isFinite()) measured.widenSpaces(line, maxWidth) else measured
    }
    // drafts is never empty, so maxOf cannot throw.
    val widest = justified.maxOf { it.second.paragraph.totalAdvance }
    // With no width limit, lines align against the widest line.
    val alignWidth = if (maxWidth.isFinite()) maxWidth else widest
    val rtl = direction == HbDirection.RTL
    // Start, Justify and any other value fall to the else branch and follow the direction.
    val toRight = when (alignment) {
        TextAlign.Right -> true
        TextAlign.End -> !rtl
        TextAlign.Left, TextAlign.Center -> false
        else -> rtl
    }
    val font = fontStack.primary
    // Line height runs from ascender to descender: 1900 and -500 at upem 2048 and 32 px give 37.5.
    val lineHeight = (font.ascender - font.descender) * fontSizePx / font.face.upem
    val lines = justified.mapIndexed { i, (line, measured) ->
        val slack = alignWidth - measured.paragraph.totalAdvance
        val x = when {
            // A line wider than alignWidth has negative slack and starts left of 0.
            alignment == TextAlign.Center -> slack / 2f
            toRight -> slack
            else -> 0f
        }
        MeasuredLine(line, measured, x, i * lineHeight)
    }
    // When every line sits at x 0, the paragraph is only as wide as its widest line.
    val width = if (lines.all { it.x == 0f }) widest else alignWidth
    return MeasuredParagraph(lines, width, lines.size * lineHeight)
}

/** This line with the advance of each space glyph widened so that the line fills [target]. */
private fun MeasuredText.widenSpaces(line: String, target: Float): MeasuredText {
    // A glyph counts as a space when the character at its cluster start is a space.
    val spaces = paragraph.runs.sumOf { run -> run.glyphs.count { line.getOrNull(it.cluster) == ' ' } }
    // A line with no spaces, or one already at or past target, is returned unchanged.
    if (spaces == 0 || paragraph.totalAdvance >= target) return this
    // Target 300, advance 270 and 3 spaces give 10 px more for each space.
    val extra = (target - paragraph.totalAdvance) / spaces
    val runs = paragraph.runs.map { run ->
        val positions = run.positions.mapIndexed { i, p ->
            if (line.getOrNull(run.glyphs[i].cluster) == ' ') p.copy(xAdvance = p.xAdvance + extra) else p
        }
        ShapedRun(run.font, run.glyphs, positions, run.direction)
    }
    // totalAdvance becomes target, so alignment sees the line as full.
    return withParagraph(ShapedParagraph(runs, target))
}

/** Draws each line of [paragraph] in [color] at its place, [offset] being the paragraph's top-left. */
internal fun DrawScope.drawShapedParagraph(
    paragraph: MeasuredParagraph,
    offset: Offset,
    color: Color,
    style: DrawStyle,
    forceForeground: Boolean,
    shadow: Shadow?,
) = drawLines(paragraph, offset, color, null, style, forceForeground, shadow)

/** Draws each line of [paragraph] with [brush] at its place, [offset] being the paragraph's top-left. */
internal fun DrawScope.drawShapedParagraph(
    paragraph: MeasuredParagraph,
    brush: Brush,
    offset: Offset,
    style: DrawStyle,
    forceForeground: Boolean,
    shadow: Shadow?,
) = drawLines(paragraph, offset, Color.Black, brush, style, forceForeground, shadow)

/**
 * Every line is drawn as plain text with no spans, at alpha 1, with the default blend mode and no
 * glyph effects.
 */
private fun DrawScope.drawLines(
    paragraph: MeasuredParagraph,
    offset: Offset,
    color: Color,
    brush: Brush?,
    style: DrawStyle,
    forceForeground: Boolean,
    shadow: Shadow?,
) {
    for (line in paragraph.lines) {
        drawShapedTextStyledInternal(
            measured = line.measured,
            styledText = StyledText(line.text),
            topLeft = offset + Offset(line.x, line.y),
            color = color,
            brush = brush,
            alpha = 1f,
            style = style,
            blendMode = DrawScope.DefaultBlendMode,
            forceForegroundColor = forceForeground,
            shadow = shadow,
        )
    }
}
