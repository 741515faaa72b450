package com.altatix.process

import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives a connected [ProcessConnection]: forwards lines to a handler and enforces
 * timeout / stall limits. The watcher coroutine runs in the same scope as the
 * consumer, so a limit breach kills the process and ends the `run`.
 */
internal class Streaming(
    private val processes: Processes,
    private val spec: ProcessSpec,
    private val timeout: Duration?,
    private val stall: Duration?,
    private val input: String?,
) {
    private val ended = AtomicReference<ProcessFailure?>(null)

    suspend fun run(onLine: suspend (ProcessLine) -> Unit): Int = coroutineScope {
        val process = processes.connect(spec, this)
        val watcher = launch(Dispatchers.Default) { watch(process) }
        try {
            feed(process)
            process.lines.collect { onLine(it) }
            val exit = process.exitCode()
            // A breach recorded by the watcher overrides the exit code, because the kill is what
            // ended the output and the exit.
            ended.get()?.let { throw it }
            exit
        } finally {
            // Cancelled before the kill so no breach is recorded for a run that already ended.
            watcher.cancel()
            process.kill()
        }
    }

    private suspend fun CoroutineScope.feed(process: ProcessConnection) {
        if (input == null) {
            process.closeInput()
            return
        }
        // Input is written in its own coroutine so output lines are collected while it is still
        // being sent.
        launch {
            try {
                process.send(input)
                process.closeInput()
            } catch (_: ProcessFailure.Gone) {
                // the process already exited
            }
        }
    }

    private suspend fun watch(process: ProcessConnection) {
        val start = System.nanoTime()
        // With neither limit set, the watcher returns at once.
        while (timeout != null || stall != null) {
            if (!process.alive) return
            val timeoutLeft = timeout?.let { it - (System.nanoTime() - start).toDuration(DurationUnit.NANOSECONDS) }
            val stallLeft = stall?.let { it - process.quiet() }
            val breach = when {
                timeoutLeft != null && timeoutLeft <= Duration.ZERO ->
                    ProcessFailure.TimedOut(spec.program, timeout!!)
                stallLeft != null && stallLeft <= Duration.ZERO ->
                    ProcessFailure.Stalled(spec.program, stall!!)
                else -> null
            }
            if (breach != null) {
                ended.set(breach)
                processes.ledger?.limit(breach)
                process.kill()
                return
            }
            // sleep until the nearest limit could be reached, but at least one tick
            delay(maxOf(TICK, listOfNotNull(timeoutLeft, stallLeft).min()))
        }
    }
}
