/*
 * Runs real shell commands through a LocalProcesses with its own ledger and checks the results. It
 * covers separate streams and input, timeouts and stalls ending runs, the output cap, failed
 * starts, spec settings and how a connection splits lines.
 */
package com.altatix.process

import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

internal fun sh(script: String) = ProcessSpec(listOf("sh", "-c", script))

/** Fails unless the process [pid] is gone, or goes within a bounded wait. */
internal fun assertEnded(pid: Long) {
    // A pid that is already gone passes; a live one must exit within ten seconds or the get
    // throws.
    ProcessHandle.of(pid).ifPresent { it.onExit().get(10, TimeUnit.SECONDS) }
}

class RunTest {
    private val processes = LocalProcesses(ledger = ProcessLedger())

    @Test
    fun `call keeps output and errors apart and feeds the input`() {
        val result = processes.call(sh("cat; echo oops >&2; exit 3"), input = "a\nb")
        assertEquals(ProcessResult(3, "a\nb", "oops\n"), result)
        assertFalse(result.ok)
        // A program that exits without reading its input still gives its result.
        assertEquals(0, processes.call(sh("exit 0"), input = "x".repeat(1 shl 20)).exitCode)
    }

    @Test
    fun `a run past its timeout is ended with what it started`() {
        val pids = createTempFile()
        assertFailsWith<ProcessFailure.TimedOut> {
            // The run fails with no result, so the sleep's pid goes to a file instead of to the
            // output.
            processes.call(sh("sleep 30 & echo \$! > $pids; wait"), timeout = 300.milliseconds)
        }
        assertEnded(pids.readText().trim().toLong())
    }

    @Test
    fun `a run that writes nothing for its stall limit is ended`() {
        val failure = assertFailsWith<ProcessFailure.Stalled> {
            runBlocking { processes.run(sh("echo started; sleep 30"), stall = 300.milliseconds) }
        }
        assertEquals("sh", failure.program)
    }

    @Test
    fun `output past the cap is dropped and counted, and what is kept stays a prefix`() {
        val result = LocalProcesses(keeps = 10, ledger = ProcessLedger()).call(sh("printf '1234567\\nabcd\\nx\\n'; echo 0123456789ab >&2"))
        // With keeps at 10, the first line of 8 characters fits. abcd with its newline would make
        // 13, so it is dropped, and x after it is dropped too though it would fit: 5 plus 2
        // dropped. The 13-character error line is dropped whole, giving 20.
        assertEquals(ProcessResult(0, "1234567\n", "", 7 + 13), result)
    }

    @Test
    fun `a program that cannot be started fails as not started`() {
        val failure = assertFailsWith<ProcessFailure.NotStarted> { processes.call(ProcessSpec(listOf("/no/such/program"))) }
        assertEquals("program", failure.program)
    }

    @Test
    fun `a spec sets the folder, environment, streams and charset of the process`() {
        val dir = createTempDirectory().toRealPath()
        val spec = ProcessSpec(
            listOf("/bin/sh", "-c", "pwd; echo oops >&2; printf '\\303\\251'"),
            workDir = dir,
            mergeErrors = true,
            charset = Charsets.ISO_8859_1,
        )
        // Errors merge into the output after pwd, and the two bytes printf writes become two
        // characters under ISO-8859-1.
        assertEquals(ProcessResult(0, "$dir\noops\n\u00c3\u00a9"), processes.call(spec))
        // Explicit entries win over unset names.
        val env = ProcessSpec(listOf("/usr/bin/env"), environment = mapOf("HOME" to "mine"), unset = setOf("HOME"), unsetPrefixes = setOf("PAT"))
        val seen = processes.call(env).output.lines()
        // Some inherited variable other than HOME or a PAT name must exist to show that the rest
        // passes through.
        val kept = System.getenv().keys.first { it != "HOME" && !it.startsWith("PAT") }
        assertTrue("HOME=mine" in seen && seen.none { it.startsWith("PAT") } && seen.any { it.startsWith("$kept=") })
        val bare = ProcessSpec(listOf("/usr/bin/env"), environment = mapOf("ONLY" to "1"), inherited = false)
        // Without inheriting, only the given entries reach the process.
        assertEquals("ONLY=1\n", processes.call(bare).output)

        assertEquals("env", bare.program)
        // The program name is the last path segment, for backslash paths as well.
        assertEquals("x.exe", ProcessSpec(listOf("C:\\tools\\x.exe")).program)
        assertFailsWith<IllegalArgumentException> { ProcessSpec(emptyList()) }
        assertFailsWith<IllegalArgumentException> { ProcessSpec(listOf(" ")) }
    }

    @Test
    fun `lines end at newline, return or both, and the last one may have no terminator`() = runBlocking {
        // The newline after a return arrives in a read of its own and still ends no second line.
        val connection = processes.connect(sh("printf 'a\\nb\\rc\\r\\n\\nd\\r'; sleep 0.1; printf '\\ne'"), this)
        val lines = connection.lines.toList()
        // A return then a newline ends one line, and the lone newline after it ends an empty one.
        // e is kept though it has no terminator, and it is flagged as not ended.
        val expected = listOf("a", "b", "c", "", "d").map { ProcessLine(it) } + ProcessLine("e", ended = false)
        assertEquals(expected, lines)
    }
}
