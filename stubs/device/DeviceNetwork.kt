// Stands in for the device's network under Robolectric, whose default network has no internet
// capability (so the app sees itself offline). set(true/false) gives the active network the
// INTERNET capability or takes it away, and tells the registered network callbacks, as a phone does
// when its connection comes and goes.
package com.draveren.stub.device

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Switches the Robolectric device online or offline. */
object DeviceNetwork {
    fun set(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }
}
