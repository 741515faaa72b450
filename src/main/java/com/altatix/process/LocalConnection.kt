package com.altatix.process

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Fixed 20 ms step, shared across this package.
 */
internal val TICK = 20.toDuration(DurationUnit.MILLISECONDS)
