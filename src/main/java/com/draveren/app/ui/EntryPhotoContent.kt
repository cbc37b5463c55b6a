/*
 * Shows the visitor-photo part of the entry form from EntryVm state, switching between a preview
 * of the decoded photo and a tappable placeholder. The placeholder and the retake button both call
 * takePhoto with the same callback, which hands the captured bytes to vm.onPhoto; those bytes may
 * be null. The photo is decoded only when vm.photo changes. The face-check message and the error
 * text come after the photo area.
 */
package com.draveren.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draveren.app.platform.decodeImageBitmap

/** Visitor photo section of the entry screen: preview or capture box, retake button, check state and error. */
@Composable
internal fun EntryPhotoContent(
    vm: EntryVm,
    takePhoto: ((ByteArray?) -> Unit) -> Unit,
) {
    // When both flags are set, the community-wide wording wins because communityPhotoRequired is
    // checked first.
    if (vm.photoRequired) {
        Text(
            if (vm.communityPhotoRequired) {
                "This community requires a photo of every visitor."
            } else {
                "The owner asked for this guest's photo."
            },
            color = MaterialTheme.colorScheme.secondary,
        )
    }
    // The remember key is compared by equals, which for a ByteArray means the same array, so
    // decoding runs again only when a new array is set. A null photo gives a null bmp and the
    // capture box.
    val bmp = remember(vm.photo) { vm.photo?.let { decodeImageBitmap(it) } }
    if (bmp != null) {
        // Crop fills the full-width, 220dp-high area and trims the edges rather than leaving empty
        // bands.
        Image(
            bmp,
            contentDescription = "Visitor photo",
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(14.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF1F5F9))
                // Take a photo and hand it to the view model.
                .clickable { takePhoto { vm.onPhoto(it) } },
            contentAlignment = Alignment.Center,
        ) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("📷", fontSize = 40.sp); Text("Tap to take the visitor's photo", color = MaterialTheme.colorScheme.onSurfaceVariant) } }
    }
    // Shown after a photo so the guard can retake it.
    if (bmp != null) {
        // A retake goes through the same onPhoto path, so the new result replaces the current
        // photo.
        OutlinedButton(onClick = { takePhoto { vm.onPhoto(it) } }, modifier = Modifier.fillMaxWidth()) { Text("Retake photo") }
    }
    if (vm.checkingPhoto) Text("Checking the photo for a face...", color = MaterialTheme.colorScheme.secondary)
    ErrorText(vm.photoError)
}
