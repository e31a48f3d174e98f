package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill

/**
 * Draws [measured] with the spans of [styledText] (the same text) on one line from [topLeft]: each glyph in
 * the paint of the span over its character, else [brush] or [color]; colour glyphs in their own colours
 * unless [forceForegroundColor] or a stroke [style]; [shadow] beneath; [glyphEffects] fade, move or scale
 * single glyphs.
 */
fun DrawScope.drawStyledText(
    measured: MeasuredText,
    styledText: StyledText,
    topLeft: Offset = Offset.Zero,
    color: Color = Color.Black,
    brush: Brush? = null,
    alpha: Float = DefaultAlpha,
    style: DrawStyle = Fill,
    blendMode: BlendMode = DrawScope.DefaultBlendMode,
    forceForegroundColor: Boolean = false,
    shadow: Shadow? = null,
    glyphEffects: GlyphEffectProvider? = null,
) = drawShapedTextStyledInternal(
    measured, styledText, topLeft, color, brush, alpha, style, blendMode, forceForegroundColor, shadow, glyphEffects,
)
