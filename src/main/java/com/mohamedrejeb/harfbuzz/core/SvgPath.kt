package com.mohamedrejeb.harfbuzz.core

/** Receives a path's segments. */
interface HbPathSink {
    fun moveTo(x: Float, y: Float)
    fun lineTo(x: Float, y: Float)
    fun quadTo(x1: Float, y1: Float, x: Float, y: Float)
    fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x: Float, y: Float)
    fun close()
}

/**
 * Matches uppercase commands and signed decimal or exponent numbers. Everything else, such as
 * spaces, commas or lowercase letters, is skipped.
 */
private val svgPathToken = Regex("[MLQCZ]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

/** Feeds SVG path data of absolute M, L, Q, C and Z commands into [sink], every number times [scale]. */
fun parseSvgPathToSink(svg: String, sink: HbPathSink, scale: Float) {
    val tokens = svgPathToken.findAll(svg).map { it.value }.toList()
    var i = 0
    // If the data ends mid-command, this throws `IndexOutOfBoundsException`. A letter where a
    // number belongs throws `NumberFormatException`.
    fun n() = tokens[i++].toFloat() * scale
    while (i < tokens.size) {
        // A number where a command is expected matches no branch and is skipped.
        when (tokens[i++]) {
            "M" -> sink.moveTo(n(), n())
            "L" -> sink.lineTo(n(), n())
            "Q" -> sink.quadTo(n(), n(), n(), n())
            "C" -> sink.cubicTo(n(), n(), n(), n(), n(), n())
            "Z" -> sink.close()
        }
    }
}
