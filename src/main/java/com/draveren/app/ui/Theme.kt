/*
 * Wraps the given content in MaterialTheme with a light colour scheme built from the brand palette
 * and the Danger error colour.
 */
package com.draveren.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Material 3 theme in the brand colours. */
@Composable
fun DraveRenTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Brand.Blue, secondary = Brand.Teal, tertiary = Brand.Purple, error = Danger),
        content = content,
    )
}
