/*
 * Runs JUnit-style test methods on request. Each line read from standard input names a test class,
 * a method and a result file. The method runs between the class's Before and After methods, and
 * the outcome is written to that file as a TestResultStore through an object stream. Markers built
 * from the delimiter argument are printed to standard output around each run. One instance per
 * class is created on first use, with its BeforeClass methods, and is reused. Their AfterClass
 * methods run once input ends.
 */
package com.github.beltatia.punner.core

import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.util.HashMap
import org.junit.AfterClass
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.ComparisonFailure
import org.junit.internal.AssumptionViolatedException
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.TestClass

object TestingServer {

    /**
     * Keys are every class used so far; shutdown walks them to run AfterClass, so a class's static
     * teardown runs once only.
     */
    private val classInstanceCache = HashMap<Class<*>, Any>()

    @JvmStatic
    fun main(args: Array<String>) {
        // Any System.exit call from test code now throws IllegalAccessException instead of
        // stopping the server.
        System.setSecurityManager(TestingServerSecurityManager)
        val delimiter = args[0]
        System.`in`.bufferedReader().lines().forEach {
            runCommand(it, delimiter)
        }
        // Reached only when standard input closes, so AfterClass methods run after the last
        // command.
        shutdown()
    }

    internal fun shutdown() {
        classInstanceCache.forEach { clazz, _ ->
            TestClass(clazz).getAnnotatedMethods(AfterClass::class.java).forEach { method ->
                method.invokeExplosively(null);
            }
        }
    }

    internal fun <T> getInstance(clazz: Class<T>): T {
        val instance = classInstanceCache[clazz]
        return if (instance == null) {
            val o = clazz.newInstance()
            // The instance is cached before the BeforeClass methods run, so a later call returns
            // it without running them again.
            classInstanceCache[clazz] = o as Any
            TestClass(clazz).getAnnotatedMethods(BeforeClass::class.java).forEach { method ->
                method.invokeExplosively(null);
            }
            o
        } else {
            instance
        } as T
    }

    /**
     * A command looks like "pkg.FooTest testBar out.bin": split on single spaces, extra tokens are
     * ignored, and fewer than three throws IndexOutOfBoundsException.
     */
    private fun runCommand(command: String, delimiter: String): TestResultStore {
        val parameters = command.split(" ")
        val className = parameters[0]
        val methodName = parameters[1]
        val resultPath = parameters[2]

        val file = File(resultPath)
        // The result file is created or truncated before the test runs.
        val outputStream = ObjectOutputStream(FileOutputStream(file))

        val result = test(Class.forName(className), methodName, delimiter)

        result.write(outputStream)
        outputStream.flush()
        outputStream.close()

        // The finish marker is printed only after the result file is closed, so a reader seeing it
        // can read a complete file.
        println(magicFinish(delimiter))
        System.out.flush()

        return result
    }

    internal fun test(clazz: Class<*>, methodName: String, delimiter: String): TestResultStore {
        val props = System.getProperties()
        var afters: List<FrameworkMethod>? = null
        var instance: Any? = null
        try {
            instance = getInstance(clazz)

            val testClass = TestClass(clazz)
            val befores = testClass.getAnnotatedMethods(Before::class.java)
            afters = testClass.getAnnotatedMethods(After::class.java)

            // getMethod finds only public methods with no parameters.
            val method = FrameworkMethod(clazz.getMethod(methodName))

            befores.forEach { it.invokeExplosively(instance) }
            // Output printed before this marker comes from setup; output after it comes from the
            // test body.
            println(magicStart(delimiter))
            method.invokeExplosively(instance);

            return TestResultStore(ResultType.SUCCESS.toString(), NoError, props)
        } catch (e: Throwable) {
            return TestResultStore(getResultType(e).toString(), e, props)
        } finally {
            // After methods run whether the test passed or threw; they are skipped if creating the
            // instance failed. One that throws becomes the test's result, as in JUnit.
            try {
                afters?.forEach { method -> instance?.let { method.invokeExplosively(it) } }
            } catch (e: Throwable) {
                return TestResultStore(getResultType(e).toString(), e, props)
            }
        }
    }

}

/**
 * Assumption failures count as skipped and assertion or comparison failures as failures; any other
 * throwable is an error.
 */
fun getResultType(e: Throwable) = when (e) {
    is AssumptionViolatedException -> ResultType.SKIPPED
    is AssertionError, is ComparisonFailure -> ResultType.FAILURE
    else -> ResultType.ERROR
}
