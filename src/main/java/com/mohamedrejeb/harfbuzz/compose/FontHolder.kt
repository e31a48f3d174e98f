package com.mohamedrejeb.harfbuzz.compose

import com.mohamedrejeb.harfbuzz.core.HbFont

/** Mutable slot for one loaded [HbFont], closed by [FontHolderDisposer]. */
@PublishedApi
internal class FontHolder { var font: HbFont? = null }
