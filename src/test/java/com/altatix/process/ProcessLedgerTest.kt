/*
 * Drives each way a run can end through one fresh ledger and compares the per-program counts with
 * a table, while a cat connection stays open to appear in the running list.
 */
package com.altatix.process

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking

class ProcessLedgerTest {

    @Test
    fun `the ledger counts each way a run ends under its program and lists what runs now`() = runBlocking {
        val ledger = ProcessLedger()
        val processes = LocalProcesses(ledger = ledger)
        processes.run(ProcessSpec(listOf("true")))
        processes.run(ProcessSpec(listOf("false")))
        // A timeout is booked twice: as ended by us and as timed out, as the sleep row shows.
        assertFailsWith<ProcessFailure.TimedOut> { processes.run(ProcessSpec(listOf("sleep", "30")), timeout = 200.milliseconds) }
        assertFailsWith<ProcessFailure.Stalled> { processes.run(sh("sleep 30"), stall = 200.milliseconds) }
        // A program that cannot start is booked under its last path segment, and only as not
        // started.
        assertFailsWith<ProcessFailure.NotStarted> { processes.run(ProcessSpec(listOf("/no/such/program"))) }
        val live = processes.connect(ProcessSpec(listOf("cat")), this)

        val report = ledger.report()
        // The start time cannot be known ahead, so the report's own value is used.
        assertEquals(listOf(RunningProcess(live.pid, "cat", report.running.single().since)), report.running)
        fun counts(vararg values: Long) = values.toList()
        // The columns are started, running, not started, succeeded, failed, ended, timed out and
        // stalled.
        val expected = mapOf(
            "true" to counts(1, 0, 0, 1, 0, 0, 0, 0),
            "false" to counts(1, 0, 0, 0, 1, 0, 0, 0),
            "sleep" to counts(1, 0, 0, 0, 0, 1, 1, 0),
            "sh" to counts(1, 0, 0, 0, 0, 1, 0, 1),
            "program" to counts(0, 0, 1, 0, 0, 0, 0, 0),
            "cat" to counts(1, 1, 0, 0, 0, 0, 0, 0),
        )
        val seen = report.programs.associate {
            it.program to counts(it.started, it.running, it.notStarted, it.succeeded, it.failed, it.ended, it.timedOut, it.stalled)
        }
        assertEquals(expected, seen)
        val sleep = report.programs.single { it.program == "sleep" }
        assertTrue(sleep.longestMillis >= 200 && report.programs.all { it.totalMillis >= it.longestMillis })
        live.kill()
    }
}
