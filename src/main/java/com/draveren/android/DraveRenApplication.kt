/*
 * Initializes AndroidAppContext with the Application instance when the process starts, before any
 * activity is created.
 */
package com.draveren.android

import android.app.Application
import com.draveren.app.platform.AndroidAppContext

class DraveRenApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidAppContext.init(this)
    }
}
