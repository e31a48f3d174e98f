/*
 * Collects text in a buffer and records style ranges as character offsets into it, then snapshots
 * both as a StyledText. Styled appends and withStyle blocks add ranges, and empty appends add
 * none.
 */
package com.mohamedrejeb.harfbuzz.compose

import kotlin.collections.ArrayDeque

/**
 * Builder for creating StyledText with span annotations.
 */
class StyledTextBuilder(initialText: String = "") {
    private val sb = StringBuilder(initialText)
    private val spans = mutableListOf<StyleRange>()
    /**
     * Only the innermost style styles a plain append, so text inside nested withStyle blocks gets
     * no range for the outer styles.
     */
    private val styleStack = ArrayDeque<SpanStyle>()

    fun append(text: String): StyledTextBuilder {
        val start = sb.length
        sb.append(text)
        val end = sb.length
        // apply active style if any
        styleStack.lastOrNull()?.let { style ->
            if (end > start) spans.add(StyleRange(start, end, style))
        }
        return this
    }

    fun append(text: String, style: SpanStyle): StyledTextBuilder {
        val start = sb.length
        sb.append(text)
        val end = sb.length
        if (end > start) spans.add(StyleRange(start, end, style))
        return this
    }

    /**
     * Offsets are stored as given, with no bounds check.
     */
    fun addStyle(style: SpanStyle, start: Int, end: Int) {
        spans.add(StyleRange(start, end, style))
    }

    fun withStyle(style: SpanStyle, block: StyledTextBuilder.() -> Unit) {
        styleStack.addLast(style)
        // Popping in finally keeps the stack balanced even if the block throws.
        try { block() } finally { styleStack.removeLast() }
    }

    /**
     * toList copies the spans, so later builder calls don't change the result.
     */
    internal fun build(): StyledText =
        StyledText(sb.toString(), spans.toList())
}
