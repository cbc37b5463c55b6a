package com.draveren.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.draveren.app.platform.decodeImageBitmap

private val palette = listOf(Brand.Blue, Brand.Green, Brand.Purple, Brand.Teal, Brand.Amber, Brand.Pink, Brand.Slate)

/**
 * Round avatar: the initials of [name] on a colour picked from [id], replaced by the picture once
 * [loader] gives bytes; the picture is remembered per [key].
 */
@Composable
fun Avatar(name: String, id: Long, size: Dp, key: String?, loader: (suspend () -> ByteArray)?) {
    var bmp by remember(key) { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on key only: callers may build a fresh loader each recomposition. A failed load keeps the initials.
    LaunchedEffect(key) { if (loader != null) bmp = runCatching { decodeImageBitmap(loader()) }.getOrNull() }
    val m = Modifier.size(size).clip(CircleShape)
    val b = bmp
    if (b != null) Image(b, name, m, contentScale = ContentScale.Crop)
    else Box(m.background(palette[Math.floorMod(id, palette.size.toLong()).toInt()]), contentAlignment = Alignment.Center) {
        Text(
            name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp,
        )
    }
}
