package com.draveren.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.draveren.app.data.ApiException
import com.draveren.app.data.NetworkException

/** Friendly message for an exception. */
fun Throwable.friendly(): String = when (val e = this) {
    is ApiException -> e.message
    is NetworkException -> e.message ?: "Network error"
    else -> e.message ?: "Something went wrong"
}

/** Remember a ViewModel of type [T] for the current composition, disposed when it leaves. */
@Composable
fun <T : BaseVm> rememberVm(key: Any? = Unit, factory: () -> T): T {
    // A new key builds a fresh ViewModel.
    val vm = remember(key) { factory() }
    // Keyed on vm, so a key change disposes the old instance too, not only leaving composition.
    DisposableEffect(vm) { onDispose { vm.dispose() } }
    return vm
}
