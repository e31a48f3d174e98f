package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.mohamedrejeb.harfbuzz.core.HbColorLayer
import com.mohamedrejeb.harfbuzz.core.HbFont
import kotlin.math.roundToInt

/** One font's glyph sources for a draw call; each colour source is used only when its flag is on. */
internal class RunGlyphCaches(
    val useSvg: Boolean,
    val svgCache: Map<Int, SvgGlyphRender>?,
    val useV1Paint: Boolean,
    val paintTrees: Map<Int, List<Any>>?,
    val useV0Layers: Boolean,
    val colorLayers: Map<Int, List<HbColorLayer>>?,
    val flippedPaths: Map<Int, Path>,
)

/**
 * [font]'s caches in [measured]. Colour sources are used only when [forceForegroundColor] is false and
 * [style] is [Fill]; otherwise every glyph draws as its silhouette. COLR v1 paint trees need HarfBuzz's
 * paint API, which HarfBuzz 6.0.0 lacks, so they are never used.
 */
internal fun runCachesFor(
    measured: MeasuredText,
    font: HbFont,
    forceForegroundColor: Boolean,
    style: DrawStyle,
): RunGlyphCaches {
    /**
     * Colour sources apply only to filled text whose colour is not forced; a stroke or a forced
     * colour falls through to the plain outline.
     */
    val colour = !forceForegroundColor && style == Fill
    /**
     * takeIf turns an empty map into null, so useSvg and useV0Layers are false when there is
     * nothing to draw from.
     */
    val svg = measured.svgGlyphsByFont[font]?.takeIf { colour && it.isNotEmpty() }
    val layers = measured.colorLayersByFont[font]?.takeIf { colour && it.isNotEmpty() }
    return RunGlyphCaches(
        useSvg = svg != null, svgCache = svg,
        useV1Paint = false, paintTrees = null,
        useV0Layers = layers != null, colorLayers = layers,
        flippedPaths = measured.flippedPathsByFont[font].orEmpty(),
    )
}

/**
 * Draws one glyph with its origin (pen position on the baseline) at the scope's origin: an SVG glyph as
 * its bitmap over its design box, COLR v0 layers each in its colour ([color] for the text-colour index),
 * and any other glyph as its outline in [color].
 */
internal fun DrawScope.drawOneGlyphAtOrigin(
    font: HbFont,
    sizePx: Float,
    caches: RunGlyphCaches,
    glyphId: Int,
    color: Color,
    alpha: Float,
    style: DrawStyle,
    blendMode: BlendMode,
) {
    // An SVG render wins over COLR layers and outlines, so a glyph that has one never draws its
    // layers.
    val svg = if (caches.useSvg) caches.svgCache?.get(glyphId) else null
    if (svg != null) {
        // Design units to px: sizePx 32 over upem 2048 gives 0.015625, so a 1024-unit box becomes
        // 16 px.
        val scale = sizePx / font.face.upem
        drawImage(
            image = svg.bitmap,
            dstOffset = IntOffset((svg.designOffsetX * scale).roundToInt(), (svg.designOffsetY * scale).roundToInt()),
            dstSize = IntSize((svg.designWidth * scale).roundToInt(), (svg.designHeight * scale).roundToInt()),
            alpha = alpha,
            blendMode = blendMode,
        )
        return
    }
    val layers = if (caches.useV0Layers) caches.colorLayers?.get(glyphId) else null
    if (!layers.isNullOrEmpty()) {
        for (layer in layers) {
            // A layer whose outline is missing is skipped; measureShapedText builds an outline for
            // every layer glyph.
            val path = caches.flippedPaths[layer.glyphId] ?: continue
            // The foreground index takes the call's colour, so such layers follow the text colour.
            val layerColor = if (layer.colorIndex == HbColorLayer.FOREGROUND) color else Color(layer.argb)
            drawPath(path, layerColor, alpha, style, blendMode = blendMode)
        }
        return
    }
    // A glyph with no outline, such as a space, draws nothing.
    caches.flippedPaths[glyphId]?.let { drawPath(it, color, alpha, style, blendMode = blendMode) }
}
