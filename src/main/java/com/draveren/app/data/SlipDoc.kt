/*
 * Holds one visitor slip's fields and turns them into ordered label/value lines, which the
 * plain-text form then joins under a title.
 */
package com.draveren.app.data

/**
 * The visitor slip document, rendered as labelled lines or plain text.
 */
data class SlipDoc(
    val slipCode: String,
    val communityName: String,
    val visitorName: String,
    val guests: List<String>,
    val propertyName: String,
    val purpose: String,
    val entryAtLocal: String,
    val entryGate: String,
    val address: String,
    val phone: String,
    val declaredItems: String,
    val timezone: String,
) {
    /**
     * Slip code, community, visitor, visiting and entry always appear; purpose, gate, address,
     * phone and declared items are dropped when blank.
     */
    fun lines(): List<Pair<String, String>> = buildList {
        add("Slip code" to slipCode)
        add("Community" to communityName)
        add("Visitor" to visitorName)
        // Only an empty list is skipped; blank guest names are still joined.
        if (guests.isNotEmpty()) add("Guests" to guests.joinToString(", "))
        add("Visiting" to propertyName)
        if (purpose.isNotBlank()) add("Purpose" to purpose)
        add("Entry" to "$entryAtLocal ($timezone)")
        if (entryGate.isNotBlank()) add("Entry gate" to entryGate)
        if (address.isNotBlank()) add("Address" to address)
        if (phone.isNotBlank()) add("Phone" to phone)
        if (declaredItems.isNotBlank()) add("Declared items" to declaredItems)
    }

    /**
     * Each pair becomes "label: value" on its own line, with no trailing newline.
     */
    fun plainText(): String =
        "DraveRen visitor slip\n" + lines().joinToString("\n") { "${it.first}: ${it.second}" }
}
