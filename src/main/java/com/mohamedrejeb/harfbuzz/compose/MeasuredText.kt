package com.mohamedrejeb.harfbuzz.compose

import android.graphics.PathMeasure
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import com.mohamedrejeb.harfbuzz.core.HbColorLayer
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.HbFeature
import com.mohamedrejeb.harfbuzz.core.HbFont
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.core.ShapedParagraph
import com.mohamedrejeb.harfbuzz.core.shapeOnlyBounds
import kotlin.math.ceil

/**
 * Shaped text ready to draw: the [paragraph], the outlines and colour glyphs of every font that shaped it,
 * at [sizePx]. [font] is the stack's primary font; [baseline] is its ascender in px.
 */
class MeasuredText internal constructor(
    val font: HbFont,
    val paragraph: ShapedParagraph,
    val sizePx: Float,
    val textLength: Int,
    /** Per font, glyph id to its outline in px, y down, for the glyphs that the text uses. */
    val flippedPathsByFont: Map<HbFont, Map<Int, Path>>,
    internal val svgGlyphsByFont: Map<HbFont, Map<Int, SvgGlyphRender>>,
    internal val colorLayersByFont: Map<HbFont, Map<Int, List<HbColorLayer>>>,
) {
    /**
     * Ascender in px: 1900 units at upem 2048 and 32 px gives 29.6875.
     */
    val baseline: Float = font.ascender * sizePx / font.face.upem
    /**
     * This is also true when the paragraph has no runs.
     */
    val isEmpty: Boolean get() = paragraph.runs.all { it.glyphs.isEmpty() }
    val hasColorGlyphs: Boolean
        get() = svgGlyphsByFont.values.any { it.isNotEmpty() } || colorLayersByFont.values.any { it.isNotEmpty() }

    /**
     * The caches are kept, so the new paragraph must only use glyph ids already in them; a glyph
     * missing from them draws nothing.
     */
    internal fun withParagraph(paragraph: ShapedParagraph) =
        MeasuredText(font, paragraph, sizePx, textLength, flippedPathsByFont, svgGlyphsByFont, colorLayersByFont)

    /** The contours of [buildBaselineGlyphPath] sampled every [step] px or less, each as interleaved x,y. */
    fun contourSamples(step: Float): List<FloatArray> {
        // With forceClosed false, open contours are measured as drawn, with no closing segment
        // added.
        val measure = PathMeasure(buildBaselineGlyphPath(this).asAndroidPath(), false)
        val contours = ArrayList<FloatArray>()
        val point = FloatArray(2)
        do {
            val length = measure.length
            // Zero-length contours give no samples; continue in a do-while still reaches the
            // nextContour check.
            if (length <= 0f) continue
            // Samples are evenly spaced at length/count, which is at most step: 25 px at step 10
            // gives 3 samples 8.33 px apart. The end point is left out, since on a closed contour
            // it is the start.
            val count = ceil(length / step).toInt().coerceAtLeast(1)
            contours += FloatArray(2 * count).also {
                for (k in 0 until count) {
                    measure.getPosTan(k * length / count, point, null)
                    it[2 * k] = point[0]
                    it[2 * k + 1] = point[1]
                }
            }
        } while (measure.nextContour())
        return contours
    }
}

/**
 * Shapes [text] with [fontStack] through HarfBuzz and builds the [MeasuredText] that the path and styled
 * text calls draw: glyph outlines, COLR v0 layers and OT-SVG glyphs (rendered once).
 */
suspend fun measureShapedText(
    fontStack: HbFontStack,
    text: String,
    sizePx: Float,
    direction: HbDirection = HbDirection.LTR,
    features: List<HbFeature> = emptyList(),
    language: String? = null,
): MeasuredText {
    // Shaping here gives positions only; outlines and colour glyphs are built below, for the
    // glyphs used.
    val paragraph = shapeOnlyBounds(fontStack, text, sizePx, direction, features, language).paragraph
    val paths = HashMap<HbFont, HashMap<Int, Path>>()
    val svgs = HashMap<HbFont, HashMap<Int, SvgGlyphRender>>()
    val layers = HashMap<HbFont, HashMap<Int, List<HbColorLayer>>>()
    for (run in paragraph.runs) {
        val font = run.font ?: fontStack.primary
        val fontPaths = paths.getOrPut(font) { HashMap() }
        val fontSvgs = svgs.getOrPut(font) { HashMap() }
        val fontLayers = layers.getOrPut(font) { HashMap() }
        val scale = sizePx / font.face.upem
        fun outline(glyphId: Int) = fontPaths.getOrPut(glyphId) {
            parseSvgPathToCompose(font.glyphPath(glyphId), flipY = true, scale)
        }
        for (glyph in run.glyphs) {
            val id = glyph.glyphId
            // The outline map doubles as the seen set, so a repeated glyph skips the SVG and COLR
            // lookups.
            if (id in fontPaths) continue
            outline(id)
            // When the SVG render returns null, no entry is stored and the glyph draws from its
            // outline or layers.
            font.svgDocument(id)?.let { doc -> renderSvgGlyph(doc, sizePx, font.face.upem)?.let { fontSvgs[id] = it } }
            font.colorLayers(id).takeIf { it.isNotEmpty() }?.let { colr ->
                fontLayers[id] = colr
                // Layer glyphs need outlines too, because layers are drawn from flippedPaths.
                colr.forEach { outline(it.glyphId) }
            }
        }
    }
    return MeasuredText(fontStack.primary, paragraph, sizePx, text.length, paths, svgs, layers)
}
