/*
 * Declares how a process starts as a live connection. It also gives a default run that streams a
 * process to its end and sorts each line into an output or error capture by the line's error flag.
 * Each capture is capped at keeps characters, and run returns the exit code with both texts.
 */
package com.altatix.process

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope

/** Starts processes and runs them to completion. */
public interface Processes {

    /** The most characters of output, and separately of errors, that a [run] keeps. */
    public val keeps: Int

    /** Where runs are booked; null books nothing. */
    public val ledger: ProcessLedger?

    /** Starts [spec] as a live connection owned by [scope]. */
    public suspend fun connect(spec: ProcessSpec, scope: CoroutineScope): ProcessConnection

    /**
     * Runs [spec] to its end with [input] on its standard input, ended after [timeout] or after
     * [stall] without output.
     */
    public suspend fun run(spec: ProcessSpec, timeout: Duration? = null, input: String? = null, stall: Duration? = null): ProcessResult {
        val output = Capture(keeps)
        val errors = Capture(keeps)
        val exit = Streaming(this, spec, timeout, stall, input).run { (if (it.error) errors else output).add(it) }
        // The dropped count sums what both captures refused.
        return ProcessResult(exit, output.text, errors.text, output.dropped + errors.dropped)
    }
}
