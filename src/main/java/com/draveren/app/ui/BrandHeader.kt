package com.draveren.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draveren.app.res.Res
import com.draveren.app.res.logo
import org.jetbrains.compose.resources.painterResource

/** The logo and the app name, at the top of Log in. */
@Composable
fun BrandHeader() {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(Res.drawable.logo), "DraveRen logo", Modifier.size(56.dp))
        Text("DraveRen", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, color = Brand.Navy)
    }
}
