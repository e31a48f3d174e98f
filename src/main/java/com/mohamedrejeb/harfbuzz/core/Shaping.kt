package com.mohamedrejeb.harfbuzz.core

enum class HbDirection { LTR, RTL }

/** An OpenType feature [tag] set to [value] over the whole text ("kern" = 0 turns kerning off). */
data class HbFeature(val tag: String, val value: Int = 1)

/** The [primary] font, then the fonts that shape what it lacks, in order. */
class HbFontStack(val primary: HbFont, val fallbacks: List<HbFont> = emptyList())

/** A shaped glyph; [cluster] is the UTF-16 index in the text of its cluster's first char. */
data class GlyphInfo(val glyphId: Int, val cluster: Int)

/** A shaped glyph's advance and offset, in px. */
data class GlyphPosition(val xAdvance: Float, val yAdvance: Float, val xOffset: Float, val yOffset: Float)

/** Glyphs shaped with one font, in visual order; [font] is null for the stack's primary font. */
class ShapedRun(
    val font: HbFont?,
    val glyphs: List<GlyphInfo>,
    val positions: List<GlyphPosition>,
    val direction: HbDirection,
)

/** Runs in visual order, left to right, and the sum of their x advances. */
class ShapedParagraph(val runs: List<ShapedRun>, val totalAdvance: Float)

class ShapedBounds(val paragraph: ShapedParagraph)

/**
 * Shapes [text] with HarfBuzz at [sizePx] (positions scaled by sizePx / upem), without building glyph
 * outlines. A run of characters that the primary font lacks is shaped with the first fallback that has them,
 * as its own run. [language] null leaves the language to HarfBuzz's guess.
 */
fun shapeOnlyBounds(
    fontStack: HbFontStack,
    text: String,
    sizePx: Float,
    direction: HbDirection = HbDirection.LTR,
    features: List<HbFeature> = emptyList(),
    language: String? = null,
): ShapedBounds {
    /**
     * Loads the library before any native call.
     */
    harfBuzzInit()
    val fonts = listOf(fontStack.primary) + fontStack.fallbacks
    // (start, font index) of each run; a character that no font has stays with the primary.
    val starts = ArrayList<Pair<Int, Int>>()
    var i = 0
    while (i < text.length) {
        val codePoint = text.codePointAt(i)
        // `indexOfFirst` gives -1 when no font has the code point. Clamping to 0 keeps such a
        // character in the primary font's run.
        val fontIndex = fonts.indexOfFirst { it.hasGlyph(codePoint) }.coerceAtLeast(0)
        // A run starts only where the font changes. For example, chars mapped to fonts 0, 0, 1, 0
        // give starts (0, 0), (2, 1), (3, 0).
        if (starts.lastOrNull()?.second != fontIndex) starts += i to fontIndex
        // A surrogate pair moves `i` by 2, so run starts always fall on code point boundaries.
        i += Character.charCount(codePoint)
    }
    /**
     * `tags` and `values` are parallel: entry k of each comes from the same feature.
     */
    val tags = features.map { it.tag }.toTypedArray()
    val values = features.map { it.value }.toIntArray()
    val runs = starts.mapIndexed { k, (start, fontIndex) ->
        val font = fonts[fontIndex]
        val end = starts.getOrNull(k + 1)?.first ?: text.length
        // For example, at 20 px with upem 2048, an advance of 1229 units becomes 1229 × 20 / 2048
        // ≈ 12 px.
        val scale = sizePx / font.face.upem
        val g = HbNative.shape(font.handle, text, start, end - start, direction == HbDirection.RTL, language, tags, values)
        // Six ints per glyph, in the order given by `HbNative.shape`.
        val n = g.size / 6
        ShapedRun(
            font = if (fontIndex == 0) null else font,
            glyphs = List(n) { GlyphInfo(g[6 * it], g[6 * it + 1]) },
            positions = List(n) { GlyphPosition(g[6 * it + 2] * scale, g[6 * it + 3] * scale, g[6 * it + 4] * scale, g[6 * it + 5] * scale) },
            direction = direction,
        )
    }
    /**
     * Runs are built in text order, so an RTL paragraph reverses them to get left-to-right visual
     * order.
     */
    val visual = if (direction == HbDirection.RTL) runs.reversed() else runs
    /**
     * The sum is taken in `Double` to limit rounding over many glyphs. Empty text gives no runs
     * and a total of 0.
     */
    return ShapedBounds(ShapedParagraph(visual, visual.sumOf { r -> r.positions.sumOf { it.xAdvance.toDouble() } }.toFloat()))
}
