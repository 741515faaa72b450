/*
 * Checks live connections against real child processes: sending lines to cat and reading them
 * back, and three ways of ending a shell whose background sleep must end too. Each connection
 * belongs to the test's runBlocking scope.
 */
package com.altatix.process

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ConnectionTest {

    @Test
    fun `a connection sends lines, reads them back and ends when its input closes`() = runBlocking<Unit> {
        val connection = LocalProcesses(ledger = ProcessLedger()).connect(ProcessSpec(listOf("cat")), this)
        assertTrue(connection.alive)
        // The process must be a direct child of the test's JVM.
        assertTrue(ProcessHandle.current().children().anyMatch { it.pid() == connection.pid })
        connection.send("one\ntwo\n")
        assertEquals(listOf(ProcessLine("one"), ProcessLine("two")), connection.lines.take(2).toList())
        // Quiet once the reader waits on the pipe again.
        withTimeout(10.seconds) { while (connection.quiet() == Duration.ZERO) delay(10.milliseconds) }
        connection.closeInput()
        assertEquals(0, connection.exitCode())
        assertFalse(connection.alive)
        // Once the process has exited, sending fails as Gone.
        assertFailsWith<ProcessFailure.Gone> { connection.send("late\n") }
    }

    @Test
    fun `stop, finish and kill end the process and what it started, booked as ended by us`() = runBlocking {
        val ledger = ProcessLedger()
        val processes = LocalProcesses(ledger = ledger)
        // The shell backgrounds a sleep, prints its pid as the first line, then waits for it.
        val waiting = "sleep 30 & echo \$!; wait"
        val ways = listOf<Pair<String, suspend (ProcessConnection) -> Unit>>(
            waiting to { it.stop(500.milliseconds) },
            // The leader ends itself once its input closes, and leaves its child behind.
            "sleep 30 & echo \$!; cat" to { it.finish(500.milliseconds) },
            waiting to { it.kill() },
        )
        for ((script, way) in ways) {
            val connection = processes.connect(sh(script), this)
            val child = connection.lines.first().text.toLong()
            way(connection)
            // Waiting for the exit code ends each run before the next one starts and before the
            // ledger is read.
            connection.exitCode()
            assertEnded(connection.pid)
            assertEnded(child)
        }
        val stats = ledger.report().programs.single()
        // There are three starts, but finish lets cat exit with 0 on closed input. That run counts
        // as succeeded, so only stop and kill count as ended by us.
        assertEquals(listOf(3L, 2L, 1L, 0L), listOf(stats.started, stats.ended, stats.succeeded, stats.failed))
    }
}
