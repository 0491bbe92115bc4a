/*
 * Supplies an object pool with worker JVMs, each a separate java process running TestingServer
 * with the delimiter as its only argument. The classpath is built once, in the constructor, from
 * the class loader's URLs, java.class.path and the jar holding slf4j, and every spawned process
 * reuses it. The pool calls makeObject to launch a process, validateObject to check that it is
 * still running and destroyObject to kill it; activation and passivation do nothing.
 */
package com.github.beltatia.punner.core

import java.io.File
import java.net.URLClassLoader
import org.apache.commons.pool.PoolableObjectFactory
import org.slf4j.LoggerFactory

class ProcessFactory(private val delimiter: String) : PoolableObjectFactory {
    /**
     * Empty when the property is unset; makeObject always appends it after a path separator.
     */
    private val extraClasspath: String = System.getProperty("punner.extra.class.path") ?: ""
    private val userDir: String = System.getProperty("user.dir")
    private val classpath: String

    init {
        val cl = this.javaClass.classLoader
        if (LOG.isDebugEnabled) {
            LOG.debug("Loaded by system class loader: {}", cl === ClassLoader.getSystemClassLoader())
        }
        // Insertion-ordered set, so class loader entries come first and any path that
        // java.class.path repeats is kept only once.
        val classpathURLs = LinkedHashSet<String>()
        if (cl is URLClassLoader) {
            cl.urLs.mapTo(classpathURLs) {
                if (LOG.isDebugEnabled) {
                    LOG.debug("Add classpath from current classloader: {}", it)
                }
                it.file
            }
        }
        val javaClassPath = System.getProperty("java.class.path")
        if (LOG.isDebugEnabled) {
            LOG.debug("Java Classpath: {}", javaClassPath)
        }
        javaClassPath.split(File.pathSeparator).mapTo(classpathURLs) {
            if (LOG.isDebugEnabled) {
                LOG.debug("Add classpath from system properties: {}", it)
            }
            it
        }
        // Under Maven slf4j comes from Maven's core, outside the loader's URLs; workers need it too.
        classpathURLs.add(LoggerFactory::class.java.protectionDomain.codeSource.location.file)

        classpath = classpathURLs.joinToString(separator = File.pathSeparator)
    }

    override fun makeObject(): Any {
        val builder = ProcessBuilder()
            .directory(File(userDir))
        val map = builder.environment()
        map.putAll(System.getenv())
        if (LOG.isDebugEnabled) {
            LOG.debug("")
            LOG.debug("classpath: $classpath")
            LOG.debug("extraClasspath: $extraClasspath")
        }
        builder.command(
            "java",
            "-classpath", "$classpath${File.pathSeparator}$extraClasspath",
            "-Dfile.encoding=UTF-8",
            TestingServer::class.java.name, delimiter
        )
        // Merges stderr into stdout, so one stream carries all of the worker's output.
        builder.redirectErrorStream(true)
        return builder.start()
    }

    override fun activateObject(obj: Any) {
    }

    /**
     * Any object that is not a Process fails validation; a Process passes only while it is alive.
     */
    override fun validateObject(obj: Any): Boolean {
        if (obj is Process) {
            val alive = obj.isAlive
            if (!alive) {
                LOG.warn("Process ${obj.id()} crushed.")
            }
            return alive
        }
        return false
    }

    override fun passivateObject(obj: Any) {
    }

    override fun destroyObject(obj: Any) {
        if (obj is Process) {
            // Waits for the killed process to exit before returning.
            obj.destroyForcibly().waitFor()
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ProcessFactory::class.java)
    }

}
