package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import com.mohamedrejeb.harfbuzz.core.HbFont
import com.mohamedrejeb.harfbuzz.core.ShapedParagraph
import kotlin.math.atan2

/**
 * Walk [paragraph]'s glyphs laying them along [path]. Calls [emit] for every glyph whose centre
 * lands on the path (or beyond the ends, when [TextOnPathOverflow.Visible] is selected). In the
 * other overflow modes, glyphs that fall outside `[0, path.length]` are silently dropped.
 *
 * Advances are treated as path distances directly: one unit of glyph advance moves one unit
 * along the path.
 *
 * Hands a single [PathGlyphPlacement] per glyph to the caller via [emit].
 */
internal inline fun walkPathText(
    paragraph: ShapedParagraph,
    primaryFont: HbFont,
    path: Path,
    startOffset: Float,
    side: TextOnPathSide,
    alignment: TextOnPathAlignment,
    overflow: TextOnPathOverflow,
    autoFlip: Boolean,
    emit: (PathGlyphPlacement) -> Unit,
) {
    if (paragraph.runs.isEmpty()) return
    val measure = PathMeasure()
    measure.setPath(path, false)
    val pathLength = measure.length
    // An empty or zero-length path has no positions to sample, so nothing is emitted.
    if (pathLength <= 0f) return

    val totalAdvance = paragraph.totalAdvance

    // Compress: rescale per-glyph cumulative advances so the entire paragraph fits inside
    // [startOffset, pathLength]. Only applied when the text is longer than the remaining path
    // and some path remains after startOffset; otherwise the scale stays at 1.
    val effectiveLen = pathLength - startOffset
    // Requiring effectiveLen > 0 keeps the scale positive; a startOffset at or past the end leaves
    // the text unscaled.
    val compressionScale = if (overflow == TextOnPathOverflow.Compress &&
        totalAdvance > effectiveLen &&
        effectiveLen > 0f
    ) {
        effectiveLen / totalAdvance
    } else {
        1f
    }

    // Alignment shifts the effective start of the laid-out text. Compressed text already fills
    // the path, so it stays at startOffset; otherwise Start / Center / End decide the shift.
    val effectiveAdvance = totalAdvance * compressionScale
    val alignmentShift = when {
        compressionScale < 1f -> 0f // compress already saturates the path
        alignment == TextOnPathAlignment.Start -> 0f
        // With text longer than the path and no compression, this goes negative, so leading glyphs
        // start before the path and are dropped or extrapolated.
        alignment == TextOnPathAlignment.End -> pathLength - effectiveAdvance
        else /* Center */ -> (pathLength - effectiveAdvance) / 2f
    }
    val leadOffset = startOffset + alignmentShift

    // Cached endpoint position + tangent for Visible continuation past the
    // path's start and end.
    val startPos: Offset
    val startTan: Offset
    val endPos: Offset
    val endTan: Offset
    if (overflow == TextOnPathOverflow.Visible) {
        startPos = measure.getPosition(0f)
        startTan = measure.getTangent(0f)
        endPos = measure.getPosition(pathLength)
        endTan = measure.getTangent(pathLength)
    } else {
        // Other modes never extrapolate past the ends; these are placeholder values only.
        startPos = Offset.Zero
        startTan = Offset(1f, 0f)
        endPos = Offset.Zero
        endTan = Offset(1f, 0f)
    }

    var distanceAlongPath = 0f
    for (run in paragraph.runs) {
        // Runs without their own font fall back to the primary font for rendering.
        val runFont = run.font ?: primaryFont
        for (i in run.glyphs.indices) {
            val pos = run.positions[i]
            // Glyph placement uses the glyph CENTRE distance along the path.
            val centerDistance = leadOffset + (distanceAlongPath + pos.xAdvance / 2f) * compressionScale
            // Accumulated unscaled; the compression scale is applied only when computing each
            // centre.
            distanceAlongPath += pos.xAdvance
            val position: Offset
            val tangent: Offset
            when {
                // Both ends are inclusive, so a centre exactly at 0 or pathLength is sampled
                // directly rather than extrapolated.
                centerDistance in 0f..pathLength -> {
                    position = measure.getPosition(centerDistance)
                    tangent = measure.getTangent(centerDistance)
                }
                overflow == TextOnPathOverflow.Visible && centerDistance < 0f -> {
                    // centerDistance is negative here, so stepping along the start tangent by it
                    // extends the path backwards in a straight line.
                    position = Offset(
                        x = startPos.x + startTan.x * centerDistance,
                        y = startPos.y + startTan.y * centerDistance,
                    )
                    tangent = startTan
                }
                overflow == TextOnPathOverflow.Visible && centerDistance > pathLength -> {
                    val overshoot = centerDistance - pathLength
                    position = Offset(
                        x = endPos.x + endTan.x * overshoot,
                        y = endPos.y + endTan.y * overshoot,
                    )
                    tangent = endTan
                }
                else -> {
                    // Off the path and not Visible: drop the glyph.
                    continue
                }
            }
            val angle = atan2(tangent.y, tangent.x)
            // A tangent pointing left means the glyph would render upside down; the 180° turn is
            // left to the consumer via flipBy180.
            val flipBy180 = autoFlip && tangent.x < 0f
            emit(
                PathGlyphPlacement(
                    run = run,
                    runFont = runFont,
                    glyphIndexInRun = i,
                    position = position,
                    angleRadians = angle,
                    flipDueToAutoFlip = flipBy180,
                    side = side,
                    glyphPosition = pos,
                ),
            )
        }
    }
}
