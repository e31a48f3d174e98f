package com.mohamedrejeb.harfbuzz.compose

import com.mohamedrejeb.harfbuzz.core.HbFace

/**
 * Mutable slot for one font's [HbFace].
 */
internal class FaceHolder { var face: HbFace? = null }
