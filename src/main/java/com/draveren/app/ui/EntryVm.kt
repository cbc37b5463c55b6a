/*
 * Holds the Compose state for a visitor entry form (property, visitor details, gate and photo) and
 * turns it into a visit entry on save. Property search is debounced through a cancellable job, and
 * picking a property loads its pre-approved guests. A chosen guest's photo policy overrides the
 * community default. Photos pass face detection before they are stored. A background loop keeps
 * the shown time current, and a one-off refresh while online reloads gates and policy.
 */
package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.draveren.app.data.AppGraph
import com.draveren.app.data.CommunityCtx
import com.draveren.app.data.GateDto
import com.draveren.app.data.GuestDto
import com.draveren.app.data.PropertyDto
import com.draveren.app.data.SlipDoc
import com.draveren.app.data.VisitRepository
import com.draveren.app.platform.FaceCheck
import com.draveren.app.platform.detectFace
import com.draveren.app.util.formatNow

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EntryVm(val ctx: CommunityCtx) : BaseVm() {
    var photo by mutableStateOf<ByteArray?>(null)
    var photoError by mutableStateOf<String?>(null)
    var checkingPhoto by mutableStateOf(false)
    /**
     * Starts from the cached community setting; the online refresh in init may replace it.
     */
    var communityPhotoRequired by mutableStateOf(AppGraph.community.photoRequired(ctx.id))
    var preApproved by mutableStateOf<List<GuestDto>>(emptyList())
    var selectedGuest by mutableStateOf<GuestDto?>(null)
    /**
     * The guest's flag wins even when false: guest false with community true gives false.
     */
    val photoRequired: Boolean get() = selectedGuest?.photoRequired ?: communityPhotoRequired

    var propertyQuery by mutableStateOf("")
    var results by mutableStateOf<List<PropertyDto>>(emptyList())
    var property by mutableStateOf<PropertyDto?>(null)
    var visitorName by mutableStateOf("")
    /**
     * Extra guest names, copied to a plain list when saving.
     */
    val guests = mutableStateListOf<String>()
    var address by mutableStateOf("")
    var email by mutableStateOf("")
    var phone by mutableStateOf("")
    var purpose by mutableStateOf("")
    var declaredItems by mutableStateOf("")
    var gates by mutableStateOf<List<GateDto>>(emptyList())
    var gate by mutableStateOf<GateDto?>(null)
    /** Live-updating entry date/time (refreshes every 15s). */
    var entryAtDisplay by mutableStateOf(formatNow(ctx.timezone))
    /**
     * Keeps the pending search so the next keystroke can cancel it.
     */
    private var searchJob: Job? = null

    init {
        // Reads cached gates first, so the form works offline before any refresh.
        loadGates()
        scope.launch {
            // Runs until the scope is cancelled.
            while (true) {
                delay(15_000)
                entryAtDisplay = formatNow(ctx.timezone)
            }
        }
        // When online, refresh the community data and reload gates, photo policy and pre-approved guests.
        if (AppGraph.connectivity.isOnline()) {
            scope.launch {
                try {
                    AppGraph.community.refreshBootstrap(ctx.id)
                    loadGates()
                    communityPhotoRequired = AppGraph.community.photoRequired(ctx.id)
                    // Pre-approved guests reload only if a property was picked before the refresh
                    // finished; a failure keeps the cached values.
                    property?.let { preApproved = AppGraph.community.preApprovedFor(ctx.id, it.id) }
                } catch (_: Exception) {}
            }
        }
    }

    private fun loadGates() {
        // Every gate except exit gates is offered. The current gate is kept if it is still listed,
        // otherwise the last entry gate, otherwise the first; it stays null when there are no
        // gates.
        gates = AppGraph.community.cachedGates(ctx.id).filter { it.type != "exit" }
        val current = gate?.let { g -> gates.find { it.id == g.id } }
        val last = AppGraph.visits.lastGate(ctx, "entry")
        gate = current
            ?: gates.find { it.id == last }
            ?: gates.firstOrNull()
    }

    fun onPropertyQuery(q: String) {
        propertyQuery = q
        // Any edit clears the picked property and guest, so save needs a fresh pick.
        property = null
        preApproved = emptyList()
        selectedGuest = null
        searchJob?.cancel()
        // The 150 ms delay debounces typing, because each keystroke cancels the pending search; a
        // failed search shows no results; a cancelled one leaves them to the newer search.
        searchJob = scope.launch {
            delay(150)
            results = try { AppGraph.community.searchProperties(ctx.id, q) } catch (c: CancellationException) { throw c } catch (_: Exception) { emptyList() }
        }
    }

    fun pick(p: PropertyDto) {
        property = p; propertyQuery = p.name; results = emptyList()
        // The selected guest is reset because it belonged to the previous property's list.
        preApproved = AppGraph.community.preApprovedFor(ctx.id, p.id); selectedGuest = null
    }

    /** Pick a pre-approved guest — their name is filled in and their photo policy applies. */
    fun chooseGuest(g: GuestDto?) {
        selectedGuest = g
        if (g != null) visitorName = g.guestName
    }

    fun onVisitorName(v: String) {
        visitorName = v
        val sel = selectedGuest
        // The check trims and ignores case, so " ana " still matches "Ana"; any other edit drops
        // the guest and restores the community photo policy.
        if (sel != null && !v.trim().equals(sel.guestName, ignoreCase = true)) selectedGuest = null
    }

    /** Accept the photo unless face detection finds no human face in it. */
    fun onPhoto(bytes: ByteArray?) {
        // A null capture leaves the current photo in place.
        if (bytes == null) return
        scope.launch {
            checkingPhoto = true; photoError = null
            // A detection failure counts as UNAVAILABLE, which accepts the photo; NO_FACE keeps
            // the previous photo and only sets the error.
            val check = try { detectFace(bytes) } catch (_: Exception) { FaceCheck.UNAVAILABLE }
            checkingPhoto = false
            when (check) {
                FaceCheck.NO_FACE -> photoError =
                    "No human face detected in this photo. Retake it with the visitor's face clearly visible."
                FaceCheck.OK, FaceCheck.UNAVAILABLE -> photo = bytes
            }
        }
    }

    fun save(): SlipDoc? {
        val p = property; val g = gate
        // Checks run in order and only the first failing message is shown.
        when {
            p == null -> error = "Select the property being visited"
            visitorName.isBlank() -> error = "Visitor name is required"
            photoRequired && photo == null -> error = "A visitor photo with a clearly visible face is required"
            g == null -> error = "Select the entry gate (sync once online to load gates)"
            else -> {
                error = null
                return AppGraph.visits.createEntry(ctx, VisitRepository.NewEntry(
                    p, visitorName, guests.toList(), address, email, phone,
                    purpose, declaredItems, g, photo, preApprovedGuestId = selectedGuest?.id,
                ))
            }
        }
        // Reached only after a validation failure, with error set.
        return null
    }
}
