/*
 * Community counters that default to zero; only guards is nullable and defaults to null.
 */
package com.draveren.app.data

data class CommunityStats(
    val today: Long = 0,
    val inside: Long = 0,
    val tempOut: Long = 0,
    val flats: Long = 0,
    val guards: Long? = null,
    val guests: Long = 0,
)
