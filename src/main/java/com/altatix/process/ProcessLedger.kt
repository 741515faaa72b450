/*
 * Keeps, under one lock, the runs now alive and a tally per program name of how its runs began and
 * ended. Each booking replaces that program's stats with a changed copy. A run returned by started
 * leaves the running set only when it is passed to ended. report counts running runs per program
 * at the moment it is read.
 */
package com.altatix.process

/**
 * Books every run: what runs now and how each program's runs end. Safe across threads.
 */
public class ProcessLedger {
    private val running = LinkedHashSet<RunningProcess>()
    private val programs = LinkedHashMap<String, ProgramStats>()

    /** Books a start; the returned run goes back to [ended]. */
    public fun started(program: String, pid: Long): RunningProcess = synchronized(this) {
        book(program) { copy(started = started + 1) }
        RunningProcess(pid, program, System.currentTimeMillis()).also { running.add(it) }
    }

    /** Books the end of [run]: ours when [byUs], else succeeded or failed by [exitCode]. */
    public fun ended(run: RunningProcess, exitCode: Int, byUs: Boolean): Unit = synchronized(this) {
        running.remove(run)
        val millis = System.currentTimeMillis() - run.since
        book(run.program) {
            // Ending by us wins over the exit code: a run we stopped that then exits with 0 counts
            // as ended, not as succeeded.
            val counted = when {
                byUs -> copy(ended = ended + 1)
                exitCode == 0 -> copy(succeeded = succeeded + 1)
                else -> copy(failed = failed + 1)
            }
            // Every end, however it is counted, adds its time since the start to the total and may
            // raise the longest.
            counted.copy(totalMillis = totalMillis + millis, longestMillis = maxOf(longestMillis, millis))
        }
    }

    public fun notStarted(program: String): Unit = synchronized(this) { book(program) { copy(notStarted = notStarted + 1) } }

    /** Books a run ended for a breached limit. */
    public fun limit(failure: ProcessFailure): Unit = synchronized(this) {
        book(failure.program) {
            // Only the counter for the breached limit moves; other failures leave the stats as
            // they were.
            when (failure) {
                is ProcessFailure.TimedOut -> copy(timedOut = timedOut + 1)
                is ProcessFailure.Stalled -> copy(stalled = stalled + 1)
                else -> this
            }
        }
    }

    public fun report(): ProcessReport = synchronized(this) {
        val stats = programs.values.map { stats -> stats.copy(running = running.count { it.program == stats.program }.toLong()) }
        ProcessReport(running.toList(), stats)
    }

    private fun book(program: String, change: ProgramStats.() -> ProgramStats) {
        programs[program] = (programs[program] ?: ProgramStats(program, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)).change()
    }

    public companion object {
        /** The application's ledger, the default of [LocalProcesses]. */
        public val APP: ProcessLedger = ProcessLedger()
    }
}
