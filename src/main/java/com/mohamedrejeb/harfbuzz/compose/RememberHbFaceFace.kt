package com.mohamedrejeb.harfbuzz.compose

import com.mohamedrejeb.harfbuzz.core.HbFace
import com.mohamedrejeb.harfbuzz.core.harfBuzzInit

/**
 * Suspend helper that fetches bytes via [bytesProvider] and returns the
 * [HbFace] for them from [HbFaceCache].
 *
 * Calls [harfBuzzInit] before loading the bytes.
 */
internal suspend fun rememberHbFaceFace(bytesProvider: suspend () -> ByteArray): HbFace {
    // HarfBuzz must be initialised before any face is built, so this runs ahead of fetching the
    // bytes.
    harfBuzzInit()
    val bytes = bytesProvider()
    return HbFaceCache.get(bytes)
}
