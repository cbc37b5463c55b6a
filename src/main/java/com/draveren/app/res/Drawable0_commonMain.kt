/*
 * Declares the drawables bg_login and logo. Each has a factory that describes its file, a
 * Res.drawable accessor that returns the cached instance, and a collector entry that registers it
 * by name.
 */
@file:OptIn(InternalResourceApi::class)

package com.draveren.app.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // These keys match the part after "drawable:" in each resource id.
  map.put("bg_login", CommonMainDrawable0.bg_login)
  map.put("logo", CommonMainDrawable0.logo)
}

internal val Res.drawable.bg_login: DrawableResource
  get() = CommonMainDrawable0.bg_login

internal fun init_bg_login(): DrawableResource =
      DrawableResource("drawable:bg_login", setOf(
        ResourceItem(setOf(), "composeResources/com.draveren.app.res/drawable/bg_login.jpg", -1, -1),
      ))

internal val Res.drawable.logo: DrawableResource
  get() = CommonMainDrawable0.logo

internal fun init_logo(): DrawableResource =
      DrawableResource("drawable:logo", setOf(
        ResourceItem(setOf(), "composeResources/com.draveren.app.res/drawable/logo.png", -1, -1),
      ))
