package com.draveren.app.data

import kotlinx.coroutines.runBlocking

/** Sync de una vuelta y bloqueante. */
fun runSyncOnceBlocking(): Boolean = runBlocking { AppGraph.sync.syncAll() }
