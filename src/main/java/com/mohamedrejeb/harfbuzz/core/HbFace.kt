package com.mohamedrejeb.harfbuzz.core

/**
 * A font face that HarfBuzz reads from [bytes] (the bytes are copied). Throws [IllegalArgumentException]
 * when HarfBuzz finds no glyphs in them, i.e. they are no font.
 */
class HbFace(bytes: ByteArray) {
    internal val ptr: Long = HbNative.faceCreate(bytes)

    /**
     * This check runs before `upem` is initialised, because initialisers run in order. So
     * `faceUpem` is never called with a zero pointer.
     */
    init {
        require(ptr != 0L) { "Not a font: HarfBuzz found no glyphs in ${bytes.size} bytes" }
    }

    /** Units per em. */
    val upem: Int = HbNative.faceUpem(ptr)

    /** CPAL palette 0 as ARGB colours. */
    internal val palette: IntArray by lazy { HbNative.paletteColors(ptr) }

    /** A new font at the face's own scale (font units); the caller closes it. */
    fun toFont(): HbFont = HbFont(this)
}

/** One COLR v0 layer: a glyph drawn in CPAL colour [colorIndex] ([argb]); [FOREGROUND] means the text colour. */
data class HbColorLayer(val glyphId: Int, val colorIndex: Int, val argb: Int) {
    companion object {
        /**
         * A layer whose `colorIndex` is this value takes the text colour instead of a palette
         * entry.
         */
        const val FOREGROUND = 0xFFFF
    }
}

/** A HarfBuzz font of [face]. Equality is identity, so a font can key a map. A closed font is not used again. */
class HbFont internal constructor(val face: HbFace) {
    /**
     * Every `HbFont` creates its own native font over the shared face. Closing one font leaves the
     * face and other fonts usable.
     */
    private var ptr: Long = HbNative.fontCreate(face.ptr)

    /** Ascender and descender in font units (y up, so the descender is usually negative). */
    val ascender: Int
    val descender: Int

    init {
        // The first two ints are the ascender and the descender. Any further values are ignored.
        val extents = HbNative.fontExtents(ptr)
        ascender = extents[0]
        descender = extents[1]
    }

    /**
     * Every font-level native call goes through this getter. After `close`, such calls throw
     * `IllegalStateException` and never pass 0 to native code.
     */
    internal val handle: Long
        get() = ptr.also { check(it != 0L) { "HbFont is closed" } }

    /** Frees the native font. */
    fun close() {
        // A second `close` sees 0 and does nothing, so closing twice is harmless.
        if (ptr != 0L) HbNative.fontDestroy(ptr)
        ptr = 0L
    }

    fun hasGlyph(codePoint: Int): Boolean = HbNative.hasGlyph(handle, codePoint)

    /** The glyph's outline as SVG path data (absolute M, L, Q, C, Z) in font units, y up. */
    fun glyphPath(glyphId: Int): String = HbNative.glyphPath(handle, glyphId)

    /** The OT-SVG document that holds the glyph, or null when it has none. */
    fun svgDocument(glyphId: Int): ByteArray? = HbNative.svgDocument(face.ptr, glyphId)

    /** The glyph's COLR v0 layers with their CPAL colours; empty when it has none. */
    fun colorLayers(glyphId: Int): List<HbColorLayer> {
        // This reads from the face, not the font, so it works even after this font is closed.
        val layers = HbNative.colorLayers(face.ptr, glyphId)
        // The native result is flat pairs of (glyph id, colour index). For example, [5, 0, 6, 1]
        // gives two layers, and an odd trailing value is dropped.
        return List(layers.size / 2) {
            val index = layers[2 * it + 1]
            // An index past the end of palette 0 gets argb 0, which is transparent.
            HbColorLayer(layers[2 * it], index, face.palette.getOrElse(index) { 0 })
        }
    }
}
