/*
 * Builds one TestResult per test case in a concurrent map as JUnit events arrive. It times each
 * test and the whole run, and passes events to lists of registered callbacks. Entries are keyed by
 * a TestCase made from class and method name, so each event finds the same entry for its test.
 * createPunnerListener wires those callbacks to print one padded line per test with a coloured
 * mark, and sends assumption failures to the error function.
 */
package com.github.beltatia.punner.suite

import com.github.beltatia.punner.core.ResultType
import com.github.beltatia.punner.core.TestCase
import com.github.beltatia.punner.core.TestResult
import com.github.beltatia.punner.core.getResultType
import com.github.beltatia.punner.report.Color

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.slf4j.LoggerFactory

class PunnerListener : RunListener() {
    /**
     * Both stay at Long.MAX_VALUE until the run-started and run-finished events record wall-clock
     * milliseconds.
     */
    var startTime = Long.MAX_VALUE
    var stopTime = Long.MAX_VALUE
    val results = ConcurrentHashMap<TestCase, TestResult>()

    /**
     * Callbacks run in the order added, on the thread that delivers the event; their return values
     * are ignored.
     */
    val onTestFinished = ArrayList<(TestResult) -> Any>()
    val onTestFailure = ArrayList<(TestResult) -> Any>()
    val onTestIgnored = ArrayList<(TestResult) -> Any>()
    val onTestAssumptionFailure = ArrayList<(Failure) -> Any>()

    override fun testRunStarted(description: Description) {
        startTime = System.currentTimeMillis()
        LOG.debug("{} testRunStarted.", description)
    }

    override fun testRunFinished(result: Result) {
        stopTime = System.currentTimeMillis()
        LOG.debug("{} testRunFinished.", result)
    }

    override fun testStarted(description: Description) {
        val testCase = TestCase(description.testClass, description.methodName)
        val result = TestResult(testCase)
        result.startTime = System.currentTimeMillis()
        results.put(testCase, result)
        LOG.debug("{} testStarted.", description)
    }

    override fun testFailure(failure: Failure) {
        val description = failure.description
        // A null method name, as for class-level failures, becomes an empty string so it can still
        // key the map.
        val testCase = TestCase(description.testClass, description.methodName ?: "")
        // A class-level failure, such as a failing BeforeClass, comes without testStarted, so its
        // result is made here.
        val testResult = results[testCase] ?: TestResult(testCase).also {
            it.startTime = System.currentTimeMillis()
            it.stopTime = it.startTime
            results[testCase] = it
        }
        // The exception decides the recorded type through getResultType and is kept for reporting.
        testResult.type = getResultType(failure.exception)
        testResult.exception = failure.exception
        // For a normal test these run before testFinished, so the result's stopTime is not yet
        // set.
        onTestFailure.forEach { listener -> listener.invoke(testResult) }
        LOG.debug("{} testFailure.", failure)
    }

    override fun testFinished(description: Description) {
        val testCase = TestCase(description.testClass, description.methodName)
        // Requires an earlier testStarted or testFailure for the same class and method; otherwise
        // !! throws.
        val testResult = results[testCase]!!
        testResult.stopTime = System.currentTimeMillis()
        // A test with no failure reported between start and finish still has type UNKNOWN and so
        // becomes SUCCESS, while a type set by testFailure is kept.
        if (testResult.type == ResultType.UNKNOWN) {
            testResult.type = ResultType.SUCCESS
        }
        onTestFinished.forEach { listener -> listener.invoke(testResult) }
        LOG.debug("{} testFinished.", description)
    }

    /**
     * An ignored test gets no testStarted or testFinished, so its result is built complete here
     * with zero duration.
     */
    override fun testIgnored(description: Description) {
        val testCase = TestCase(description.testClass, description.methodName)
        val result = TestResult(testCase)
        result.startTime = System.currentTimeMillis()
        result.stopTime = result.startTime
        result.type = ResultType.SKIPPED
        // Callbacks fire before the result is stored, so a callback that reads results will not
        // find this entry yet.
        onTestIgnored.forEach { listener -> listener.invoke(result) }
        results.put(testCase, result)
        LOG.debug("{} testIgnored.", description)
    }

    override fun testAssumptionFailure(failure: Failure) {
        // Assumption failures go only to callbacks. The stored type is left for testFinished,
        // which makes it SUCCESS if it is still UNKNOWN.
        onTestAssumptionFailure.forEach { listener -> listener.invoke(failure) }
        LOG.debug("{} testAssumptionFailure.", failure)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PunnerListener::class.java)
    }
}

/**
 * With paddingLength 80, a 30-character name gets 50 padding characters, a space and then the
 * mark. Names of 80 or more characters are not cut.
 */
fun createPunnerListener(
        info: (String) -> Any,
        error: (String) -> Any,
        paddingLength: Int = 80,
        paddingChar: Char = '.'): PunnerListener {
    val listener = PunnerListener()
    listener.onTestFinished.add { result: TestResult ->
        if (result.isSucceed) {
            info(result.testCase.fullName.padEnd(paddingLength, paddingChar) + " " + Color.ANSI_GREEN + '\u2713' + Color.ANSI_RESET)
        } else {
            info(result.testCase.fullName.padEnd(paddingLength, paddingChar) + " " + Color.ANSI_RED + '\u2716' + Color.ANSI_RESET)
        }
    }

    // Skipped tests get the same check mark as passes, in yellow.
    listener.onTestIgnored.add { result: TestResult ->
        info(result.testCase.fullName.padEnd(paddingLength, paddingChar) + " " + Color.ANSI_YELLOW + '\u2713' + Color.ANSI_RESET)
    }

    listener.onTestAssumptionFailure.add { failure: Failure ->
        error(failure.message)
    }
    return listener
}
