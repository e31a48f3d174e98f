package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** What a span sets: its fill [color] or [brush], and a [background]; unset values come from the call. */
@Immutable
data class SpanStyle(
    val color: Color = Color.Unspecified,
    val brush: Brush? = null,
    val background: Color? = null,
)

/** [style] over the UTF-16 range [start, end) of the text. */
@Immutable
data class StyleRange(val start: Int, val end: Int, val style: SpanStyle)
