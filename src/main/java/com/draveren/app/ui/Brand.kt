package com.draveren.app.ui

import androidx.compose.ui.graphics.Color

/** Brand colours. */
internal object Brand {
    /**
     * All values are ARGB with a fully opaque 0xFF alpha byte.
     */
    val Navy = Color(0xFF0B1A4A)
    val Blue = Color(0xFF2563EB)
    val Green = Color(0xFF16A34A)
    val Purple = Color(0xFF7C3AED)
    val Teal = Color(0xFF0891B2)
    val Amber = Color(0xFFD97706)
    val Pink = Color(0xFFDB2777)
    val Slate = Color(0xFF475569)
}

/** Colour of destructive actions such as "Remove". */
val Danger = Color(0xFFDC2626)
