/*
 * Produces timestamps, zone-aware display text and random identifiers; formatInZone relies on
 * safeZone so a bad zone id still yields output, and both generators draw from kotlin.random.
 */
package com.draveren.app.util

import kotlin.random.Random
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun nowUtcIso(): String = Clock.System.now().toString()   // ISO-8601, UTC

private fun Int.two(): String = toString().padStart(2, '0')

/**
 * Blank or unknown ids fall back to the device zone.
 */
fun safeZone(id: String?): TimeZone = try {
    if (id.isNullOrBlank()) TimeZone.currentSystemDefault() else TimeZone.of(id)
} catch (_: Exception) {
    TimeZone.currentSystemDefault()
}

/** Format a UTC ISO timestamp for display in the given timezone. */
fun formatInZone(utcIso: String?, tzId: String?): String {
    if (utcIso.isNullOrBlank()) return ""
    return try {
        // The space becomes T for Instant.parse, and substring(10) skips the date so its dashes
        // are not read as an offset.
        val normalized = utcIso.trim().replace(' ', 'T')
        // If there's no Z / offset, assume UTC.
        val hasZone = normalized.endsWith("Z") ||
            normalized.substring(10).let { it.contains('+') || it.contains('-') }
        val ins = if (hasZone) Instant.parse(normalized) else Instant.parse("${normalized}Z")
        val dt = ins.toLocalDateTime(safeZone(tzId))
        "${dt.year}-${dt.monthNumber.two()}-${dt.dayOfMonth.two()} ${dt.hour.two()}:${dt.minute.two()}"
    } catch (_: Exception) {
        utcIso
    }
}

fun formatNow(tzId: String?): String = formatInZone(nowUtcIso(), tzId)


// --- Slip code: 3-7 letters, rest digits ---

private const val DIGITS = "23456789"
private const val LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"

fun generateSlipCode(): String {
    val letters = Random.nextInt(3, 8)   // 3..7
    val chars = mutableListOf<Char>()
    repeat(letters) { chars.add(LETTERS[Random.nextInt(LETTERS.length)]) }
    // Ten characters in all, e.g. 4 letters and 6 digits, mixed by shuffle.
    repeat(10 - letters) { chars.add(DIGITS[Random.nextInt(DIGITS.length)]) }
    chars.shuffle()
    return chars.joinToString("")
}

/** Random UUID v4 string. */
fun newUuid(): String {
    val hex = "0123456789abcdef"
    return buildString {
        for (i in 0 until 32) {
            if (i == 8 || i == 12 || i == 16 || i == 20) append('-')
            // Index 12 holds version 4 and index 16 one of 8, 9, a or b, giving the 8-4-4-4-12
            // layout.
            append(if (i == 12) '4' else if (i == 16) hex[8 + Random.nextInt(4)] else hex[Random.nextInt(16)])
        }
    }
}
