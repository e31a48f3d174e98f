package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform

import com.mohamedrejeb.harfbuzz.core.HbDirection

/**
 * Shared core for drawing styled shaped text with an explicit [style] and
 * [blendMode].
 *
 * Each glyph paints through one of two pipelines:
 *  - **Color glyph** — an SVG glyph, a `COLR` v1 paint tree or `COLR` v0
 *    layers. Drawn one by one at the glyph origin, translated (and scaled
 *    when the effect's scale is not `1f`) by the glyph's effect.
 *  - **Silhouette glyph** — every other glyph with an outline accumulates
 *    into a single `Path` per resolved paint, and the buckets are drawn at
 *    the end, the default paint first.
 *
 * Advances are read from the HarfBuzz glyph positions of each run.
 */
internal fun DrawScope.drawShapedTextStyledInternal(
    measured: MeasuredText,
    styledText: StyledText,
    topLeft: Offset,
    color: Color,
    brush: Brush?,
    alpha: Float,
    style: DrawStyle,
    blendMode: BlendMode,
    forceForegroundColor: Boolean,
    shadow: Shadow?,
    /**
     * Per-glyph effects, read once per `(runIndex, glyphIndex, cluster)`
     * while walking [measured]. The effect's alpha is quantized into the
     * bucket key; its translation and scale are applied when the glyph is
     * drawn. Defaults to `null` for static text.
     */
    glyphEffects: GlyphEffectProvider? = null,
) {
    if (measured.isEmpty) return
    if (shadow != null) {
        val baseline = topLeft.y + measured.baseline
        drawShadowPass(
            measured = measured,
            originX = topLeft.x + shadow.offset.x,
            baselineY = baseline + shadow.offset.y,
            shadow = shadow,
            alpha = alpha,
            style = style,
            blendMode = blendMode,
            fontScale = 1f,
            glyphEffects = glyphEffects,
        )
    }

    val paintResolver = PaintResolver(
        globalSpans = styledText.spans,
        clusterEndArray = clusterEndArray(measured.paragraph, measured.textLength),
        text = styledText.text,
        baseColor = color,
        baseBrush = brush,
        baseBg = null,
    )

    // Silhouette paths grouped by resolved paint; with effects, also by the
    // glyph's quantized alpha.
    val paths = LinkedHashMap<ResolvedPaint, Path>()
    val effectBuckets: LinkedHashMap<StyledEffectBucketKey, Path>? =
        if (glyphEffects != null) LinkedHashMap() else null

    var penX = topLeft.x
    var penY = topLeft.y + measured.baseline

    for (runIndex in measured.paragraph.runs.indices) {
        val run = measured.paragraph.runs[runIndex]
        val runFont = run.font ?: measured.font
        val runCaches = runCachesFor(measured, runFont, forceForegroundColor, style)

        // Per glyph: how many glyphs share its cluster and its slot within
        // that cluster (in visual order for RTL runs).
        val (clusterGlyphCount, clusterSlotIndex) = clusterIndexingForRun(run.glyphs, run.direction == HbDirection.RTL)

        var x = penX
        var y = penY
        for (gi in run.glyphs.indices) {
            val glyphId = run.glyphs[gi].glyphId
            val pos = run.positions[gi]
            val cluster = run.glyphs[gi].cluster
            val effect: GlyphEffect? = glyphEffects?.effectFor(runIndex, gi, cluster)
            // A fully transparent glyph still advances the pen so later glyphs keep their
            // positions.
            if (effect != null && effect.alpha <= 0f) {
                x += pos.xAdvance; y += pos.yAdvance; continue
            }
            val drawX = x + pos.xOffset
            // HarfBuzz offsets grow upward while canvas y grows downward, hence the subtraction.
            val drawY = y - pos.yOffset
            val resolved = paintResolver.resolve(cluster, clusterSlotIndex[gi], clusterGlyphCount[gi])

            // Sources are tried in a fixed order: SVG, then COLR v1 paint tree, then COLR v0
            // layers; an empty tree or layer list falls through to the silhouette path.
            val svg = if (runCaches.useSvg) runCaches.svgCache?.get(glyphId) else null
            val paintTree = if (svg == null && runCaches.useV1Paint) runCaches.paintTrees?.get(glyphId) else null
            val colorLayers = if (svg == null && paintTree == null && runCaches.useV0Layers) runCaches.colorLayers?.get(glyphId) else null
            val isColorGlyph = svg != null || paintTree?.isNotEmpty() == true || colorLayers?.isNotEmpty() == true

            if (isColorGlyph) {
                // A span without its own color inherits the call's base color rather than staying
                // unspecified.
                val effectiveColor = if (resolved.color != Color.Unspecified) resolved.color else color
                val (scale, dx, dy) = if (effect != null) Triple(effect.scale, drawX + effect.translateX, drawY + effect.translateY)
                else Triple(1f, drawX, drawY)
                translate(left = dx, top = dy) {
                    if (scale == 1f) {
                        drawOneGlyphAtOrigin(
                            runFont, measured.sizePx, runCaches, glyphId,
                            effectiveColor,
                            if (effect == null) alpha else alpha * effect.alpha,
                            style, blendMode,
                        )
                    } else {
                        // Scaling pivots at the glyph origin, which the enclosing translate
                        // already moved to the drawn position, so the glyph grows in place.
                        withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
                            drawOneGlyphAtOrigin(
                                runFont, measured.sizePx, runCaches, glyphId,
                                effectiveColor,
                                if (effect == null) alpha else alpha * effect.alpha,
                                style, blendMode,
                            )
                        }
                    }
                }
            } else {
                val path = runCaches.flippedPaths[glyphId]
                if (path != null) {
                    if (effectBuckets != null) {
                        // Each glyph carries its own quantized alpha so
                        // per-glyph fades don't affect neighbouring glyphs
                        // in the same paint bucket.
                        val glyphAlpha = quantizeGlyphEffectAlpha(effect?.alpha ?: 1f)
                        // Alpha that quantizes to zero would draw nothing, so no bucket is created
                        // for it.
                        if (glyphAlpha > 0f) {
                            val key = StyledEffectBucketKey(resolved, glyphAlpha)
                            val bucket = effectBuckets.getOrPut(key) { Path() }
                            appendGlyphPathWithEffect(bucket, path, drawX, drawY, effect)
                        }
                    } else {
                        // No effects: one bucket per resolved paint.
                        val bucket = paths.getOrPut(resolved) { Path() }
                        bucket.addPath(path, Offset(drawX, drawY))
                    }
                }
            }
            x += pos.xAdvance
            y += pos.yAdvance
        }
        // The next run starts where this one ended, so runs are laid out back to back in the order
        // they appear in the paragraph.
        penX = x
        penY = y
    }

    // Default-paint buckets first so override paints stack on top of them.
    val defaultPaint = ResolvedPaint(color, brush, null)
    if (effectBuckets != null) {
        for ((k, p) in effectBuckets) {
            // Two passes over the same map: default-paint buckets first, then the rest, so
            // overrides land on top regardless of insertion order.
            if (k.paint != defaultPaint) continue
            // The bucket's quantized glyph alpha multiplies the overall alpha, e.g. alpha 0.8 with
            // a glyph alpha of 0.5 draws at 0.4.
            drawResolvedBucket(k.paint, p, alpha = alpha * k.alpha, style = style, blendMode = blendMode)
        }
        for ((k, p) in effectBuckets) {
            if (k.paint == defaultPaint) continue
            drawResolvedBucket(k.paint, p, alpha = alpha * k.alpha, style = style, blendMode = blendMode)
        }
        // With effects every silhouette glyph went into the effect buckets, so the plain map is
        // empty and is skipped.
        return
    }

    val defaultBucket = paths[defaultPaint]
    if (defaultBucket != null) {
        drawResolvedBucket(defaultPaint, defaultBucket, alpha, style, blendMode)
    }
    for ((k, p) in paths) {
        if (k == defaultPaint) continue
        drawResolvedBucket(k, p, alpha, style, blendMode)
    }
}

