package com.draveren.app.platform

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.draveren.app.data.AppGraph

/**
 * Background sync of all pending data. Succeeds if everything synced,
 * otherwise asks to be retried.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * A false from syncAll requests a retry under WorkManager's backoff, never a failure.
     */
    override suspend fun doWork(): Result =
        if (AppGraph.sync.syncAll()) Result.success() else Result.retry()
}
