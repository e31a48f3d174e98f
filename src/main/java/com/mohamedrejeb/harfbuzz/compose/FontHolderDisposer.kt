package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.DisposableEffectResult

/** Disposer that closes the font (when set) and nulls [holder.font]. */
@PublishedApi
internal class FontHolderDisposer(private val holder: FontHolder) : DisposableEffectResult {
    override fun dispose() {
        // Close before nulling, otherwise the font reference is lost without being released.
        holder.font?.close()
        holder.font = null
    }
}
