/*
 * Builds the app's shared services lazily on first access, so the same db, api, settings, files
 * and connectivity instances are handed to every repository and the sync engine. Settings read
 * from the key-value store feed the API client. start() installs the unauthorized callback and
 * then starts sync. runSyncOnceBlocking blocks the calling thread until one full sync returns its
 * result.
 */
package com.draveren.app.data

import com.draveren.app.platform.Connectivity
import com.draveren.app.platform.FileStore
import com.draveren.app.platform.KeyValueStore
import com.draveren.app.platform.SlipActions
import com.draveren.app.platform.createConnectivity
import com.draveren.app.platform.createFileStore
import com.draveren.app.platform.createKeyValueStore
import com.draveren.app.platform.createSlipActions
import com.draveren.app.platform.createSqlDriver
import com.draveren.db.DraveRenDb
import kotlinx.coroutines.runBlocking

/** Grafo manual de dependencias. */
object AppGraph {
    val kv: KeyValueStore by lazy { createKeyValueStore() }
    val settings: AppSettings by lazy { AppSettings(kv) }
    val api: ApiClient by lazy { ApiClient(settings) }
    val db: DraveRenDb by lazy { DraveRenDb(createSqlDriver()) }
    val files: FileStore by lazy { createFileStore() }
    val connectivity: Connectivity by lazy { createConnectivity() }
    val slipActions: SlipActions by lazy { createSlipActions() }
    val auth: AuthRepository by lazy { AuthRepository(api, settings) }
    val sync: SyncEngine by lazy { SyncEngine(db, api, settings, files, connectivity) }
    val community: CommunityRepository by lazy { CommunityRepository(api, db, auth, connectivity, settings) }
    val visits: VisitRepository by lazy {
        VisitRepository(db, api, files, settings, sync, connectivity)
    }

    /** Cableado de sesión: onUnauthorized limpia la sesión; luego arranca el sync. */
    fun start() {
        // Set before sync.start so any unauthorized response during the first sync already clears
        // the auth session.
        api.onUnauthorized = { auth.clearSession() }
        sync.start()
    }
}

/** Sync de una vuelta y bloqueante. */
fun runSyncOnceBlocking(): Boolean = runBlocking { AppGraph.sync.syncAll() }
