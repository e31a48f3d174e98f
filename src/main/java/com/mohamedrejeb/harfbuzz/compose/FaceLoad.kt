package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Immutable
import com.mohamedrejeb.harfbuzz.core.HbFace

/**
 * The resolution state of a font face load.
 */
@Immutable
sealed interface FaceLoad {
    /** Face load still in flight. */
    data object Loading : FaceLoad

    /** Face resolved; holds the loaded face. */
    data class Ready(val face: HbFace) : FaceLoad

    /** Face load failed with [cause]. */
    data class Failed(val cause: Throwable) : FaceLoad
}
