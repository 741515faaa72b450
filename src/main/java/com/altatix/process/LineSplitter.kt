package com.altatix.process

import java.io.IOException
import java.io.Reader

// line framing over raw output: a line ends at `\n`, `\r` or `\r\n` (the `\n` right after
// a `\r` is skipped), and the terminator is consumed; no trailing empty line. EOF surfaces
// one final unterminated line if any, then ends (null); reader failures read as EOF.
internal class LineSplitter(private val reader: Reader) {

    internal class Line(val text: String, val ended: Boolean)

    private val buffer = CharArray(8192)
    private var at = 0
    private var filled = 0
    private var afterReturn = false

    /** Blocking — the next text line, or null at end of output. */
    fun next(): Line? {
        val line = StringBuilder()
        while (true) {
            // At EOF an empty builder gives null, so a terminated last line adds no empty line.
            if (at == filled && !fill()) return if (line.isEmpty()) null else Line(line.toString(), false)
            val c = buffer[at++]
            // afterReturn survives calls and refills, so a "\r\n" split across reads still yields
            // a single line.
            if (afterReturn && c == '\n') { afterReturn = false; continue }
            afterReturn = false
            if (c == '\n') return Line(line.toString(), true)
            if (c == '\r') { afterReturn = true; return Line(line.toString(), true) }
            line.append(c)
        }
    }

    private fun fill(): Boolean {
        val read = try {
            reader.read(buffer, 0, buffer.size)
        } catch (e: IOException) {
            -1
        }
        at = 0
        // maxOf keeps a -1 from EOF or a failed read out of filled.
        filled = maxOf(read, 0)
        return read > 0
    }
}
