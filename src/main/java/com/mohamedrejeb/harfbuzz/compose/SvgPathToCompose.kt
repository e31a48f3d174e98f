/*
 * Builds a Compose Path from an SVG path-data string by passing it, with the scale, to the shared
 * parser through a sink chosen by flipY.
 */
package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.graphics.Path
import com.mohamedrejeb.harfbuzz.core.HbPathSink
import com.mohamedrejeb.harfbuzz.core.parseSvgPathToSink

internal fun parseSvgPathToCompose(svg: String, flipY: Boolean, scale: Float): Path {
    val path = Path()
    val sink: HbPathSink = if (flipY) ComposePathSink(path) else ComposeRawPathSink(path)
    // The parser writes into path only through the sink, so path is returned once this call
    // finishes.
    parseSvgPathToSink(svg, sink, scale)
    return path
}
