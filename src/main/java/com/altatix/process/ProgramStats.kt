package com.altatix.process

/** How often a program gets launched and how those runs end. */
data class ProgramStats(
    val program: String,
    val started: Long,
    val running: Long,
    val notStarted: Long,
    val succeeded: Long,
    val failed: Long,
    val ended: Long,
    val timedOut: Long,
    val stalled: Long,
    val totalMillis: Long,
    val longestMillis: Long,
)
