package com.altatix.process

import kotlin.time.Duration

/**
 * Why a managed process did not produce a [ProcessResult].
 *
 * Each case is an [Exception] that also carries the [program] it concerns.
 */
sealed class ProcessFailure(
    val program: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** The child could not be started at all. */
    class NotStarted(program: String, cause: Throwable) :
        ProcessFailure(program, "$program could not be started: ${cause.message}", cause)

    /** The child is no longer running. */
    class Gone(program: String, cause: Throwable) : ProcessFailure(program, "$program is no longer running.", cause)

    /** The child ran too long and was ended. */
    class TimedOut internal constructor(program: String, val after: Duration) :
        ProcessFailure(program, "$program did not finish in $after and was ended.")

    /** The child produced no output for too long and was ended. */
    class Stalled internal constructor(program: String, val quiet: Duration) :
        ProcessFailure(program, "$program wrote nothing for $quiet and was ended.")
}
