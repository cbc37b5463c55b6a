/*
 * Holds one tappable tile's icon, texts, color and click action.
 */
package com.draveren.app.ui

import androidx.compose.ui.graphics.Color

data class Tile(val icon: String, val title: String, val subtitle: String,
                val color: Color, val onClick: () -> Unit)
