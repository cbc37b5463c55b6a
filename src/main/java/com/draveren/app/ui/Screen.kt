/*
 * Defines a closed set of screen values: screens without input are data objects, and screens that
 * need input carry it as data class properties, so a when over Screen can be exhaustive and equal
 * values compare equal.
 */
package com.draveren.app.ui

import com.draveren.app.data.SlipDoc
import com.draveren.app.data.VisitItem

sealed interface Screen {
    data object Login : Screen
    data object Forgot : Screen
    data object Register : Screen
    data object CreateCommunity : Screen
    data class VerifyPrompt(val email: String) : Screen
    data object Setup : Screen
    data object Picker : Screen

    data object Home : Screen
    data object Profile : Screen
    data object Visits : Screen
    data object Entry : Screen
    data object Settings : Screen
    data object StaffCommunities : Screen
    data class StaffCommunity(val id: Long) : Screen

    data object OwnerProperties : Screen
    data object Members : Screen
    data object Directory : Screen
    data object Guests : Screen
    /**
     * item is nullable, so a Slip can be built from a doc alone.
     */
    data class Slip(val doc: SlipDoc, val item: VisitItem?) : Screen

    data object Exit : Screen
    /**
     * communityId defaults to null, so StaffVisits() needs no argument.
     */
    data class StaffVisits(val communityId: Long? = null) : Screen
    data class StaffVisit(val id: Long) : Screen
    data object StaffPeople : Screen
    data class StaffPerson(val id: Long) : Screen
    data object StaffProperties : Screen
}
