/*
 * Draws a shaped, measured paragraph along a Compose Path. Each glyph's distance along the path is
 * the running sum of HarfBuzz x-advances up to the glyph's midpoint, scaled under Compress
 * overflow and shifted by startOffset and alignment. PathMeasure supplies the position and tangent
 * at that distance, and the tangent angle rotates the glyph, with an optional 180° flip and a
 * vertical mirror for the Below side. drawTextAlongPath builds per-font glyph caches and, when
 * styled spans exist, per-run cluster indexing. It paints any shadow pass first and then hands
 * each placement to emitPathGlyph. The shadow pass repeats the same placement math with raw canvas
 * calls and each font's pre-flipped glyph paths.
 */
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
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate

import com.mohamedrejeb.harfbuzz.core.GlyphPosition
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.HbFont
import com.mohamedrejeb.harfbuzz.core.ShapedRun

import kotlin.math.PI
import kotlin.math.atan2

/**
 * Draw this [MeasuredText] along [path], positioning each glyph based on its cumulative
 * HarfBuzz advance.
 *
 *  - Glyphs falling outside `[0, pathLength]` are skipped under
 *    [TextOnPathOverflow.Clip] and [TextOnPathOverflow.Compress].
 *  - `autoFlip = true` rotates glyphs whose tangent points left by 180°.
 *
 * @param autoFlip Rotate glyphs whose tangent direction is leftward (180°, baseline upright).
 */
