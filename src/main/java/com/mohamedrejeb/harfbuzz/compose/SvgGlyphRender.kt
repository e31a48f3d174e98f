package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A glyph rasterised from an OT-SVG document.
 *
 * [bitmap] is a [pointSize * 2 * glyphHalfEm]² RGBA image at glyph pixel
 * size [pointSize], with the glyph's em-square centred on the bitmap centre.
 *
 * [designOffsetX]/[designOffsetY]/[designWidth]/[designHeight] are a
 * box in OT design-unit coordinates describing where the bitmap sits
 * relative to the glyph origin. They're separate from the font's em
 * square because the SVG content may extend beyond [0, upem]².
 */
public data class SvgGlyphRender(
    val bitmap: ImageBitmap,
    val designOffsetX: Float,
    val designOffsetY: Float,
    val designWidth: Float,
    val designHeight: Float,
)
