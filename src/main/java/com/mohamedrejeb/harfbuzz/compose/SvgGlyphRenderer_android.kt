package com.mohamedrejeb.harfbuzz.compose

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.asImageBitmap
import com.caverock.androidsvg.SVG
import kotlin.math.ceil

/**
 * Rasterise an OT-SVG document to a [SvgGlyphRender].
 *
 * - [svgBytes] is the SVG document of the glyph.
 * - [pointSize] is the glyph pixel size we're rendering the text at.
 * - [upem] is the font's units-per-em, and lets us convert from the
 *   SVG's design coordinate space into bitmap pixels.
 * - [glyphHalfEm] is the bitmap half-extent in em units: a value of 1.5
 *   produces a [pointSize * 2 * 1.5]² pixel bitmap, leaving 0.5em of
 *   headroom on every side so glyph strokes near the em-square edges
 *   aren't clipped.
 *
 * Returns null for empty input, a non-positive size or upem, or an SVG
 * that fails to parse or render.
 */
public suspend fun renderSvgGlyph(
    svgBytes: ByteArray,
    pointSize: Float,
    upem: Int,
    glyphHalfEm: Float = 1.5f,
): SvgGlyphRender? {
    if (svgBytes.isEmpty()) return null
    if (pointSize <= 0f || upem <= 0) return null
    // The bitmap side covers 2 * glyphHalfEm em at pointSize pixels per em; at 20px and 1.5 that
    // is 60px, rounded up and kept at least 1 so a tiny size still yields a bitmap.
    val sizePx = ceil(pointSize * 2f * glyphHalfEm).toInt().coerceAtLeast(1)
    // Half the bitmap side in design units; upem 1000 and 1.5 give 1500, so the box spans -1500 to
    // 1500.
    val halfSideUnits = upem.toFloat() * glyphHalfEm
    val scale = pointSize / upem.toFloat()
    val svg = runCatching { SVG.getFromInputStream(svgBytes.inputStream()) }.getOrNull() ?: return null
    // The document's viewport is the em square in design units; the canvas scale below makes pixels.
    svg.documentWidth = upem.toFloat()
    svg.documentHeight = upem.toFloat()
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // Moves the origin to the bitmap centre so design coordinates from -halfSideUnits to
    // halfSideUnits fill the whole bitmap.
    canvas.translate(sizePx / 2f, sizePx / 2f)
    // Converts design units to pixels; 20px over upem 1000 gives 0.02 per unit.
    canvas.scale(scale, scale)
    runCatching { svg.renderToCanvas(canvas) }.getOrNull() ?: return null
    return SvgGlyphRender(
        bitmap = bmp.asImageBitmap(),
        designOffsetX = -halfSideUnits,
        designOffsetY = -halfSideUnits,
        designWidth = halfSideUnits * 2f,
        designHeight = halfSideUnits * 2f,
    )
}