private fun DrawScope.drawResolvedBucket(
    resolved: ResolvedPaint,
    path: Path,
    alpha: Float,
    style: DrawStyle,
    blendMode: BlendMode,
) {
    if (resolved.brush != null) {
        drawCombinedBrushPath(path, resolved.brush, alpha, style, blendMode)
    } else {
        val drawablePath = if (style is Stroke) {
            // Stroking overlapping glyph contours separately would outline their overlaps; the
            // unified silhouette strokes only the outer edge.
            path.toUnifiedSilhouette()
        } else path
        // A paint with an unspecified color falls back to black.
        val drawColor = if (resolved.color == Color.Unspecified) Color.Black else resolved.color
        drawPath(
            path = drawablePath,
            color = drawColor,
            alpha = alpha,
            style = style,
            blendMode = blendMode,
        )
    }
}

/**
 * Slice spans to a single line's `[lineStart, lineEnd)` range, expressed
 * in the line's local coordinates. When [originalToJustifiedIndex] is
 * given, local offsets are mapped through it; offsets past its end map to
 * [justifiedTextLength].
 */
internal fun sliceLineSpans(
    spans: List<StyleRange>,
    lineStart: Int,
    lineEnd: Int,
    originalToJustifiedIndex: IntArray?,
    justifiedTextLength: Int,
): List<StyleRange> {
    if (spans.isEmpty()) return emptyList()
    val out = ArrayList<StyleRange>(spans.size)
    for (s in spans) {
        // Spans that only touch the line at a boundary are skipped, since the range is half-open.
        if (s.end <= lineStart || s.start >= lineEnd) continue
        // Clamp the span to the line and subtract [lineStart] so the style
        // is expressed in the line's local coordinates.
        val localStart = (maxOf(s.start, lineStart) - lineStart).coerceAtLeast(0)
        // Keeps the end no smaller than the start, so a clamped span never has negative length.
        val localEnd = (minOf(s.end, lineEnd) - lineStart).coerceAtLeast(localStart)
        val mappedStart: Int
        val mappedEnd: Int
        if (originalToJustifiedIndex == null) {
            mappedStart = localStart; mappedEnd = localEnd
        } else {
            // Offsets at or past the map's end, such as the line's end offset, map to the
            // justified length. For example, with a map of size 5, local offset 5 maps to the
            // justified length.
            mappedStart = if (localStart >= originalToJustifiedIndex.size) justifiedTextLength
                          else originalToJustifiedIndex[localStart]
            mappedEnd = if (localEnd >= originalToJustifiedIndex.size) justifiedTextLength
                        else originalToJustifiedIndex[localEnd]
        }
        // After mapping the range may be empty but never reversed; empty ranges are still kept.
        if (mappedEnd >= mappedStart) {
            out += StyleRange(mappedStart, mappedEnd, s.style)
        }
    }
    return out
}
