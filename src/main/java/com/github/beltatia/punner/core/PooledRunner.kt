/*
 * Runs single JUnit test methods in a pool of reusable worker processes and reports each outcome
 * to a notifier. A run borrows a process and writes one request line to its input. It then copies
 * the process output to a file until a finish marker appears, reads the serialized result file and
 * turns it into a failure, a skipped test or success. Marker lines carry a per-pool random
 * delimiter; the start marker arms an optional kill timer. The shared runner is reference-counted:
 * each read of `pooledRunner` must be paired with one `close()`, and the last close shuts the
 * executor and pool down.
 */
package com.github.beltatia.punner.core

import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.lang.reflect.Field
import java.net.URLClassLoader
import java.util.Properties
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import org.apache.commons.pool.impl.GenericObjectPool
import org.junit.AssumptionViolatedException
import org.junit.Test
import org.junit.internal.runners.model.EachTestNotifier
import org.junit.runners.model.TestTimedOutException
import org.slf4j.LoggerFactory

class PooledRunner(size: Int) {
    companion object {
        private val LOG = LoggerFactory.getLogger(PooledRunner::class.java)
    }

    internal val referenceCounter : AtomicInteger = AtomicInteger(0)
    /**
     * Random, so that marker lines are unlikely to match anything a test prints itself.
     */
    private val magicDelimiter = UUID.randomUUID().toString()
    private val pool : GenericObjectPool = run {
        val pool = GenericObjectPool(ProcessFactory(magicDelimiter), size)
        // The pool asks the factory to validate each process before it is handed out.
        pool.testOnBorrow = true
        pool.maxActive = size
        pool.maxIdle = size
        pool
    }
    /**
     * It has as many threads as the pool has processes, so at most `size` borrows are pending at
     * once.
     */
    private val executor = Executors.newFixedThreadPool(size)
    /**
     * Defaults to true when the property is unset; any value other than "true" (case-insensitive)
     * disables serial output.
     */
    private val serialOutput = System.getProperty(SERIAL_OUTPUT)?.toBoolean() ?: true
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
            // The worker writes the serialized result to this file, and it is read back after the
            // finish marker.
            val resultOutput = Output.resultFile(testClass.name, method)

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
                    magicStart(magicDelimiter) -> {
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
                    magicFinish(magicDelimiter) -> {
                        val testResultStore = resultOutput.testResultStore
                        // An unreadable result file comes back as UNKNOWN carrying the read
                        // exception, so it falls into the failure branch below.
                        val resultType = ResultType.valueOf(testResultStore.resultType)
                        if (resultType == ResultType.SUCCESS) {
                            if(expected != Test.None::class.java){
                                error = AssertionError("Expected exception: " + expected.name)
                            }
                        } else if (resultType == ResultType.SKIPPED) {
                            // A failed assumption skips the test, whatever exception is expected.
                            error = AssumptionViolatedException(testResultStore.failure.message, testResultStore.failure)
                        } else {
                            val e = testResultStore.failure
                            if(expected == Test.None::class.java){
                                error = e
                            }else{
                                // The exception's exact class name is compared, so a subclass of
                                // the expected exception is still reported as a failure.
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

            // A timeout replaces any other error, because killing the worker can also end the loop
            // early with the worker-ended error. waitFor lets the killed process exit before it
            // goes back to the pool.
            if(timedOut.get()) {
                error = TestTimedOutException(timeoutMs, TimeUnit.MILLISECONDS)
                process.waitFor()
                LOG.debug("Process {} killed.", process)
            }

            if(serialOutput) {
                // The lock is on the class and not on this instance, so each test's started event,
                // replayed output and result stay together across every runner.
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

            // The process is returned even after it has been killed; the validation on borrow runs
            // before its next use.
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
            // The request is one line: class name, method name and result file path, separated by
            // spaces. If the write fails, it is only logged, and the read loop then ends with the
            // worker-ended error.
            writer.appendln("${testClass.name} $method ${resultOutput.absolutePath}")
            writer.flush()
        } catch (t: Throwable) {
            LOG.warn("Submit " + testClass + "." + method + " to " + process.id() + " failed", t)
        }
    }

    fun close() {
        // Balances the increment in the `pooledRunner` getter. For example, two holders bring the
        // count from 2 to 1 and then to 0, and only the second call shuts down.
        val after = referenceCounter.decrementAndGet()
        LOG.debug("Pool dereference, after: {}.", after)
        if(after == 0) {
            closed.set(true)
            executor.shutdown()
            // Waits without a practical limit, so every test already queued finishes and reports
            // before the pool's processes are closed.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)

            pool.close()
            LOG.debug("Pool released: {}.", executor)
        }
    }

    fun isClosed(): Boolean {
        return closed.get()
    }
}

const val SERIAL_OUTPUT = "punner.simulate-serial"
val sharedPooledRunner : AtomicReference<PooledRunner> = AtomicReference()
private val LOG = LoggerFactory.getLogger("PooledRunner")

var parallel = 2

val pooledRunner : PooledRunner
/**
 * Synchronized, so concurrent callers can't each create a runner. A runner that is already closed
 * is replaced by a new one sized by `parallel` at that moment.
 */
@Synchronized get() {
    var runner = sharedPooledRunner.get()
    if(runner == null || runner.isClosed()){
        runner = PooledRunner(parallel)
        sharedPooledRunner.set(runner)
    }
    // Each access counts as one reference, even when it reuses the existing runner.
    runner.referenceCounter.incrementAndGet()
    LOG.debug("Increase reference counter, after: {}", runner.referenceCounter.get())
    return runner
}

val File.testResultStore : TestResultStore
get() {
    return try {
        val extraClasspath : String = System.getProperty("punner.extra.class.path") ?: ""
        val stream = FileInputStream(this)
        // Result objects are deserialized with this loader, so exception classes on the extra
        // class path can be resolved.
        val urls = extraClasspath.split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray()
        val loader = URLClassLoader(urls)
        ObjectInputStreamWithLoader(stream, loader).use {
            ins ->
            TestResultStore(ins)
        }
    } catch (e : Exception) {
        // Any failure to open or read the file becomes an UNKNOWN result that carries the
        // exception and has empty properties.
        TestResultStore(ResultType.UNKNOWN.toString(), e, Properties())
    }
}

fun magicStart(magic : String) : String{
    // With delimiter "abc" this gives "abc-start", the line that arms the timeout.
    return "$magic-start"
}

fun magicFinish(magic : String) : String{
    // With delimiter "abc" this gives "abc-finish", the line that ends the output copy.
    return "$magic-finish"
}

// Reads the pid of a UNIXProcess by reflection; -1 when it can't be read.
internal fun Process.id() : Long {
    var pid = -1L
    try {
        // Only this process class is checked for a `pid` field, so any other process
        // implementation gives -1.
        if (this.javaClass.name == "java.lang.UNIXProcess") {
            val f : Field = this.javaClass.getDeclaredField("pid")
            f.isAccessible = true
            pid = f.getLong(this)
            // Accessibility is reset after the read, but an exception thrown before this point
            // leaves it changed.
            f.isAccessible = false
        }
    } catch (e : Exception) {
        pid = -1L
    }
    return pid
}
