/*
 * Computes where text would sit along a path without drawing it. The font stack first shapes the
 * text for bounds only, then the resulting paragraph is placed on the path using the offset, side,
 * alignment, overflow and flip settings.
 */
package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.graphics.Path
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.HbFeature
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import com.mohamedrejeb.harfbuzz.core.shapeOnlyBounds

/**
 * PublishedApi lets public inline functions call this internal suspend function.
 */
@PublishedApi
internal suspend fun rememberPathTextBoundsComputed(
    fontStack: HbFontStack,
    text: String,
    sizePx: Float,
    direction: HbDirection,
    features: List<HbFeature>,
    language: String?,
    path: Path,
    startOffset: Float,
    side: TextOnPathSide,
    alignment: TextOnPathAlignment,
    overflow: TextOnPathOverflow,
    autoFlip: Boolean,
): PathTextBounds {
    // Bounds-only shaping; the paragraph is then laid along the path.
    val measured = shapeOnlyBounds(fontStack, text, sizePx, direction, features, language)
    // Placement receives only fontStack.primary as its font, not the other fonts in the stack.
    return computePathTextBounds(
        result = measured.paragraph,
        font = fontStack.primary,
        sizePx = sizePx,
        path = path,
        startOffset = startOffset,
        side = side,
        alignment = alignment,
        overflow = overflow,
        autoFlip = autoFlip,
    )
}
