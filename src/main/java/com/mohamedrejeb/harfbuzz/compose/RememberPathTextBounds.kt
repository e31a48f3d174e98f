package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Path
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.HbFeature
import com.mohamedrejeb.harfbuzz.core.HbFontStack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The bounds of [text] laid along [path] as [drawTextAlongPath] lays it, measured off the main thread;
 * null while measuring.
 */
@Suppress("NOTHING_TO_INLINE") // public inline, so that it may call the @PublishedApi loader
@Composable
inline fun rememberPathTextBounds(
    fontStack: HbFontStack,
    text: String,
    sizePx: Float,
    path: Path,
    direction: HbDirection = HbDirection.LTR,
    features: List<HbFeature> = emptyList(),
    language: String? = null,
    startOffset: Float = 0f,
    side: TextOnPathSide = TextOnPathSide.Above,
    alignment: TextOnPathAlignment = TextOnPathAlignment.Start,
    overflow: TextOnPathOverflow = TextOnPathOverflow.Clip,
    autoFlip: Boolean = false,
): PathTextBounds? = produceState<PathTextBounds?>(
    null,
    fontStack, text, sizePx, path, direction, features, language, startOffset, side, alignment, overflow, autoFlip,
) {
    // Every input is a key of produceState, so any change restarts the measure; the last bounds
    // stay until the new ones arrive.
    value = withContext(Dispatchers.Default) {
        rememberPathTextBoundsComputed(
            fontStack, text, sizePx, direction, features, language, path, startOffset, side, alignment, overflow, autoFlip,
        )
    }
}.value
