/*
 * Shows an image whose bytes come from the caller's suspend loader, decoded once per key, with a
 * placeholder until a picture exists.
 */
package com.draveren.app.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.draveren.app.platform.decodeImageBitmap

/** The picture from [onLoad]'s bytes, loaded once per [key]; [placeholder] until then (or when none comes). */
@Composable
fun RemoteImage(
    key: Any?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit = {},
    contentDescription: String? = null,
    onLoad: suspend () -> ByteArray?,
) {
    // remember(key) drops the old picture when the key changes, so the placeholder shows instead
    // of a stale image.
    var bmp by remember(key) { mutableStateOf<ImageBitmap?>(null) }
    // LaunchedEffect restarts on a new key; null bytes, a failed load or a failed decode all leave
    // bmp null.
    LaunchedEffect(key) { bmp = runCatching { onLoad()?.let { decodeImageBitmap(it) } }.getOrNull() }
    val b = bmp
    if (b != null) Image(b, contentDescription, modifier, contentScale = contentScale) else placeholder()
}
