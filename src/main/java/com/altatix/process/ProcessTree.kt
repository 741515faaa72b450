package com.altatix.process

/**
 * Reads the live OS process tree.
 *
 * Best-effort: processes can exit while being inspected, so failures yield an empty result. All calls here are read-only and never signal a process.
 */
object ProcessTree {

    /** All descendants of [handle], or an empty list if they cannot be read. */
    fun descendants(handle: ProcessHandle): List<ProcessHandle> = try {
        // Collecting inside use closes the stream; the list is a snapshot and may name processes
        // that exit afterwards.
        handle.descendants().use { it.toList() }
    } catch (_: RuntimeException) {
        emptyList()
    }
}
