package com.draveren.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draveren.app.util.arr
import com.draveren.app.util.lng
import com.draveren.app.util.obj
import kotlinx.serialization.json.JsonObject

/** Body of the staff community screen: loads the community by id, then shows
 *  its card, details, head, a visits button, the flats with their owners and
 *  the members. */
@Composable
internal fun StaffCommunityLoadedContent(id: Long, nav: Nav) {
    // Keyed on id, so the load is created once per community, not on recomposition; it runs again
    // when id changes or nav.bump() is called (after a pause or resume).
    val load = remember(id) { staffCommunityLoad(id) }
    Loaded(nav.refresh to id, load) { c ->
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
            communityCardBody(id, c)
        }
        SectionCard("Details") { communityDetails(c) }
        SectionCard("Community head") { communityHead(obj(c, "head")) }
        // The remembered lambda keeps the same click handler across recompositions for a given nav
        // and id.
        OutlinedButton(onClick = remember(nav, id) { { nav.push(Screen.StaffVisits(id)) } },
            modifier = Modifier.fillMaxWidth()) { communityButtonContent() }

        SectionTitle("Flats and owners (${arr(c, "properties").size})")
        for (p in arr(c, "properties")) {
            // Throws if an entry is not a JSON object.
            val o = p as JsonObject
            val oid = lng(o, "owner_user_id")
            // Only flats with a known owner open the owner's profile.
            RowCard(oid?.let { ownerId -> remember(nav, ownerId) { { nav.push(Screen.StaffPerson(ownerId)) } } }) {
                ownerRow(o)
            }
        }
        SectionTitle("Members (${arr(c, "members").size})")
        for (m in arr(c, "members")) {
            val mo = m as JsonObject
            // Unlike flats, every member row is clickable; a member without user_id opens the
            // person screen with id 0.
            RowCard(remember(nav, mo) { { nav.push(Screen.StaffPerson(lng(mo, "user_id") ?: 0L)) } }) {
                memberRow(mo)
            }
        }
    }
}
