package com.altatix.process

/**
 * A point-in-time report: what is running now, plus statistics grouped by program.
 */
data class ProcessReport(
    val running: List<RunningProcess>,
    val programs: List<ProgramStats>,
)
