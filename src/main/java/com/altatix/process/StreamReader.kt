package com.altatix.process

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel

class StreamReader(
    private val stream: InputStream,
    private val error: Boolean,
    private val charset: Charset,
    private val lines: SendChannel<ProcessLine>,
) {
    /** When the current read started, `0` while a line is being sent, `nanoTime` when this reader was built or stopped. */
    @Volatile
    var waitingSince: Long = System.nanoTime()
        private set

    /** True once reading has stopped, for any reason. */
    @Volatile
    var done: Boolean = false
        private set

    suspend fun run() {
        val reader = InputStreamReader(stream, charset)
        val splitter = LineSplitter(reader)
        try {
            while (true) {
                waitingSince = System.nanoTime()
                val line = splitter.next() ?: break
                // Zero while sending, so time blocked on a full channel is not counted as waiting
                // for output.
                waitingSince = 0L
                lines.send(ProcessLine(line.text, error, line.ended))
            }
        } catch (e: ClosedSendChannelException) {
            // the channel was closed, stop reading
        } finally {
            // Runs even when reading throws; an IOException still propagates after done is set.
            waitingSince = System.nanoTime()
            done = true
            // Closing the reader also closes the stream.
            reader.closeQuietly()
        }
    }

    /** Closes the reader, ignoring I/O errors. */
    private fun InputStreamReader.closeQuietly() {
        try {
            close()
        } catch (ignored: IOException) {
        }
    }
}
