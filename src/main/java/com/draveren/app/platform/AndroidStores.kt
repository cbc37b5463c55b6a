package com.draveren.app.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.draveren.db.DraveRenDb
import java.io.File

/** Settings in the app's SharedPreferences. */
fun createKeyValueStore(): KeyValueStore = object : KeyValueStore {
    private val prefs get() = AndroidAppContext.context.getSharedPreferences("draveren", Context.MODE_PRIVATE)
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putString(key: String, value: String?) =
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
}

/** The local database file draveren.db. */
fun createSqlDriver(): SqlDriver = AndroidSqliteDriver(DraveRenDb.Schema, AndroidAppContext.context, "draveren.db")

/** Files in the app's private files directory; the path is the file's absolute path. */
fun createFileStore(): FileStore = object : FileStore {
    override fun save(name: String, bytes: ByteArray): String =
        File(AndroidAppContext.context.filesDir, name).apply { writeBytes(bytes) }.absolutePath
    override fun read(path: String): ByteArray? = File(path).takeIf { it.isFile }?.readBytes()
    override fun delete(path: String) { File(path).delete() }
}

/** Online state from ConnectivityManager's default network. */
fun createConnectivity(): Connectivity = object : Connectivity {
    private val cm get() = AndroidAppContext.context.getSystemService(ConnectivityManager::class.java)!!
    override fun isOnline(): Boolean =
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    override fun observe(onChange: (Boolean) -> Unit) = cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onChange(true)
        override fun onLost(network: Network) = onChange(false)
    })
}
