/*
 * Shows a SlipDoc as a padded column: the slip code as a large headline in the primary colour, a
 * divider, then one label and value row for each remaining pair from doc.lines().
 */
package com.draveren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draveren.app.data.SlipDoc

@Composable
internal fun SlipDocContent(doc: SlipDoc) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(doc.slipCode, style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary)
        HorizontalDivider()
        // drop(1) skips the first pair from lines(), and each remaining element is split into key
        // and value, so three lines give two rows.
        for ((k, v) in doc.lines().drop(1)) {
            // Top alignment keeps the label level with the first line when a long value wraps.
            Row(verticalAlignment = Alignment.Top) {
                Text("$k: ", style = MaterialTheme.typography.labelLarge)
                Text(v)
            }
        }
    }
}
