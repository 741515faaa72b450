package com.altatix.process

/**
 * What a managed child process produced.
 *
 * @property output standard output.
 * @property errors standard error.
 * @property dropped number of characters of output and errors that were discarded.
 */
data class ProcessResult(
    val exitCode: Int,
    val output: String,
    val errors: String = "",
    val dropped: Long = 0,
) {
    /** True when the process exited with status 0. */
    val ok: Boolean get() = exitCode == 0
}
