package com.mohamedrejeb.harfbuzz.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the face of the font bytes from [bytesProvider] off the main thread, once per [key]:
 * [FaceLoad.Loading], then [FaceLoad.Ready], or [FaceLoad.Failed] when the provider throws or the bytes are
 * no font. The face comes from a shared cache and is not closed.
 */
@Composable
fun rememberHbFace(key: Any?, bytesProvider: suspend () -> ByteArray): FaceLoad {
    // A new key makes a new holder; the old one is disposed and its load cancelled.
    val holder = remember(key) { FaceHolder() }
    var load by remember(holder) { mutableStateOf<FaceLoad>(FaceLoad.Loading) }
    DisposableEffect(holder) { FaceHolderDisposer(holder) }
    LaunchedEffect(holder) {
        load = try {
            // holder.face is set only on success.
            FaceLoad.Ready(withContext(Dispatchers.Default) { rememberHbFaceFace(bytesProvider) }.also { holder.face = it })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            FaceLoad.Failed(e)
        }
    }
    return load
}
