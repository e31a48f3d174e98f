@file:JvmName("StyledTextBuilderKt")

package com.mohamedrejeb.harfbuzz.compose

/**
 * Build styled text using a DSL builder.
 */
fun buildStyledText(block: StyledTextBuilder.() -> Unit): StyledText {
    val builder = StyledTextBuilder()
    builder.block()
    return builder.build()
}

/**
 * Build styled text starting with initial text.
 */
fun buildStyledText(text: String, block: StyledTextBuilder.() -> Unit): StyledText {
    // The prefix gets no span, and appended spans start at text.length, e.g. 3 for "abc".
    val builder = StyledTextBuilder(text)
    builder.block()
    return builder.build()
}
