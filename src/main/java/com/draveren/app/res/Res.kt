/*
 * Roots all resource access in the app's composeResources folder: readBytes and getUri add that
 * prefix to a relative path. The nested objects act as receivers for per-kind accessors such as
 * Res.drawable.logo.
 */
@file:OptIn(InternalResourceApi::class)

package com.draveren.app.res

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@Suppress("UnusedReceiverParameter", "RedundantSuspendModifier")
internal object Res {
  @ExperimentalResourceApi
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.draveren.app.res/$path")

  @ExperimentalResourceApi
  fun getUri(path: String): String = getResourceUri("composeResources/com.draveren.app.res/$path")

  object drawable

  object string

  object font

  object array

  object plurals
}
