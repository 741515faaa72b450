/*
 * Runs a command line from the program's arguments with a ten-second limit, prints its exit code,
 * output and errors or else the failure's message, and always ends with the application ledger's
 * report.
 */
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessLedger
import com.altatix.process.ProcessSpec
import com.altatix.process.call
import kotlin.time.Duration.Companion.seconds

/** Runs the command line in [args] and prints what it produced, then the ledger's report. */
fun main(args: Array<String>) {
    try {
        val result = LocalProcesses().call(ProcessSpec(args.toList()), timeout = 10.seconds)
        println("exit code: ${result.exitCode}")
        println("output: ${result.output}")
        println("errors: ${result.errors}")
    } catch (e: ProcessFailure) {
        println(e.message)
    }
    println(ProcessLedger.APP.report())
}
