package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import kotlin.math.roundToInt

/** A per-glyph effect: [alpha] multiplies the glyph's alpha, then it moves by the translation and scales about its origin. */
@Immutable
data class GlyphEffect(
    val alpha: Float = 1f,
    val translateX: Float = 0f,
    val translateY: Float = 0f,
    val scale: Float = 1f,
)

/** Gives the effect of each glyph (null for none), by run index, glyph index in the run and cluster. */
fun interface GlyphEffectProvider {
    /**
     * Called once per glyph in run order; all glyphs of one cluster share its cluster value.
     */
    fun effectFor(runIndex: Int, glyphIndex: Int, cluster: Int): GlyphEffect?
}

/** Silhouette bucket of glyphs that share a paint and a quantized effect alpha. */
internal data class StyledEffectBucketKey(val paint: ResolvedPaint, val alpha: Float)

/** Rounds an effect alpha to 1/255 steps, the precision of a colour's alpha, so buckets stay few. */
internal fun quantizeGlyphEffectAlpha(alpha: Float): Float = (alpha.coerceIn(0f, 1f) * 255f).roundToInt() / 255f

/** Adds [path] to [bucket] at ([x], [y]), scaled about the glyph origin and moved by [effect] when given. */
internal fun appendGlyphPathWithEffect(bucket: Path, path: Path, x: Float, y: Float, effect: GlyphEffect?) {
    // Without an effect the cached outline is added as it is, with no copy.
    if (effect == null) {
        bucket.addPath(path, Offset(x, y))
        return
    }
    // Scaling works on a copy, because transform changes the path and the cached outline must stay
    // as it is. Scaling before the offset grows the glyph about its own origin, not the bucket's.
    val glyph = if (effect.scale == 1f) path else Path().apply {
        addPath(path)
        transform(Matrix().apply { scale(effect.scale, effect.scale) })
    }
    bucket.addPath(glyph, Offset(x + effect.translateX, y + effect.translateY))
}
