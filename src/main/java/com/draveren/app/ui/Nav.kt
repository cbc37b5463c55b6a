package com.draveren.app.ui

import androidx.compose.runtime.mutableStateListOf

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
    fun popTo(s: Screen) {
        val i = stack.indexOf(s)
        // An absent screen replaces the whole stack; otherwise everything above its first
        // occurrence is dropped.
        if (i < 0) reset(s) else while (stack.lastIndex > i) stack.removeAt(stack.lastIndex)
    }
}
