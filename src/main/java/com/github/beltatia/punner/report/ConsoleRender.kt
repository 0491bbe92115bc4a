/*
 * Prints a one-line summary of a test run through caller-supplied logging functions. It goes in
 * red to error when any test failed or errored, and to info otherwise.
 */
package com.github.beltatia.punner.report

class ConsoleRender(private val info: (String) -> Any, private val warn: (String) -> Any = info, private val error: (String) -> Any = info) : Render {
    override fun process(results: TestResults) {
        val failed = results.errorCount + results.failureCount > 0
        // Times are divided by 1000.0 and labelled sec, so a wallTime of 2500 prints as 2.5 sec.
        val message = "Tests run: ${results.testCount}, Failures: ${results.failureCount}, Errors: ${results.errorCount}, Skipped: ${results.skippedCount}, Time elapsed: ${results.wallTime / 1000.0} sec, Time saved: ${results.timeSaved / 1000.0} sec."
        if (failed) {
            error("${Color.ANSI_RED}$message${Color.ANSI_RESET}")
        } else {
            info(message)
        }
    }
}
