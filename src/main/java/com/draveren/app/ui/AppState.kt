package com.draveren.app.ui

/**
 * Process-wide holders so ViewModels can reach the live session and
 * navigation.
 */
object AppState {
    /**
     * Stays null while no session exists, so readers must handle that case.
     */
    var session: Session? = null
    var nav: Nav? = null
}
