package com.altatix.process

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// shared scope for blocking process work, at most 512 threads at once
internal val BLOCKING = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(512))
