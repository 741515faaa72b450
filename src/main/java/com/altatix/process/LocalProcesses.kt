/*
 * Starts local OS processes from a ProcessSpec and hands each one to a LocalConnection, along with
 * the shared BLOCKING scope, channel buffer and drain window. A start failure is booked in the
 * ledger before NotStarted is thrown.
 */
package com.altatix.process

import java.io.IOException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Runs processes on the local JVM host; each connection's work rides the shared [BLOCKING] scope.
public class LocalProcesses(
    override val keeps: Int = 64 * 1024 * 1024,
    private val buffer: Int = 256,
    private val drain: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
    override val ledger: ProcessLedger = ProcessLedger.APP,
) : Processes {

    /**
     * NonCancellable keeps a cancelled caller from leaving a started process with no connection to
     * own it.
     */
    override suspend fun connect(spec: ProcessSpec, scope: CoroutineScope): ProcessConnection = withContext(NonCancellable + Dispatchers.IO) { LocalConnection(start(spec), spec, scope, BLOCKING, buffer, drain, ledger) }

    private fun start(spec: ProcessSpec): Process = try {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.mergeErrors)
        spec.workDir?.let { builder.directory(it.toFile()) }
        val environment = builder.environment()
        // If inherited is false, every variable goes; otherwise only names in unset or starting
        // with an unsetPrefixes entry. spec.environment is then laid over the rest.
        environment.keys.removeIf { !spec.inherited || it in spec.unset || spec.unsetPrefixes.any(it::startsWith) }
        environment.putAll(spec.environment)
        builder.start()
    } catch (e: IOException) {
        ledger.notStarted(spec.program)
        throw ProcessFailure.NotStarted(spec.program, e)
    }
}
