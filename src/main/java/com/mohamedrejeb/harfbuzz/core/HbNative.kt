/*
 * Declares the JNI entry points that HbFace, HbFont and shapeOnlyBounds call with raw handles:
 * faceCreate gives a face handle, or 0 when HbFace must reject the bytes, fontCreate takes that
 * face handle, and the font calls take a font handle until fontDestroy frees it.
 */
package com.mohamedrejeb.harfbuzz.core

/** The JNI glue in src/main/c/hbjni.c over HarfBuzz; touching this object loads the library. */
internal object HbNative {
    init {
        System.loadLibrary("hbjni")
    }

    @JvmStatic external fun faceCreate(bytes: ByteArray): Long
    @JvmStatic external fun faceUpem(face: Long): Int
    @JvmStatic external fun fontCreate(face: Long): Long
    @JvmStatic external fun fontDestroy(font: Long)
    @JvmStatic external fun fontExtents(font: Long): IntArray
    @JvmStatic external fun hasGlyph(font: Long, codePoint: Int): Boolean
    @JvmStatic external fun glyphPath(font: Long, glyphId: Int): String
    /**
     * Returns six ints per glyph (glyph id, cluster, x and y advance, x and y offset), which
     * shapeOnlyBounds scales by sizePx / upem.
     */
    @JvmStatic external fun shape(
        font: Long,
        text: String,
        offset: Int,
        length: Int,
        rtl: Boolean,
        language: String?,
        featureTags: Array<String>,
        featureValues: IntArray,
    ): IntArray
    /**
     * Takes the face handle, not the font's; HbFont passes face.ptr.
     */
    @JvmStatic external fun svgDocument(face: Long, glyphId: Int): ByteArray?
    @JvmStatic external fun colorLayers(face: Long, glyphId: Int): IntArray
    @JvmStatic external fun paletteColors(face: Long): IntArray
}

/** Loads the HarfBuzz JNI library; later calls do nothing. */
fun harfBuzzInit() {
    // Naming the object runs its init block on first use only, so this loads the library once
    // however often it is called.
    HbNative
}
