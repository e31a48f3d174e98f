package com.mohamedrejeb.harfbuzz.compose

import com.mohamedrejeb.harfbuzz.core.HbFace
import java.nio.ByteBuffer

/** One [HbFace] per distinct font content, shared by every loader and never closed. */
internal object HbFaceCache {
    private val faces = HashMap<ByteBuffer, HbFace>()

    fun get(bytes: ByteArray): HbFace = synchronized(faces) {
        // The key is a copy, so later changes to the caller's array cannot alter a stored key.
        faces.getOrPut(ByteBuffer.wrap(bytes.copyOf())) { HbFace(bytes) }
    }
}
