package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import com.mohamedrejeb.harfbuzz.compose.paragraph.MeasuredParagraph
import com.mohamedrejeb.harfbuzz.compose.paragraph.MeasuredParagraphLoad
import com.mohamedrejeb.harfbuzz.compose.paragraph.drawShapedParagraph
import com.mohamedrejeb.harfbuzz.compose.paragraph.rememberMeasuredParagraph
import com.mohamedrejeb.harfbuzz.core.HbFeature
import kotlinx.coroutines.CoroutineScope
import kotlin.math.ceil

/**
 * Draws HarfBuzz-shaped text with an optional background, an optional HarfBuzz-shaped stroke
 * and a fill, all driven by [style].
 *
 * The paragraph is measured once to learn its real width and height, then an optional stroke
 * pass is drawn followed by the fill pass on top; when a stroke is drawn, the drop shadow is
 * drawn only once, with the stroke pass.
 *
 * The paragraph is built from the resolved layout constraints (maxWidth), so `TextAlign.Center`/`End`
 * and wrapping resolve against the real available width. The reported size is the paragraph's
 * actual width/height, clamped to the incoming constraints, rather than filling them.
 *
 * @param text The text to draw.
 * @param style The fill style (font size, alignment, direction, justification and language).
 * @param modifier Modifier applied to the surrounding [BoxWithConstraints].
 * @param background Optional background brush, drawn behind everything else (null = none).
 * @param backgroundCornerRadius Corner radius for [background] (a zero radius = square corners).
 * @param stroke The HB-shaped stroke drawn under the fill, or null for fill-only.
 * @param onTextLayout Optional callback invoked with the [MeasuredParagraph] once it is ready.
 */
@Composable
public fun ShapedTextBox(
    text: String,
    style: ShapedTextStyle,
    modifier: Modifier = Modifier,
    background: Brush? = null,
    backgroundCornerRadius: CornerRadius = CornerRadius.Zero,
    stroke: ShapedTextStroke? = null,
    onTextLayout: ((MeasuredParagraph) -> Unit)? = null,
) {
    // With propagateMinConstraints the caller's minimum size reaches the inner box, so the measure
    // policy can honor it.
    BoxWithConstraints(
        modifier = modifier,
        propagateMinConstraints = true,
    ) {
        // `style.alignment = Center`/`End` (and wrapping/RTL) depend on the paragraph's
        // maxWidth; `BoxWithConstraints` gives us the resolved incoming constraints, so the
        // paragraph can be built against the real available width.
        val maxWidth = if (constraints.hasBoundedWidth) {
            constraints.maxWidth.toFloat()
        } else {
            // An unbounded width, for example inside a horizontal scroll, is passed on as
            // infinity, so the text does not wrap and alignment has no finite width to resolve
            // against.
            Float.POSITIVE_INFINITY
        }
        val asyncLayout = rememberMeasuredParagraph(
            text = text,
            fontStack = style.fontStack,
            fontSizePx = style.fontSize,
            maxWidth = maxWidth,
            alignment = style.alignment,
            direction = style.direction,
            features = style.features,
            language = style.language,
            justification = style.justification,
        ).value
        // Null while the paragraph is still loading, so drawing is skipped and the box measures as
        // 0x0 (raised to the minimum constraints) until a Ready result arrives.
        val paragraph = (asyncLayout as? MeasuredParagraphLoad.Ready)?.measured

        // Report the measured paragraph to the provided callback.
        val actualOnTextLayout: suspend CoroutineScope.() -> Unit = remember(paragraph, onTextLayout) {
            {
                // Nothing is reported while loading. The effect restarts and reports again each
                // time a new paragraph or callback arrives.
                if (paragraph != null) {
                    onTextLayout?.invoke(paragraph)
                }
            }
        }
        // Keyed on both the paragraph and the block, so changing the callback alone also re-runs
        // it.
        LaunchedEffect(paragraph, actualOnTextLayout)

        val density = LocalDensity.current
        // Resolve the stroke width from dp to px.
        val strokeWidthPx = if (stroke != null) {
            // Converted with the current density. Because the px value is a key of the draw block,
            // a density change rebuilds it.
            with(density) { stroke.width.toPx() }
        } else {
            0f
        }

        // Background, stroke and fill are drawn behind the (empty) box content.
        val drawBehindBlock: DrawScope.() -> Unit = remember(
            background,
            backgroundCornerRadius,
            paragraph,
            stroke,
            strokeWidthPx,
            style,
        ) {
            {
                if (background != null) {
                    // The background covers the whole laid-out size, which may be larger than the
                    // text when minimum constraints force it.
                    drawBackground(background, backgroundCornerRadius, size)
                }

                // An empty paragraph draws nothing beyond the background. It is also measured as
                // zero size in the measure policy below.
                if (paragraph != null && !paragraph.isEmpty) {
                    // Stroke pass drawn underneath the fill pass. When a stroke is drawn, the
                    // shadow is drawn with the stroke pass and the fill pass skips it, so only
                    // one shadow is rendered.
                    if (stroke != null) {
                        // The stroke pass receives the style's shadow, and the fill pass below
                        // suppresses it, so a stroked text casts exactly one shadow.
                        drawStrokePass(paragraph, stroke, strokeWidthPx, style.features, style.shadow)
                    }

                    // Fill pass on top of the stroke pass.
                    drawFillPass(paragraph, style, suppressShadow = stroke != null)
                }
            }
        }

        // Report the paragraph's measured size, clamped to the incoming constraints,
        // instead of filling the available space.
        val measurePolicy: MeasureScope.(Measurable, Constraints) -> MeasureResult = remember(paragraph) {
            { measurable, constraints ->
                val pWidth = if (paragraph != null && !paragraph.isEmpty) ceil(paragraph.width).toInt().coerceAtLeast(0) else 0
                val pHeight = if (paragraph != null && !paragraph.isEmpty) ceil(paragraph.height).toInt().coerceAtLeast(0) else 0
                // Rounded-up paragraph size, clamped into the incoming range. For example, a width
                // of 120.3f becomes 121; with constraints 0..100 that reports 100, and with a
                // minimum of 200 it reports 200.
                val width = pWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = pHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
                // Inner content is measured with min sizes zeroed so the empty child is never
                // stretched; the box's own size comes only from the clamped paragraph size
                // computed above.
                val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                layout(width, height) {
                    placeable.place(0, 0)
                }
            }
        }

        Box(
            modifier = Modifier
                .drawBehind(drawBehindBlock)
                .layout(measurePolicy),
        ) {}
    }
}

