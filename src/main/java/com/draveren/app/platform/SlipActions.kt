package com.draveren.app.platform

import com.draveren.app.data.SlipDoc

/** Email, print and save actions for a slip. */
interface SlipActions {
    /** Email the slip to the given address. */
    fun email(slip: SlipDoc, to: String)
    /**
     * Print the slip; unlike savePdf, it returns nothing to the caller.
     */
    fun print(slip: SlipDoc)
    /** Save the slip as a PDF; returns where it was saved. */
    fun savePdf(slip: SlipDoc): String?
}
