package com.altatix.process

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

public interface ProcessConnection {

    public val pid: Long

    /** Whether the process is still running. */
    public val alive: Boolean

    public suspend fun send(text: String)

    /** Ends the process's input. */
    public suspend fun closeInput()

    public val lines: Flow<ProcessLine>

    /** Waits for the process to end and returns its exit code. */
    public suspend fun exitCode(): Int

    /** How long the process's output has been quiet. */
    public fun quiet(): Duration

    /** Stops the process. */
    public suspend fun stop(grace: Duration = 2.toDuration(DurationUnit.SECONDS))

    /** [closeInput] then wait up to [grace] for the exit; if it doesn't come, [stop]. */
    public suspend fun finish(grace: Duration = 2.toDuration(DurationUnit.SECONDS)) {
        closeInput()
        // Null here means the exit did not come within grace, so stop runs.
        if (withTimeoutOrNull(grace) { exitCode() } != null) return
        // Stop gets the same grace, so finish can take about twice the grace.
        stop(grace)
    }

    /** Kills the process without waiting. */
    public fun kill()
}