private fun DrawScope.drawBackground(
    background: Brush,
    cornerRadius: CornerRadius,
    size: Size,
) {
    // Only an exactly zero radius uses a plain rectangle. Any non-zero radius, even on one axis,
    // uses a rounded rectangle.
    if (cornerRadius == CornerRadius.Zero) {
        drawRect(brush = background, size = size)
    } else {
        drawRoundRect(brush = background, size = size, cornerRadius = cornerRadius)
    }
}

private fun DrawScope.drawStrokePass(
    paragraph: MeasuredParagraph,
    stroke: ShapedTextStroke,
    strokeWidthPx: Float,
    features: List<HbFeature>,
    shadow: Shadow?,
) {
    val strokePaintStyle = Stroke(
        width = strokeWidthPx,
        miter = stroke.miter,
        cap = stroke.cap,
        join = stroke.join,
    )
    // Foreground is forced whenever the caller set an explicit stroke brush or color. With neither
    // set, the stroke falls back to black without forcing.
    val forceStroke = stroke.brush != null || stroke.color != Color.Unspecified
    val brush = stroke.brush
    if (brush != null) {
        drawShapedParagraph(
            paragraph = paragraph,
            brush = brush,
            offset = Offset.Zero,
            style = strokePaintStyle,
            forceForeground = forceStroke,
            shadow = shadow,
        )
    } else {
        drawShapedParagraph(
            paragraph = paragraph,
            offset = Offset.Zero,
            color = stroke.color.takeIf { it != Color.Unspecified } ?: Color.Black,
            style = strokePaintStyle,
            forceForeground = forceStroke,
            shadow = shadow,
        )
    }
}

private fun DrawScope.drawFillPass(
    paragraph: MeasuredParagraph,
    style: ShapedTextStyle,
    suppressShadow: Boolean,
) {
    // Suppressed when a stroke pass has already drawn the shadow, so it is never drawn twice.
    val fillShadow = if (suppressShadow) null else style.shadow
    val brush = style.brush
    if (brush != null) {
        drawShapedParagraph(
            paragraph = paragraph,
            brush = brush,
            offset = Offset.Zero,
            style = style.style,
            forceForeground = style.forceForegroundColor,
            shadow = fillShadow,
        )
    } else {
        drawShapedParagraph(
            paragraph = paragraph,
            offset = Offset.Zero,
            color = style.color.takeIf { it != Color.Unspecified } ?: Color.Black,
            style = style.style,
            forceForeground = style.forceForegroundColor,
            shadow = fillShadow,
        )
    }
}
