package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.ui.graphics.Path
import com.mohamedrejeb.harfbuzz.core.HbPathSink

/** Writes the segments into [path] as given. */
internal open class ComposeRawPathSink(private val path: Path, private val ySign: Float = 1f) : HbPathSink {
    /**
     * Every y, control points included, is multiplied by ySign, so with -1 a font's y-up outline
     * lands the right way up on a y-down canvas.
     */
    override fun moveTo(x: Float, y: Float) = path.moveTo(x, ySign * y)
    override fun lineTo(x: Float, y: Float) = path.lineTo(x, ySign * y)
    override fun quadTo(x1: Float, y1: Float, x: Float, y: Float) = path.quadraticTo(x1, ySign * y1, x, ySign * y)
    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x: Float, y: Float) =
        path.cubicTo(x1, ySign * y1, x2, ySign * y2, x, ySign * y)
    override fun close() = path.close()
}

/** Writes the segments into [path] with y flipped, from font space (y up) to canvas space (y down). */
internal class ComposePathSink(path: Path) : ComposeRawPathSink(path, ySign = -1f)
