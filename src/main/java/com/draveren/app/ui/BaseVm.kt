package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Small state holder base for Compose screens.
 *
 * It exposes observable Compose state plus a coroutine runner with busy/error tracking, so a
 * thrown error is shown as a message instead of escaping the scope.
 */
open class BaseVm {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
     * keeps state writes on the main thread.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Observable state read by Compose — lives in this (non-composable) holder. */
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)

    /** Launch [block] with busy/error handling; cancellation is passed on. */
    fun run(block: suspend () -> Unit): Job =
        scope.launch {
            busy = true
            // Stale messages from the previous run are cleared before the block starts.
            error = null
            info = null
            try {
                block()
            } catch (c: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of being shown as an error.
                throw c
            } catch (t: Throwable) {
                error = t.friendly()
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays true.
                busy = false
            }
        }

    open fun dispose() {
        // Later run calls start in a cancelled scope, so their blocks never execute.
        scope.cancel()
    }
}
