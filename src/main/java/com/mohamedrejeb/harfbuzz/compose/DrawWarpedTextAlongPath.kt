package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas

/**
 * Render text whose **letterforms are themselves bent** to follow [path]: each glyph outline is
 * warped according to the path's curvature. (The sibling [drawTextAlongPath] only *rotates* each
 * glyph at its position, so the letters stay undistorted.)
 *
 * Each glyph outline is sampled along a local baseline (x = advance distance, y = offset from the
 * baseline); every sampled point is then moved to the path point at that distance and displaced
 * along the path *normal*:
 *
 *     world = pathPoint(distance) + localY · normal(distance)
 *
 * `normal = (-tan.y·side, tan.x·side)` for a unit tangent `(tan.x, tan.y)`, where `side` is 1 for
 * [TextOnPathSide.Above] and -1 for [TextOnPathSide.Below]. [startOffset], [side], [alignment] and
 * [overflow] are shared with [drawTextAlongPath].
 *
 * **Limits:** each glyph curve is flattened to a polyline ([sampleStep] smaller = smoother but more
 * points per frame); text with colour glyphs defers to the rigid [drawTextAlongPath]. Otherwise the
 * warped outlines are drawn as one [Path] in a single draw (a single [alpha]).
 */
fun DrawScope.drawWarpedTextAlongPath(
    measured: MeasuredText,
    path: Path,
    color: Color = Color.Black,
    alpha: Float = DefaultAlpha,
    style: DrawStyle = Fill,
    blendMode: BlendMode = DrawScope.DefaultBlendMode,
    startOffset: Float = 0f,
    side: TextOnPathSide = TextOnPathSide.Above,
    alignment: TextOnPathAlignment = TextOnPathAlignment.Start,
    overflow: TextOnPathOverflow = TextOnPathOverflow.Clip,
    sampleStep: Float = 0.5f,
    shadow: Shadow? = null,
) {
    if (measured.isEmpty) return
    // Colour glyphs can't be flattened into a single outline path, so defer to the rigid renderer.
    if (measured.hasColorGlyphs) {
        drawTextAlongPath(
            measured = measured, path = path,
            color = color, alpha = alpha, style = style, blendMode = blendMode,
            startOffset = startOffset, side = side, alignment = alignment, overflow = overflow,
            autoFlip = false, forceForegroundColor = false,
            shadow = shadow,
        )
        return
    }
    val measure = PathMeasure(); measure.setPath(path, false)
    val pathLength = measure.length
    if (pathLength <= 0f) return
    val contours = measured.contourSamples(sampleStep)
    if (contours.isEmpty()) return
    val totalAdvance = measured.paragraph.totalAdvance
    val maxStart = pathLength - startOffset
    // Compress scales the baseline x axis so the text fits the path length left after startOffset.
    val lengthScaleX = if (overflow == TextOnPathOverflow.Compress && totalAdvance > maxStart && maxStart > 0f) {
        // For example, 300 units of advance on 150 units of remaining length gives a scale of 0.5,
        // halving every x.
        maxStart / totalAdvance
    } else {
        1f
    }
    val alignOffset = when {
        // Compressed text fills the remaining length, so it always starts at startOffset.
        lengthScaleX < 1f -> 0f
        else -> when (alignment) {
            TextOnPathAlignment.Start -> 0f
            // Center and End measure from the full path length, and startOffset is added on top of
            // that afterwards.
            TextOnPathAlignment.Center -> (pathLength - totalAdvance * lengthScaleX) / 2f
            TextOnPathAlignment.End -> pathLength - totalAdvance * lengthScaleX
        }
    }
    val s0 = startOffset + alignOffset
    val sSign = if (side == TextOnPathSide.Below) -1f else 1f

    // Extrapolation endpoints for Visible overflow (out-of-range glyphs march straight off the path).
    val start: Offset
    val startTan: Offset
    val end: Offset
    val endTan: Offset
    if (overflow == TextOnPathOverflow.Visible) {
        // End tangents are only sampled when Visible can place points off the path; otherwise the
        // placeholders are never read.
        start = measure.getPosition(0f); startTan = measure.getTangent(0f)
        end = measure.getPosition(pathLength); endTan = measure.getTangent(pathLength)
    } else {
        start = Offset.Zero; startTan = Offset(1f, 0f)
        end = Offset.Zero; endTan = Offset(1f, 0f)
    }

    val warped = Path()
    for (c in contours) {
        var first = true
        var i = 0
        while (i < c.size) {
            // Contours are stored as interleaved x,y pairs, so each step reads two floats; an
            // odd-length array would read past the end.
            val x = c[i] * lengthScaleX; val y = c[i + 1]; i += 2
            val d = s0 + x
            val pos: Offset
            val tan: Offset
            when {
                d in 0f..pathLength -> { pos = measure.getPosition(d); tan = measure.getTangent(d) }
                // Negative d walks backwards along the start tangent, so for d = -10 the point
                // lands 10 units before the path start on that straight line.
                overflow == TextOnPathOverflow.Visible && d < 0f -> { pos = start + startTan * d; tan = startTan }
                overflow == TextOnPathOverflow.Visible && d > pathLength -> { pos = end + endTan * (d - pathLength); tan = endTan }
                else -> continue // Clip/Compress: off the path contributes nothing
            }
            val nx = -tan.y * sSign; val ny = tan.x * sSign
            // A positive localY moves along the normal, so Below (sSign -1) mirrors the glyph to
            // the other side of the path without changing its direction of travel.
            val wx = pos.x + y * nx; val wy = pos.y + y * ny
            if (first) { warped.moveTo(wx, wy); first = false } else warped.lineTo(wx, wy)
        }
        // A contour whose points were all clipped never called moveTo, so it is not closed and
        // adds nothing.
        if (!first) warped.close()
    }

    if (shadow != null) {
        val shadowPaint = Paint().apply {
            this.color = shadow.color
            // Shadow alpha multiplies the draw alpha by the shadow colour's own alpha, so a
            // half-transparent shadow under alpha 0.5 draws at 0.25.
            this.alpha = alpha * shadow.color.alpha
            this.blendMode = blendMode
            applyDrawStyleToPaint(style)
            configureShadowBlur(shadow.blurRadius)
        }
        drawIntoCanvas { canvas ->
            canvas.save()
            canvas.translate(shadow.offset.x, shadow.offset.y)
            canvas.drawPath(warped, shadowPaint)
            canvas.restore()
        }
    }

    drawPath(path = warped, color = color, alpha = alpha, style = style, blendMode = blendMode)
}

/**
 * Build the baseline (pre-warp) glyph [Path] for [measured]: each glyph's flipped outline placed at
 * its shaped pen position along the baseline.
 */
fun buildBaselineGlyphPath(measured: MeasuredText): Path {
    val src = Path()
    var pen = 0f
    for (run in measured.paragraph.runs) {
        val font = run.font ?: measured.font
        val paths = measured.flippedPathsByFont[font]
        for (i in run.glyphs.indices) {
            val pos = run.positions[i]
            // Glyphs with no outline in the font's path map still advance the pen, so later glyphs
            // stay where they were shaped.
            paths?.get(run.glyphs[i].glyphId)?.let { src.addPath(it, Offset(pen + pos.xOffset, -pos.yOffset)) }
            pen += pos.xAdvance
        }
    }
    return src
}
