/*
 * Holds the mutable outcome of one test case and reads its stored output through Output, keyed by
 * class name and method name.
 */
package com.github.beltatia.punner.core

import java.io.PrintWriter
import java.io.StringWriter

class TestResult(val testCase: TestCase) {
    var type = ResultType.UNKNOWN
    var exception: Throwable? = null
    var startTime: Long = 0
    var stopTime: Long = 0

    val testResultStore: TestResultStore
        get() = Output.resultFile(testCase.className, testCase.methodName).testResultStore

    val log: String
        get() {
            val file = Output.logFile(testCase.className, testCase.methodName)
            return if (file.exists()) {
                file.readText()
            } else {
                ""
            }
        }

    /**
     * Copies log lines while the buffered length plus the next line stays under limit, then
     * appends "..." and stops. With limit 10 and lines "abcd", "efgh", "x" and a one-character
     * line separator, the buffer reaches 10 after two lines and is cut before "x", since 10 + 1 >=
     * 10.
     */
    fun getLog(limit: Int): String {
        val file = Output.logFile(testCase.className, testCase.methodName)
        if (file.exists()) {
            val sw = StringWriter()
            file.bufferedReader().use {
                for (line in it.lineSequence()) {
                    // Stop once the next line would reach the limit.
                    if (sw.buffer.length + line.length >= limit) {
                        sw.append("...").appendln()
                        break
                    }
                    sw.append(line).appendln()
                }
            }
            return sw.buffer.toString()
        } else {
            return ""
        }
    }

    /**
     * Elapsed time in whatever unit startTime and stopTime were recorded in; it is 0 when neither
     * is set.
     */
    fun cost(): Long = stopTime - startTime

    val stack: String
        get() {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            exception?.let {
                pw.println(it)
                for (ste in it.stackTrace) {
                    pw.println("\tat $ste")
                    // Stops after the first frame inside the test method itself, which drops the
                    // runner frames beneath it.
                    if (ste.className == testCase.className && ste.methodName == testCase.methodName) {
                        break
                    }
                }
            }
            return sw.toString()
        }

    val isSucceed: Boolean
        get() = ResultType.SUCCESS == type
}
