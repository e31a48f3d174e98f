package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.DisposableEffectResult

/** Disposer that nulls [holder.face] when the composable leaves composition. */
internal class FaceHolderDisposer(private val holder: FaceHolder) : DisposableEffectResult {
    /**
     * Only drops the reference; the face itself is not closed here, since it comes from the shared
     * cache.
     */
    override fun dispose() {
        holder.face = null
    }
}
