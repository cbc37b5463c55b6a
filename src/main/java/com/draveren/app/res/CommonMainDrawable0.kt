/*
 * Gives each drawable a resource that is built once, on first read, and then reused.
 */
package com.draveren.app.res

import org.jetbrains.compose.resources.DrawableResource

internal object CommonMainDrawable0 {
    val bg_login: DrawableResource by lazy {
        init_bg_login()
    }

    val logo: DrawableResource by lazy {
        init_logo()
    }
}
