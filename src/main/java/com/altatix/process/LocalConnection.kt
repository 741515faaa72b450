package com.altatix.process

import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.lang.System.nanoTime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fixed 20 ms step, shared across this package.
 */
internal val TICK = 20.toDuration(DurationUnit.MILLISECONDS)

internal class LocalConnection(
    private val process: Process,
    private val spec: ProcessSpec,
    scope: CoroutineScope,
    private val blocking: CoroutineScope,
    buffer: Int,
    private val drain: Duration,
    ledger: ProcessLedger,
) : ProcessConnection {

    /**
     * A child of the caller's job: the caller ending cancels this scope, but a failure in here
     * does not cancel the caller.
     */
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val own = CoroutineScope(scope.coroutineContext + job)

    private val channel = Channel<ProcessLine>(buffer)

    // One writer, one caller at a time. The writer closes it too.
    private val input = BufferedWriter(OutputStreamWriter(process.outputStream, spec.charset))
    private val writing = Mutex()

    // True once we set out to destroy the process ourselves.
    @Volatile
    private var byUs = false

    // Every stream has its own reader and its own state, so the EOFs arrive in whatever order they arrive.
    private val readers = buildList {
        add(StreamReader(process.inputStream, false, spec.charset, channel))
        if (!spec.mergeErrors) add(StreamReader(process.errorStream, true, spec.charset, channel))
    }

    // Completes once the exit is booked; exitCode() and the end of this scope wait for it, so a
    // run that has ended is never reported as running.
    private val booked = CompletableDeferred<Unit>()

    init {
        val run = ledger.started(spec.program, process.pid())
        // byUs is read only when the exit completes, so every path that destroys the process must
        // set it first.
        process.onExit().thenRun {
            ledger.ended(run, process.exitValue(), byUs)
            booked.complete(Unit)
        }

        // Tear the process down when the owning scope ends, even if nobody called stop()/finish().
        own.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (t: Throwable) {
                end()
                throw t
            }
        }
    }

    override val pid: Long get() = process.pid()

    override val alive: Boolean get() = process.isAlive

    // Zero while any reader is busy; otherwise how long since the latest of them started waiting.
    override fun quiet(): Duration {
        val waitingSince = readers.map { it.waitingSince }
        // Readers waiting since t=100 and t=300 at now=500 give 200ns of quiet.
        return if (waitingSince.any { it == 0L }) Duration.ZERO else (nanoTime() - waitingSince.max()).nanoseconds
    }

    override val lines: Flow<ProcessLine> = channel.receiveAsFlow()

    init {
        // This loop's job is to find the process dead, and a helper process that kept both pipes open could
        // keep the readers alive forever — so blocked reads run on their own thread and stay out of this scope.
        val reading = readers.map { r -> blocking.launch { r.run() } }

        // Once the process has exited and its pipes have drained, end this scope.
        own.launch(Dispatchers.Default) {
            // Exit alone does not cancel the scope; the pipes get their drain window first.
            booked.await() // exit is not the end of the stream
            drained()
            job.cancel()
        }

        // When this scope ends, close the channel and cancel the readers still blocked on their pipes.
        job.invokeOnCompletion {
            // Closing lets collectors of lines finish once buffered lines are read.
            channel.close()
            reading.forEach { it.cancel() }
        }
    }

    // Each pipe stays open until its reader has waited out its own quiet window — whatever the others do.
    private suspend fun drained() {
        // Windows count from exit at the earliest: with drain 100ms, a reader waiting since before
        // exit and now 30ms past exit has 70ms left.
        val exited = nanoTime()
        while (true) {
            val now = nanoTime()
            val left = readers
                .filterNot { it.done }
                .map { r ->
                    val since = r.waitingSince
                    // Not waiting on the pipe: it keeps its full window.
                    if (since == 0L) drain
                    else drain - (now - maxOf(since, exited)).nanoseconds
                }

            // Also true when every reader is done, since the list is then empty.
            if (left.all { it <= Duration.ZERO }) return
            // Poll until every pipe's window has run out.
            delay(TICK)
        }
    }

    override suspend fun send(text: String) {
        // A full pipe blocks the write, and the next caller with it.
        val failed = blocking.async {
            // Only one write or close holds the stream at a time; the failure is returned and
            // rethrown outside the lock.
            writing.withLock {
                try {
                    input.write(text)
                    input.flush()
                    null
                } catch (e: IOException) {
                    e
                }
            }
        }.await()

        if (failed != null) throw ProcessFailure.Gone(spec.program, failed)
    }

    override suspend fun closeInput() {
        // Waits behind a write blocked on a full pipe, which is why stop and finish bound it with
        // grace.
        blocking.async { writing.withLock { closeQuietly() } }.await()
    }

    private fun closeQuietly() {
        try {
            input.close()
        } catch (e: IOException) {
            // Already gone is the state we were after.
        }
    }

    override suspend fun exitCode(): Int {
        booked.await()
        return process.exitValue()
    }

    /**
     * Runs to the end even if the caller is cancelled, so nothing is left half stopped.
     */
    override suspend fun stop(grace: Duration) = withContext(NonCancellable + Dispatchers.Default) {
        // Close stdin first and give the process a chance to exit on its own.
        withTimeoutOrNull(grace) { closeInput() }

        // Taken before the leader dies, while its children are still listed under it.
        val started = descendants()
        // Set before any destroy, so the exit callback books this death as ours.
        byUs = true
        started.forEach { it.destroy() }
        process.toHandle().destroy()

        val reaped = withTimeoutOrNull(grace) {
            process.onExit().await()
            started.forEach { it.onExit().await() }
        }

        // Still alive after grace: force-kill the same leader and children.
        if (reaped == null) end(started)
        job.join()
    }

    // Stops the process and everything it started, then waits for this scope to end.
    override suspend fun finish(grace: Duration) = withContext(NonCancellable + Dispatchers.Default) {
        // Before anything goes anywhere, the subtree as it stands.
        val before = descendants()

        withTimeoutOrNull(grace) { closeInput() }
        withTimeoutOrNull(grace) { process.onExit().await() }

        if (process.isAlive) stop(grace)

        // Take them from the handles we held, not by asking the OS again: once the leader is gone,
        // its children may no longer be listed under it.
        val survived = before.filter { it.isAlive }
            .flatMap { listOf(it) + ProcessTree.descendants(it) }.distinct()

        survived.forEach { it.destroy() }
        // All waits share one grace between them, not one grace each.
        val done = withTimeoutOrNull(grace) { survived.forEach { it.onExit().await() } }
        if (done == null) survived.forEach { it.destroyForcibly() }

        // The process is reaped but the reader still drains its pipes — and EOF waits on every other
        // descendant holding them open, so stop() going quiet is not the end of what we still own.
        job.join()
    }

    override fun kill() {
        end()
        // Ends the scope at once, with no drain window.
        job.cancel()
    }

    // Mark the death as ours before destroying, so the ledger books it that way.
    private fun end(started: List<ProcessHandle> = descendants()) {
        // A process that already exited on its own keeps its death booked as not ours.
        if (process.isAlive) byUs = true
        process.destroyForcibly()
        started.forEach { it.destroyForcibly() }
    }

    // Everything the process has started, as the OS lists it now.
    private fun descendants(): List<ProcessHandle> = ProcessTree.descendants(process.toHandle())
}