fun DrawScope.drawTextAlongPath(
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
    autoFlip: Boolean = false,
    forceForegroundColor: Boolean = false,
    shadow: Shadow? = null,
    styledText: StyledText? = null,
) {
    // Empty text returns before any cache is built or any shadow is drawn.
    if (measured.isEmpty) return

    // Per-cluster paint resolver, only built when there are styled spans.
    val paintResolver = styledText
        ?.takeIf { it.spans.isNotEmpty() }
        ?.let {
            // Built from the spans, the cluster ends of the paragraph up to textLength, the source
            // text and the base color.
            PaintResolver(
                it.spans,
                clusterEndArray(measured.paragraph, measured.textLength),
                it.text,
                color,
                null,
            )
        }
    // Per-run cluster indexing (glyphs in cluster, index in cluster) for span resolution.
    val runClusters: Map<ShapedRun, Pair<IntArray, IntArray>>? =
        if (paintResolver != null) {
            // Holds one entry per run, with the RTL flag passed so clusters are indexed in the
            // run's direction; emitPathGlyph calls getValue on this map, which only works because
            // the same paragraph.runs are drawn.
            buildMap {
                for (r in measured.paragraph.runs) {
                    put(r, clusterIndexingForRun(r.glyphs, r.direction == HbDirection.RTL))
                }
            }
        } else {
            null
        }

    // Per-font glyph caches, including fallback fonts.
    val runCaches: Map<HbFont, RunGlyphCaches?> = buildMap {
        // Fonts are deduplicated, so runs sharing a font share one cache, and a run with no font
        // uses measured.font; a stored value may be null.
        for (r in measured.paragraph.runs) {
            val rf = r.font ?: measured.font
            if (!containsKey(rf)) {
                put(rf, runCachesFor(measured, rf, forceForegroundColor, style))
            }
        }
    }

    // The shadow is painted before any glyph so the glyphs land on top of it; it uses shadow.color
    // and ignores span colors.
    if (shadow != null) {
        drawShadowAlongPath(
            measured = measured,
            path = path,
            shadow = shadow,
            alpha = alpha,
            style = style,
            blendMode = blendMode,
            startOffset = startOffset,
            side = side,
            alignment = alignment,
            overflow = overflow,
            autoFlip = autoFlip,
        )
    }

    // Runs are walked in paragraph order; no visual reordering is applied.
    val paragraph = measured.paragraph
    val primaryFont = measured.font
    if (paragraph.runs.isEmpty()) return

    // forceClosed = false measures the path as given, without adding a closing segment.
    val measure = PathMeasure().also { it.setPath(path, forceClosed = false) }
    val pathLength = measure.length
    // A zero-length path has no usable positions or tangents, so nothing is drawn.
    if (pathLength <= 0f) return

    val totalAdvance = paragraph.totalAdvance
    val availableSpace = pathLength - startOffset

    // Example: pathLength 200, startOffset 20, totalAdvance 300 gives availableSpace 180 and scale
    // 0.6, so the text exactly fills the space after startOffset; availableSpace > 0 blocks a zero
    // or negative scale when startOffset reaches the path end.
    val compressScale = if (
        overflow == TextOnPathOverflow.Compress &&
        totalAdvance > availableSpace &&
        availableSpace > 0f
    ) availableSpace / totalAdvance else 1f

    val effectiveAdvance = totalAdvance * compressScale
    // Compressed text already fills the available space, so alignment is ignored; Center with
    // pathLength 300 and advance 100 gives 100, and under Clip an over-long centered text gets a
    // negative base and loses glyphs at both ends.
    val basePixel = when {
        compressScale < 1f -> 0f
        else -> when (alignment) {
            TextOnPathAlignment.Start -> 0f
            TextOnPathAlignment.Center -> (pathLength - effectiveAdvance) / 2f
            TextOnPathAlignment.End -> pathLength - effectiveAdvance
        }
    }
    val startAt = startOffset + basePixel

    // Where to draw glyphs that fall outside [0, pathLength] under Visible overflow.
    val virtualStartPos: Offset
    val virtualStartTan: Offset
    val virtualEndPos: Offset
    val virtualEndTan: Offset
    // The endpoints are sampled once and read only under Visible; the other modes never use the
    // placeholder values.
    if (overflow == TextOnPathOverflow.Visible) {
        virtualStartPos = measure.getPosition(0f)
        virtualStartTan = measure.getTangent(0f)
        virtualEndPos = measure.getPosition(pathLength)
        virtualEndTan = measure.getTangent(pathLength)
    } else {
        virtualStartPos = Offset.Zero
        virtualStartTan = Offset(1f, 0f)
        virtualEndPos = Offset.Zero
        virtualEndTan = Offset(1f, 0f)
    }

    // The advance carries across runs, so each run continues where the previous one ended in
    // paragraph order.
    var consumedAdvance = 0f
    for (shapedRun in paragraph.runs) {
        val runFont = shapedRun.font ?: primaryFont
        for (i in shapedRun.glyphs.indices) {
            val gp = shapedRun.positions[i]
            // Use the *absolute* midpoint so this glyph sits anchored over the segment of
            // path traversed by its cumulative advance.
            val absoluteMid = consumedAdvance + gp.xAdvance / 2f
            // Example: startAt 10, consumed 40, xAdvance 12 gives midpoint 46 and distance 56 at
            // scale 1, or 33 at scale 0.5.
            val distance = startAt + absoluteMid * compressScale
            consumedAdvance += gp.xAdvance

            val position: Offset
            val tangent: Offset
            // The range is inclusive, so a glyph exactly at either endpoint is sampled from the
            // path itself.
            if (distance in 0f..pathLength) {
                position = measure.getPosition(distance)
                tangent = measure.getTangent(distance)
            } else {
                // Outside [0, pathLength]: visible overflow extrapolates the endpoint tangent.
                if (overflow != TextOnPathOverflow.Visible) continue
                if (distance < 0f) {
                    // distance is negative here, so the glyph moves behind the path start along
                    // the start tangent by |distance|.
                    position = virtualStartPos + virtualStartTan * distance
                    tangent = virtualStartTan
                } else if (distance > pathLength) {
                    // forward is the positive overshoot; the glyph continues straight along the
                    // end tangent.
                    val forward = distance - pathLength
                    position = virtualEndPos + virtualEndTan * forward
                    tangent = virtualEndTan
                } else {
                    // Only a NaN distance fails all three tests, and such a glyph is skipped.
                    continue
                }
            }

            // The angle comes from the tangent in radians; a downward tangent (0, 1) gives π/2.
            val angleRadians = atan2(tangent.y, tangent.x)
            // A leftward tangent turns text upside down, so the flip keeps the baseline upright;
            // an exactly vertical tangent is not flipped.
            val flipBy180 = autoFlip && tangent.x < 0f

            emitPathGlyph(
                p = PathGlyphPlacement(
                    run = shapedRun,
                    runFont = runFont,
                    glyphIndexInRun = i,
                    position = position,
                    angleRadians = angleRadians,
                    flipDueToAutoFlip = flipBy180,
                    side = side,
                    glyphPosition = gp,
                ),
                runCaches = runCaches,
                paintResolver = paintResolver,
                runClusters = runClusters,
                measured = measured,
                catchAllColor = color,
                forceForegroundColor = forceForegroundColor,
                alpha = alpha,
                style = style,
                blendMode = blendMode,
            )
        }
    }
}

