package com.mohamedrejeb.harfbuzz.compose

import android.graphics.BlurMaskFilter
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas

/**
 * Draws every glyph silhouette of [measured] at its pen position from ([originX], [baselineY]), scaled by
 * [fontScale], in the shadow's colour, blurred by its radius. Glyph effects move and scale the glyphs as in
 * the foreground pass; a glyph whose effect alpha is 0 casts no shadow.
 */
internal fun DrawScope.drawShadowPass(
    measured: MeasuredText,
    originX: Float,
    baselineY: Float,
    shadow: Shadow,
    alpha: Float,
    style: DrawStyle,
    blendMode: BlendMode,
    fontScale: Float,
    glyphEffects: GlyphEffectProvider?,
) {
    val silhouettes = Path()
    // The pen position is in the measured text's px; fontScale is applied once to the canvas
    // below, not per glyph.
    var x = 0f
    var y = 0f
    for ((runIndex, run) in measured.paragraph.runs.withIndex()) {
        // Runs with no font of their own use the primary font's outlines.
        val paths = measured.flippedPathsByFont[run.font ?: measured.font].orEmpty()
        for (gi in run.glyphs.indices) {
            val pos = run.positions[gi]
            val effect = glyphEffects?.effectFor(runIndex, gi, run.glyphs[gi].cluster)
            val path = paths[run.glyphs[gi].glyphId]
            // A glyph with no outline or a zero effect alpha is skipped, but its advance still
            // moves the pen.
            if (path != null && (effect == null || effect.alpha > 0f)) {
                // yOffset is subtracted because HarfBuzz offsets point up while these paths are y
                // down.
                appendGlyphPathWithEffect(silhouettes, path, x + pos.xOffset, y - pos.yOffset, effect)
            }
            x += pos.xAdvance
            y += pos.yAdvance
        }
    }
    val paint = Paint().apply {
        color = shadow.color
        // The shadow colour's own alpha multiplies the call's alpha: 0.5 times 0.4 gives 0.2.
        this.alpha = alpha * shadow.color.alpha
        this.blendMode = blendMode
        applyDrawStyleToPaint(style)
        configureShadowBlur(shadow.blurRadius)
    }
    // All silhouettes are drawn with one drawPath and one blurred paint.
    drawIntoCanvas { canvas ->
        canvas.save()
        canvas.translate(originX, baselineY)
        canvas.scale(fontScale, fontScale)
        canvas.drawPath(silhouettes, paint)
        canvas.restore()
    }
}

/** Draws the whole bucket [path] with one [brush], so a gradient runs across all its glyphs. */
internal fun DrawScope.drawCombinedBrushPath(
    path: Path,
    brush: Brush,
    alpha: Float,
    style: DrawStyle,
    blendMode: BlendMode,
) {
    // A stroke outlines the union, so no stroke is drawn where glyphs in the bucket overlap; a
    // fill needs no union.
    drawPath(if (style is Stroke) path.toUnifiedSilhouette() else path, brush, alpha, style, blendMode = blendMode)
}

/** The union of the path's contours: overlaps merge, so a stroke outlines only the outer edge. */
internal fun Path.toUnifiedSilhouette(): Path = Path().also { it.op(this, Path(), PathOperation.Union) }

/** Sets the paint's style, and for a [Stroke] its width, miter, cap, join and path effect. */
internal fun Paint.applyDrawStyleToPaint(style: DrawStyle) {
    if (style is Stroke) {
        this.style = PaintingStyle.Stroke
        strokeWidth = style.width
        strokeMiterLimit = style.miter
        strokeCap = style.cap
        strokeJoin = style.join
        pathEffect = style.pathEffect
    } else {
        this.style = PaintingStyle.Fill
    }
}

/** Blurs what the paint draws by [radius] px; a radius of 0 or less leaves it sharp. */
internal fun Paint.configureShadowBlur(radius: Float) {
    // The blur is set as a mask filter on the Android paint underneath.
    if (radius > 0f) asFrameworkPaint().maskFilter = BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL)
}
