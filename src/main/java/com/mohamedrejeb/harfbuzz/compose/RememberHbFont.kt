package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mohamedrejeb.harfbuzz.core.HbFont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a font of the font bytes from [bytesProvider] off the main thread, once per [key]; null while
 * loading. The font is closed when this leaves composition or [key] changes. A failing load throws, as an
 * effect does; [rememberHbFace] reports failures instead.
 */
@Suppress("NOTHING_TO_INLINE") // public inline, so that it may call the @PublishedApi loader
@Composable
inline fun rememberHbFont(key: Any?, noinline bytesProvider: suspend () -> ByteArray): HbFont? {
    val holder = remember(key) { FontHolder() }
    // The state is keyed by the holder, so a new key starts again at null.
    var font by remember(holder) { mutableStateOf<HbFont?>(null) }
    DisposableEffect(holder) { FontHolderDisposer(holder) }
    LaunchedEffect(holder) {
        // The font is also stored in the holder, so FontHolderDisposer can close it. Nothing here
        // catches a failure, so it propagates out of the effect.
        font = withContext(Dispatchers.Default) { rememberHbFontFacePair(bytesProvider).second }.also { holder.font = it }
    }
    return font
}
