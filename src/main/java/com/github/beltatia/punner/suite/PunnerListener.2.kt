package com.github.beltatia.punner.suite

import com.github.beltatia.punner.core.TestResult
import com.github.beltatia.punner.report.Color
import org.junit.runner.notification.Failure

/**
 * Each test outcome becomes one line: the full name padded with paddingChar to paddingLength, then
 * a coloured mark. Names longer than paddingLength are not cut, so their marks shift right.
 */
fun createPunnerListener(
        info: (String) -> Any,
        error: (String) -> Any,
        paddingLength: Int = 80,
        paddingChar: Char = '.'): PunnerListener {
    val listener = PunnerListener()
    listener.onTestFinished.add { result: TestResult ->
        if (result.isSucceed()) {
            info(result.testCase.getFullName().padEnd(paddingLength, paddingChar) + " " + Color.ANSI_GREEN + '\u2713' + Color.ANSI_RESET)
        } else {
            info(result.testCase.getFullName().padEnd(paddingLength, paddingChar) + " " + Color.ANSI_RED + '\u2716' + Color.ANSI_RESET)
        }
    }

    // Ignored tests reuse the check mark, told apart from passes only by yellow.
    listener.onTestIgnored.add { result: TestResult ->
        info(result.testCase.getFullName().padEnd(paddingLength, paddingChar) + " " + Color.ANSI_YELLOW + '\u2713' + Color.ANSI_RESET)
    }

    // Assumption failures go to the error sink as the bare message, without the padded name.
    listener.onTestAssumptionFailure.add { failure: Failure ->
        error(failure.message)
    }
    return listener
}