/**
 * Bundles everything emitPathGlyph needs to place one glyph: its run and font, its index in the
 * run, the sampled anchor and angle, the flip and side choices, and the HarfBuzz offsets.
 */
internal data class PathGlyphPlacement(
    val run: ShapedRun,
    val runFont: HbFont,
    val glyphIndexInRun: Int,
    val position: Offset,
    val angleRadians: Float,
    val flipDueToAutoFlip: Boolean,
    val side: TextOnPathSide,
    val glyphPosition: GlyphPosition,
)

private fun DrawScope.emitPathGlyph(
    p: PathGlyphPlacement,
    runCaches: Map<HbFont, RunGlyphCaches?>,
    paintResolver: PaintResolver?,
    runClusters: Map<ShapedRun, Pair<IntArray, IntArray>>?,
    measured: MeasuredText,
    catchAllColor: Color,
    forceForegroundColor: Boolean,
    alpha: Float,
    style: DrawStyle,
    blendMode: BlendMode,
) {
    val gp = p.glyphPosition
    /**
     * The fallback rebuilds a cache when the font is absent or its cached entry is null, and this
     * happens again for each such glyph.
     */
    val caches = runCaches[p.runFont] ?: runCachesFor(measured, p.runFont, forceForegroundColor, style)
    // Transforms applied around the glyph anchor: tangent rotation, optional 180° flip,
    // a vertical scale of -1 for side = Below, then centering on the glyph advance.
    translate(p.position.x, p.position.y) {
        rotateRad(p.angleRadians, Offset.Zero) {
            rotateRad(if (p.flipDueToAutoFlip) PI.toFloat() else 0f, Offset.Zero) {
                val mirrorV = if (p.side == TextOnPathSide.Below) -1f else 1f
                scale(1f, mirrorV, Offset.Zero) {
                    // The innermost translate applies first, centering the glyph's advance on the
                    // anchor; yOffset is negated because HarfBuzz y grows upward while canvas y
                    // grows downward.
                    translate(-gp.xAdvance / 2f + gp.xOffset, -gp.yOffset) {
                        // Span colors are resolved per cluster, using the glyph's index within its
                        // cluster and the cluster's glyph count; both maps exist only together.
                        val glyphColor: Color = if (paintResolver != null && runClusters != null) {
                            val (glyphsInCluster, indexInCluster) = runClusters.getValue(p.run)
                            val glyphCluster = p.run.glyphs[p.glyphIndexInRun].cluster
                            paintResolver.resolve(
                                glyphCluster,
                                indexInCluster[p.glyphIndexInRun],
                                glyphsInCluster[p.glyphIndexInRun],
                            ).color
                        } else {
                            catchAllColor
                        }
                        // The glyph is drawn at the origin of the space transformed above, at
                        // measured.sizePx.
                        drawOneGlyphAtOrigin(
                            p.runFont,
                            measured.sizePx,
                            caches,
                            p.run.glyphs[p.glyphIndexInRun].glyphId,
                            glyphColor,
                            alpha,
                            style,
                            blendMode,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the text-on-path drop-shadow pass using the pre-flipped glyph paths.
 */
private fun DrawScope.drawShadowAlongPath(
    measured: MeasuredText,
    path: Path,
    shadow: Shadow,
    alpha: Float,
    style: DrawStyle,
    blendMode: BlendMode,
    startOffset: Float,
    side: TextOnPathSide,
    alignment: TextOnPathAlignment,
    overflow: TextOnPathOverflow,
    autoFlip: Boolean,
) {
    // Setting color first also sets its alpha, which the next line overrides with a product:
    // overall alpha 0.5 with shadow alpha 0.4 gives 0.2.
    val paint = Paint().apply {
        color = shadow.color
        this.alpha = alpha * shadow.color.alpha
        this.blendMode = blendMode
    }
    paint.applyDrawStyleToPaint(style)
    paint.configureShadowBlur(shadow.blurRadius)

    val canvas = drawContext.canvas
    // The shadow offset is pushed once for the whole pass, and each early return below restores it
    // so it does not carry into the main glyph pass.
    canvas.save()
    canvas.translate(shadow.offset.x, shadow.offset.y)

    val paragraph = measured.paragraph
    val primaryFont = measured.font
    if (paragraph.runs.isEmpty()) {
        canvas.restore()
        return
    }

    val measure = PathMeasure().also { it.setPath(path, forceClosed = false) }
    val pathLength = measure.length
    if (pathLength <= 0f) {
        canvas.restore()
        return
    }

    val totalAdvance = paragraph.totalAdvance
    val availableSpace = pathLength - startOffset
    // This math mirrors drawTextAlongPath step for step; if the two diverge, the shadow drifts
    // away from its glyphs.
    val compressScale = if (
        overflow == TextOnPathOverflow.Compress && totalAdvance > availableSpace && availableSpace > 0f
    ) availableSpace / totalAdvance else 1f
    val effectiveAdvance = totalAdvance * compressScale
    val basePixel = when {
        compressScale < 1f -> 0f
        else -> when (alignment) {
            TextOnPathAlignment.Start -> 0f
            TextOnPathAlignment.Center -> (pathLength - effectiveAdvance) / 2f
            TextOnPathAlignment.End -> pathLength - effectiveAdvance
        }
    }
    val startAt = startOffset + basePixel

    val virtualStartPos: Offset
    val virtualStartTan: Offset
    val virtualEndPos: Offset
    val virtualEndTan: Offset
    if (overflow == TextOnPathOverflow.Visible) {
        virtualStartPos = measure.getPosition(0f)
        virtualStartTan = measure.getTangent(0f)
        virtualEndPos = measure.getPosition(pathLength)
        virtualEndTan = measure.getTangent(pathLength)
    } else {
        virtualStartPos = Offset.Zero
        virtualStartTan = Offset(1f, 0f)
        virtualEndPos = Offset.Zero
        virtualEndTan = Offset(1f, 0f)
    }

    var consumedAdvance = 0f
    for (shapedRun in paragraph.runs) {
        val runFont = shapedRun.font ?: primaryFont
        for (i in shapedRun.glyphs.indices) {
            val gp = shapedRun.positions[i]
            val distance = startAt + (consumedAdvance + gp.xAdvance / 2f) * compressScale
            consumedAdvance += gp.xAdvance

            val position: Offset
            val tangent: Offset
            if (distance in 0f..pathLength) {
                position = measure.getPosition(distance)
                tangent = measure.getTangent(distance)
            } else {
                if (overflow != TextOnPathOverflow.Visible) continue
                if (distance < 0f) {
                    position = virtualStartPos + virtualStartTan * distance
                    tangent = virtualStartTan
                } else if (distance > pathLength) {
                    val forward = distance - pathLength
                    position = virtualEndPos + virtualEndTan * forward
                    tangent = virtualEndTan
                } else {
                    continue
                }
            }
            val angleRadians = atan2(tangent.y, tangent.x)
            val flipBy180 = autoFlip && tangent.x < 0f
            // orEmpty yields an empty map for a font with no pre-flipped paths, and any glyph
            // without a path is skipped.
            val flipped = measured.flippedPathsByFont[runFont].orEmpty()
            val gid = shapedRun.glyphs[i].glyphId
            val glyphPath = flipped[gid] ?: continue
            canvas.save()
            canvas.translate(position.x, position.y)
            // Canvas.rotate takes degrees, so the tangent angle is converted from radians.
            canvas.rotate(angleRadians * (180f / PI.toFloat()))
            if (flipBy180) canvas.rotate(180f)
            val mirrorV = if (side == TextOnPathSide.Below) -1f else 1f
            // The scale call is skipped when there is no mirror to apply.
            if (mirrorV != 1f) canvas.scale(1f, mirrorV)
            canvas.translate(-gp.xAdvance / 2f + gp.xOffset, -gp.yOffset)
            canvas.drawPath(glyphPath, paint)
            // Each glyph's transforms are undone here, leaving only the shadow offset for the next
            // glyph.
            canvas.restore()
        }
    }
    // Pops the shadow offset pushed at the start of the pass.
    canvas.restore()
}
