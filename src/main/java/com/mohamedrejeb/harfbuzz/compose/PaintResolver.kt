package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.mohamedrejeb.harfbuzz.core.GlyphInfo
import com.mohamedrejeb.harfbuzz.core.ShapedParagraph

/** The paint one glyph draws with: [brush] when set, else [color]; [background] behind it. */
internal data class ResolvedPaint(val color: Color, val brush: Brush?, val background: Color?)

/**
 * Resolves each glyph's paint from [globalSpans]. A glyph stands for the character at its cluster's start
 * plus its share of the cluster; the last span that covers that character sets what it specifies (a colour
 * or a brush replaces the fill), and the base values the rest.
 */
internal class PaintResolver(
    private val globalSpans: List<StyleRange>,
    private val clusterEndArray: IntArray,
    private val text: String,
    private val baseColor: Color,
    private val baseBrush: Brush?,
    private val baseBg: Color? = null,
) {
    private val base = ResolvedPaint(baseColor, baseBrush, baseBg)

    fun resolve(cluster: Int, indexInCluster: Int, glyphsInCluster: Int): ResolvedPaint {
        if (globalSpans.isEmpty()) return base
        // A cluster runs up to the next cluster start; a cluster past the array runs to the text
        // end.
        val clusterLength = clusterEndArray.getOrElse(cluster) { text.length } - cluster
        // A cluster's glyphs split its characters evenly: a 3-character cluster at 10 with 2
        // glyphs maps glyph 0 to 10 and glyph 1 to 11 (1*3/2). coerceAtLeast keeps a count of 0
        // from dividing by zero.
        val char = cluster + indexInCluster * clusterLength / glyphsInCluster.coerceAtLeast(1)
        // Where spans overlap, the last one wins. end is exclusive, and a character outside every
        // span keeps the base paint.
        val style = globalSpans.lastOrNull { char >= it.start && char < it.end }?.style ?: return base
        // A span colour also drops the base brush, which would otherwise paint over it; a span
        // brush wins over either colour.
        val colorSet = style.color != Color.Unspecified
        return ResolvedPaint(
            color = if (colorSet) style.color else baseColor,
            brush = style.brush ?: if (colorSet) null else baseBrush,
            background = style.background ?: baseBg,
        )
    }
}

/** For each text index, the start of the next cluster in text order, or [textLength]. */
internal fun clusterEndArray(paragraph: ShapedParagraph, textLength: Int): IntArray {
    val isStart = BooleanArray(textLength)
    // Clusters outside the text are ignored.
    for (run in paragraph.runs) for (g in run.glyphs) if (g.cluster in 0 until textLength) isStart[g.cluster] = true
    val ends = IntArray(textLength)
    var next = textLength
    // The walk goes backwards so each index gets the nearest start after it: starts 0, 2 and 5 in
    // length 7 give 2,2,5,5,5,7,7.
    for (i in textLength - 1 downTo 0) {
        ends[i] = next
        if (isStart[i]) next = i
    }
    return ends
}

/**
 * Per glyph: how many glyphs share its cluster and its slot within
 * that cluster (in visual order for RTL runs).
 */
internal fun clusterIndexingForRun(glyphs: List<GlyphInfo>, isRtlRun: Boolean): Pair<IntArray, IntArray> {
    val glyphCount = glyphs.size
    val clusterGlyphCount = IntArray(glyphCount)
    val clusterSlotIndex = IntArray(glyphCount)
    run {
        val perClusterTotal = HashMap<Int, Int>(glyphCount)
        // Totals are counted first, because an RTL slot needs its cluster's total before
        // numbering.
        for (g in glyphs) perClusterTotal[g.cluster] = (perClusterTotal[g.cluster] ?: 0) + 1
        val perClusterSeen = HashMap<Int, Int>(perClusterTotal.size)
        for (gi in 0 until glyphCount) {
            val cl = glyphs[gi].cluster
            val total = perClusterTotal.getValue(cl)
            clusterGlyphCount[gi] = total
            val seen = perClusterSeen[cl] ?: 0
            // For RTL runs the slot is counted from the end, so slot 0 is the leftmost glyph
            // of the cluster on screen.
            clusterSlotIndex[gi] = if (isRtlRun) (total - 1 - seen) else seen
            perClusterSeen[cl] = seen + 1
        }
    }
    return clusterGlyphCount to clusterSlotIndex
}
