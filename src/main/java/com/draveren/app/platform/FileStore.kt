package com.draveren.app.platform

/**
 * Stores files by name; [save] returns the path that [read] and [delete] take.
 */
interface FileStore {
    fun save(
        name: String,
        bytes: ByteArray,
    ): String

    /**
     * Nullable result; callers must handle a path with no readable bytes.
     */
    fun read(path: String): ByteArray?

    fun delete(path: String)
}
