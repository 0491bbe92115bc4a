package com.github.beltatia.punner.core

import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Field
import java.net.URLClassLoader
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

import org.slf4j.LoggerFactory

const val SERIAL_OUTPUT = "punner.simulate-serial"
val sharedPooledRunner : AtomicReference<PooledRunner> = AtomicReference()
private val LOG = LoggerFactory.getLogger("PooledRunner")

var parallel = 2

/**
 * Synchronized so two callers can't each create a runner and one replace the other.
 */
val pooledRunner : PooledRunner
@Synchronized get() {
    var runner = sharedPooledRunner.get()
    // A closed runner is replaced, so callers after the count reached zero get a fresh pool of
    // parallel processes.
    if(runner == null || runner.isClosed()){
        runner = PooledRunner(parallel)
        sharedPooledRunner.set(runner)
    }
    runner.referenceCounter.incrementAndGet()
    LOG.debug("Increase reference counter, after: {}", runner.referenceCounter.get())
    return runner
}

val File.testResultStore : TestResultStore
get() {
    return try {
        // With the property unset, the split yields one empty entry, which becomes a URL for the
        // current directory.
        val extraClasspath : String = System.getProperty("punner.extra.class.path") ?: ""
        val stream = FileInputStream(this)
        // Extra classpath entries let the stored failure's exception classes be loaded during
        // deserialization.
        val urls = extraClasspath.split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray()
        val loader = URLClassLoader(urls)
        val ret = ObjectInputStreamWithLoader(stream, loader).use {
            ins ->
            TestResultStore(ins)
        }
        ret
    } catch (e : Exception) {
        TestResultStore(ResultType.UNKNOWN.toString(), e, Properties())
    }
}

fun magicStart(magic : String) : String{
    return "" + magic + "-start"
}

fun magicFinish(magic : String) : String{
    return "" + magic + "-finish"
}

// Reads the pid of a UNIXProcess by reflection; -1 when it can't be read.
internal fun Process.id() : Long {
    var pid = -1L
    try {
        // Only this JDK process class is handled; on other classes the result stays -1.
        if (this.javaClass.name == "java.lang.UNIXProcess") {
            val f : Field = this.javaClass.getDeclaredField("pid")
            f.isAccessible = true
            pid = f.getLong(this)
            f.isAccessible = false
        }
    } catch (e : Exception) {
        pid = -1L
    }
    return pid
}
