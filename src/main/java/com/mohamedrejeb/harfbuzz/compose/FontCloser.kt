package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.DisposableEffectResult

/** Disposer that closes the font (when set) without nulling. */
internal class FontCloser(private val holder: FontHolder) : DisposableEffectResult {
    override fun dispose() {
        // The holder keeps its now-closed font, so later readers must not use it.
        holder.font?.close()
    }
}
