/*
 * Wraps a screen body in one scrolling column: the scaffold's insets stay outside it, and a fixed
 * margin and even spacing apply inside it.
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The scrolling, padded column a screen body sits in; [pad] comes from [AppScaffold]. */
@Composable
fun FormColumn(pad: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here: padding(pad) comes before verticalScroll, so the insets stay
    // fixed outside the scrolling area, while the trailing 16.dp padding sits inside it and
    // scrolls with the content.
    Column(
        Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
