package com.github.beltatia.punner.core

import java.io.File
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.apache.commons.pool.impl.GenericObjectPool
import org.junit.AssumptionViolatedException
import org.junit.Test
import org.junit.internal.runners.model.EachTestNotifier
import org.junit.runners.model.TestTimedOutException
import org.slf4j.LoggerFactory

/**
 * Runs JUnit test methods in a pool of worker processes: up to size tests run at once, each on a
 * borrowed process, with output copied to a file and the result read back from a serialized result
 * file.
 */
class PooledRunner(size: Int) {
    companion object {
        private val LOG = LoggerFactory.getLogger(PooledRunner::class.java)
    }

    internal val referenceCounter : AtomicInteger = AtomicInteger(0)
    /**
     * Random per instance so a test's own output can't accidentally match the start or finish
     * marker lines.
     */
    private val magicDelimiter = UUID.randomUUID().toString()
    private val pool : GenericObjectPool = run {
        val pool = GenericObjectPool(ProcessFactory(magicDelimiter), size)
        // Borrowed processes are validated first, so a process killed on timeout is not reused if
        // the factory's validation rejects it.
        pool.testOnBorrow = true
        pool.maxActive = size
        pool.maxIdle = size
        pool
    }
    private val executor = Executors.newFixedThreadPool(size)
    /**
     * Defaults to true when the property is unset; only an explicit value other than "true" turns
     * serial output off.
     */
    private val serialOutput = System.getProperty("punner.simulate-serial")?.toBoolean() ?: true
    private val closed = AtomicBoolean(false)

    init {
        LOG.debug("New pool instance: {}", this.hashCode())
    }

    fun run(testClass: Class<*>, method: String, notifier : EachTestNotifier, timeoutMs : Long, expected : Class<out Throwable>, outputFile : File){
        executor.execute {
            val process : Process = pool.borrowObject() as Process
            if(LOG.isDebugEnabled) {
                LOG.debug("Run ${testClass}.${method} in process: ${process.id()}")
            }
            if(!serialOutput){
                notifier.fireTestStarted()
            }
            val resultOutput = Output.resultFile(testClass.name, method)

            // Writes the request before reading, so the worker knows which test to run and where
            // to write its result.
            submit(process, testClass, method, resultOutput)
            val timer = Timer()
            var error : Throwable? = null
            val timedOut = AtomicBoolean(false)

            val output = PrintWriter(outputFile.bufferedWriter(Charsets.UTF_8))
            val buf = process.inputStream.bufferedReader(Charsets.UTF_8)
            // Copy the process output until the finish marker; the start marker arms the timeout.
            loop@ while (true) {
                val line = buf.readLine()
                if (line == null) {
                    LOG.debug("Got an empty line, quit log fetch loop.")
                    // The worker ended before the finish marker, so the test did not complete.
                    error = IllegalStateException("Worker process ended before the test finished.")
                    break@loop
                }
                when (line) {
                    magicStart("" + magicDelimiter) -> {
                        // A timeout of zero or less means no timeout is armed.
                        if (timeoutMs > 0) {
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    LOG.debug("Killing process: {}", process)
                                    timedOut.set(true)
                                    kill(process)
                                }
                            }, timeoutMs)
                        }
                    }
                    magicFinish("" + magicDelimiter) -> {
                        // Read failures come back as an UNKNOWN result carrying the exception, so
                        // they fall into the failure branch below.
                        val testResultStore = resultOutput.testResultStore
                        val ret = ResultType.valueOf(testResultStore.resultType)
                        if (ret == ResultType.SUCCESS) {
                            // Test.None is JUnit's marker for no expected exception; success is a
                            // failure when an exception was expected.
                            if(expected != Test.None::class.java){
                                error = AssertionError("Expected exception: " + expected.name)
                            }
                        } else if (ret == ResultType.SKIPPED) {
                            // A failed assumption skips the test, whatever exception is expected.
                            error = AssumptionViolatedException(testResultStore.failure.message, testResultStore.failure)
                        } else {
                            val e = testResultStore.failure
                            if(expected == Test.None::class.java){
                                error = e
                            }else{
                                // Compared by class name, since the failure may be deserialized
                                // through a different class loader; a subclass of the expected
                                // type still fails.
                                if(expected.name != e.javaClass.name){
                                    error = e
                                    if(LOG.isDebugEnabled) {
                                        LOG.debug("Expect: {}, but: {}.", expected.name, e.javaClass.name)
                                    }
                                }
                            }
                        }
                        LOG.debug("Got an magic end line, quit log fetch loop.")
                        break@loop
                    }
                    else -> output.println(line)
                }
            }
            output.flush()
            output.close()
            // Cancelled once the test has ended, so a wait for the reporting lock can't kill a
            // healthy worker.
            timer.cancel()

            // Overrides any earlier error; waiting ensures the killed process has exited before it
            // is returned to the pool.
            if(timedOut.get()) {
                error = TestTimedOutException(timeoutMs, TimeUnit.MILLISECONDS)
                process.waitFor()
                LOG.debug("Process {} killed.", process)
            }

            if(serialOutput) {
                // Locks on the class, not the instance, so output of tests from all runners is
                // printed one test at a time.
                synchronized(PooledRunner::class.java) {
                    notifier.fireTestStarted()
                    outputFile.forEachLine { l -> println(l) }
                    error?.let { if (it is AssumptionViolatedException) notifier.addFailedAssumption(it) else notifier.addFailure(it) }
                    notifier.fireTestFinished()
                    outputFile.delete()
                }
            }else {
                error?.let { if (it is AssumptionViolatedException) notifier.addFailedAssumption(it) else notifier.addFailure(it) }
                notifier.fireTestFinished()
            }

            pool.returnObject(process)
        }
    }

    private fun kill(process : Process) {
        process.destroyForcibly()
    }

    private fun submit(process : Process, testClass: Class<*>, method: String, resultOutput: File) {
        val stream = process.outputStream
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)

        try {
            writer.appendln("" + testClass.name + " " + method + " " + resultOutput.absolutePath)
            writer.flush()
        } catch (t: Throwable) {
            LOG.warn("Submit " + testClass + "." + method + " to " + process.id() + " failed", t)
        }
    }

    fun close() {
        // Only the last holder shuts down; waits without bound for queued tests to finish before
        // closing the pool.
        val after = referenceCounter.decrementAndGet()
        LOG.debug("Pool dereference, after: {}.", after)
        if(after == 0) {
            closed.set(true)
            executor.shutdown()
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)

            pool.close()
            LOG.debug("Pool released: {}.", executor)
        }
    }

    fun isClosed(): Boolean {
        return closed.get()
    }
}
