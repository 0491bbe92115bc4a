/*
 * Runs a set of JUnit classes with Punner-aware runner selection, optional filters and extra
 * listeners, then wraps the PunnerListener's collected map in TestResults. getParallel turns a
 * parallelism setting, either a plain count or a per-core multiple, into a thread count.
 */
package com.github.beltatia.punner.suite

import com.github.beltatia.punner.core.pooledRunner
import com.github.beltatia.punner.report.TestResults

import java.util.regex.Pattern

import org.junit.runner.Computer
import org.junit.runner.Result
import org.junit.runner.manipulation.Filter
import org.junit.runner.manipulation.Filterable
import org.junit.runner.manipulation.NoTestsRemainException
import org.junit.runner.notification.RunListener
import org.junit.runner.notification.RunNotifier
import org.slf4j.LoggerFactory

class Executor(
        val overrideDefault: Boolean = false, val classes: Collection<Class<*>> = emptyList(), val punnerListener: PunnerListener = PunnerListener(),
        val extraListeners: Collection<RunListener> = emptyList(), val filter: Collection<Filter> = emptyList()) {

    @Throws(NoTestsRemainException::class)
    fun exec(): TestResults {
        val notifier = RunNotifier()
        val result = Result()

        val builder = PSuiteBuilder(true, overrideDefault)
        val computer = Computer()
        val runner = computer.getSuite(builder, classes.toTypedArray())
        // Filters apply only when the suite runner is Filterable; a filter that leaves no tests
        // makes exec throw NoTestsRemainException.
        if (runner is Filterable) {
            filter.forEach { f ->
                runner.filter(f)
            }
        }

        notifier.addFirstListener(result.createListener())
        notifier.addListener(punnerListener)
        extraListeners.forEach { listener -> notifier.addListener(listener) }
        val pool = pooledRunner
        notifier.fireTestRunStarted(runner.description)
        runner.run(notifier)
        pool.close()
        notifier.fireTestRunFinished(result)
        // The listener's map is never cleared, so a PunnerListener reused across exec calls
        // carries earlier entries into this result.
        return TestResults(punnerListener.results)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(Executor::class.java)
    }
}

private val coreBasedPattern = Pattern.compile("([\\d]+)[cC]")
fun getParallel(value: String): Int {
    val matcher = coreBasedPattern.matcher(value)
    if (matcher.matches()) {
        // matches() needs the whole string to fit, so "2c" on an 8-core machine gives 16, "4"
        // gives 4, and any other non-integer throws NumberFormatException.
        return matcher.group(1).toInt() * Runtime.getRuntime().availableProcessors()
    } else {
        return value.toInt()
    }
}
