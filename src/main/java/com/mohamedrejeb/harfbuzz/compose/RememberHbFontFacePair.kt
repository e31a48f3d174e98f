package com.mohamedrejeb.harfbuzz.compose

import com.mohamedrejeb.harfbuzz.core.HbFace
import com.mohamedrejeb.harfbuzz.core.HbFont
import com.mohamedrejeb.harfbuzz.core.harfBuzzInit

/**
 * Loads the cached [HbFace] for the bytes from [bytesProvider] and pairs it
 * with an [HbFont] created from that face.
 */
@PublishedApi
internal suspend fun rememberHbFontFacePair(bytesProvider: suspend () -> ByteArray): Pair<HbFace, HbFont> {
    // Initialise HarfBuzz first; the cache lookup and font creation depend on it.
    harfBuzzInit()
    val bytes = bytesProvider()
    val face = HbFaceCache.get(bytes)
    // The face stays owned by the cache, while the font is new per call and must be closed by the
    // caller.
    return face to face.toFont()
}
