package com.altatix.process

/** A program that is running now. */
data class RunningProcess(val pid: Long, val program: String, val since: Long)
