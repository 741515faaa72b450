package com.altatix.process

import java.nio.charset.Charset
import java.nio.file.Path

/**
 * How to start a process, described as data.
 *
 * @property command the program and its arguments; the first element is the program.
 * @property unset environment variable names to drop.
 * @property unsetPrefixes environment variable-name prefixes to drop.
 * @property inherited whether the child sees the caller's environment.
 * @property mergeErrors whether standard error is folded into the output stream.
 */
data class ProcessSpec(
    val command: List<String>,
    val workDir: Path? = null,
    val environment: Map<String, String> = emptyMap(),
    val unset: Set<String> = emptySet(),
    val unsetPrefixes: Set<String> = emptySet(),
    val inherited: Boolean = true,
    val mergeErrors: Boolean = false,
    val charset: Charset = Charsets.UTF_8,
) {
    init {
        // Rejecting an empty or blank first element here makes construction throw
        // IllegalArgumentException, so program can always call first(); "/usr/bin/git" gives "git"
        // and "C:\tools\x.exe" gives "x.exe".
        require(command.isNotEmpty() && command.first().isNotBlank()) { "A process needs a program to start." }
    }

    /** The program name without any directory path. */
    val program: String get() = command.first().substringAfterLast('/').substringAfterLast('\\')
}
