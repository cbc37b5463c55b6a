package com.draveren.app.platform

/** The app's view of network connectivity, kept behind the platform boundary. */
interface Connectivity {
    /** Whether the device is currently online. */
    fun isOnline(): Boolean
    /** Observe online status, invoking the callback whenever it changes. */
    fun observe(onChange: (Boolean) -> Unit)
}
