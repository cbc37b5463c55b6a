package com.draveren.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

private val palette = listOf(Brand.Blue, Brand.Green, Brand.Purple, Brand.Teal, Brand.Amber, Brand.Pink, Brand.Slate)

/**
 * Round avatar: the initials of [name] on a colour picked from [id], replaced by the picture once
 * [loader] gives bytes; the picture is remembered per [key].
 */
@Composable
fun Avatar(name: String, id: Long, size: Dp, key: String?, loader: (suspend () -> ByteArray)?) {
    val m = Modifier.size(size).clip(CircleShape)
    // Keyed on key only: callers may build a fresh loader each recomposition. A failed load keeps the initials.
    RemoteImage(key, m, contentDescription = name, placeholder = {
        Box(m.background(palette[Math.floorMod(id, palette.size.toLong()).toInt()]), contentAlignment = Alignment.Center) {
            Text(
                name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp,
            )
        }
    }) { loader?.invoke() }
}
