package com.altatix.process

import kotlin.time.Duration
import kotlinx.coroutines.runBlocking

/** Blocking form of [run]. */
public fun Processes.call(spec: ProcessSpec, timeout: Duration? = null, input: String? = null): ProcessResult = runBlocking { run(spec, timeout, input) }
