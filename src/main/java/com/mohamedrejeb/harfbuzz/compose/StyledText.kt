package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Immutable

/**
 * Immutable styled text: plain string + style spans.
 */
@Immutable
data class StyledText(
    val text: String,
    val spans: List<StyleRange> = emptyList(),
) {
    /**
     * Counted in UTF-16 code units, the same units as the span offsets built by StyledTextBuilder.
     */
    val length: Int get() = text.length

    companion object {
        val EMPTY = StyledText("")
    }
}
