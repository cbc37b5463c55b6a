package com.draveren.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.draveren.app.data.CommunityCtx

/** Holds the selected community context as observable state. */
class Session {
    var ctx by mutableStateOf<CommunityCtx?>(null)
    /**
     * Plain field, not snapshot state, so assigning it never triggers recomposition.
     */
    var autoOpened: Boolean = false
}
