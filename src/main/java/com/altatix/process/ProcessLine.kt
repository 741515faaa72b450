package com.altatix.process

/**
 * One line of output from a process.
 *
 * @property text the line's content.
 * @property error true if the line came from standard error, false from standard output.
 * @property ended whether the line had a terminator; false only for a last line without one.
 */
data class ProcessLine(
    val text: String,
    val error: Boolean = false,
    val ended: Boolean = true,
)
