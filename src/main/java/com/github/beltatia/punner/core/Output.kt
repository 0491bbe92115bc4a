/*
 * Decides once, on first use, where test logs and result files go. If punner.output-path is set,
 * logs go in a logs subfolder and the files are kept. Otherwise both go straight into
 * java.io.tmpdir and every file handed out is marked for deletion at JVM exit.
 */
package com.github.beltatia.punner.core

import java.io.File
import org.slf4j.LoggerFactory

object Output {
    private val LOG = LoggerFactory.getLogger(Output::class.java)!!

    private var outputDirectory: File? = null
    private var logDirectory: File? = null
    private var deleteOnExit = false

    init {
        val path = System.getProperty(OUTPUT_PATH)
        // A blank value counts as unset and falls through to the temp directory.
        if (path != null && !path.isBlank()) {
            outputDirectory = File(path)
            outputDirectory!!.mkdirs()
            logDirectory = File(outputDirectory, "logs")
            logDirectory!!.mkdirs()
            deleteOnExit = false
        } else {
            outputDirectory = File(System.getProperty("java.io.tmpdir"))
            deleteOnExit = true
            logDirectory = outputDirectory
        }
        LOG.debug("Use output directory: {}", outputDirectory)
    }


    internal fun getOutputDirectory() = outputDirectory!!

    internal fun getLogDirectory() = logDirectory!!

    fun logFile(className: String, methodName: String): File {
        // For example, class a.FooTest with method bar gives a.FooTest.bar.log.
        val file = File(getLogDirectory(), "$className.$methodName.log")
        if (deleteOnExit) {
            file.deleteOnExit()
        }
        return file
    }

    fun resultFile(className: String, methodName: String): File {
        // The leading dot gives, e.g., .a.FooTest.bar.result in the output root, outside the logs
        // folder when a path is set.
        val file = File(getOutputDirectory(), ".$className.$methodName.result")
        if (deleteOnExit) {
            file.deleteOnExit()
        }
        return file
    }
}

const val OUTPUT_PATH = "punner.output-path"
