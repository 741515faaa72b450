package com.altatix.process

/**
 * Sink for captured output lines, capped at [limit] chars. Once the cap binds, every later
 * line counts toward [dropped] instead of growing memory.
 */
public class Capture(private val limit: Int) {
    private val kept = StringBuilder()

    /** Characters dropped once the cap bound; zero means the output is fully in [text]. */
    public var dropped: Long = 0
        private set

    /** Append one emitted line (terminator included where the process had one); dropped once the cap binds. */
    public fun add(line: ProcessLine) {
        val row = if (line.ended) line.text + "\n" else line.text
        // Once anything is dropped, later rows are dropped too, even short ones, so text stays a
        // prefix. With limit 10, kept 8 and row "abc\n", 4 is added to dropped.
        if (dropped == 0L && kept.length + row.length <= limit) kept.append(row) else dropped += row.length
    }

    /** The text captured so far, truncated at the cap. */
    public val text: String get() = kept.toString()
}
