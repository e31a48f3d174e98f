package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.mohamedrejeb.harfbuzz.core.HbDirection
import com.mohamedrejeb.harfbuzz.core.HbFeature
import com.mohamedrejeb.harfbuzz.core.HbFontStack

/**
 * How [ShapedTextBox] shapes and fills its text: [fontSize] in px; [brush], when set, fills instead of
 * [color]; [justification] widens the spaces of every line but a paragraph's last to fill the width.
 */
@Immutable
data class ShapedTextStyle(
    val fontStack: HbFontStack,
    val fontSize: Float,
    val color: Color = Color.Black,
    val brush: Brush? = null,
    val style: DrawStyle = Fill,
    val alignment: TextAlign = TextAlign.Start,
    val direction: HbDirection = HbDirection.LTR,
    val features: List<HbFeature> = emptyList(),
    val language: String? = null,
    val justification: Boolean = false,
    val shadow: Shadow? = null,
    val forceForegroundColor: Boolean = false,
)

/** The outline that [ShapedTextBox] draws under the fill; [brush], when set, paints instead of [color]. */
@Immutable
data class ShapedTextStroke(
    val width: Dp,
    val miter: Float = Stroke.DefaultMiter,
    val cap: StrokeCap = Stroke.DefaultCap,
    val join: StrokeJoin = Stroke.DefaultJoin,
    val color: Color = Color.Unspecified,
    val brush: Brush? = null,
)
