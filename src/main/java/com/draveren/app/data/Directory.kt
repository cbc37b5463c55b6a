/*
 * Groups optional instructions with the contacts and property entries that DirectoryStore parses.
 */
package com.draveren.app.data

data class Directory(val instructions: String?, val contacts: List<DirContact>, val properties: List<PropertyDto>)
