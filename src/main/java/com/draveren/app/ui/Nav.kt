package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

/** Back-stack navigator held as snapshot state. */
class Nav(start: Screen) {
    val stack = mutableStateListOf<Screen>(start)
    val current: Screen get() = stack.last()
    fun push(s: Screen) { stack.add(s) }
    /**
     * The bottom entry is never popped, so current always has a screen.
     */
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    fun reset(s: Screen) { stack.clear(); stack.add(s) }
    /** Reload counter: screens put it in their Loaded keys, and [bump] makes them load again. */
    var refresh by mutableIntStateOf(0)
        private set
    fun bump() { refresh++ }

    /** Opens a staff route such as "staff:people" or "staff:community/7"; any other route is left alone. */
    fun go(route: String) {
        val id = route.substringAfter('/', "").toLongOrNull()
        when (route.substringBefore('/')) {
            "staff:communities" -> push(Screen.StaffCommunities)
            "staff:people" -> push(Screen.StaffPeople)
            "staff:properties" -> push(Screen.StaffProperties)
            "staff:visits" -> push(Screen.StaffVisits())
            "staff:community" -> id?.let { push(Screen.StaffCommunity(it)) }
        }
    }
    fun popTo(s: Screen) {
        val i = stack.indexOf(s)
        // An absent screen replaces the whole stack; otherwise everything above its first
        // occurrence is dropped.
        if (i < 0) reset(s) else while (stack.lastIndex > i) stack.removeAt(stack.lastIndex)
    }
}
