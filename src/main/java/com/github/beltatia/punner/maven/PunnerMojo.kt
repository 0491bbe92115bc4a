/*
 * Runs a Maven project's JUnit tests as a plugin goal bound to the test phase. execute scans the
 * compiled test-output directory for top-level classes and loads them through a loader built from
 * the full test classpath. It keeps the classes that have @Test methods and hands them to
 * Executor, which runs them on a PooledRunner sized from parallelLevel. System properties are set
 * first so that core code finds the report directory and the extra classpath. Results go to
 * report.md, the console and Surefire-style reports, and any error, failure or unknown result
 * fails the build.
 */
package com.github.beltatia.punner.maven

import com.github.beltatia.punner.core.OUTPUT_PATH
import com.github.beltatia.punner.core.Output
import com.github.beltatia.punner.core.PooledRunner
import com.github.beltatia.punner.core.SERIAL_OUTPUT
import com.github.beltatia.punner.core.TestCase
import com.github.beltatia.punner.core.sharedPooledRunner
import com.github.beltatia.punner.report.ConsoleRender
import com.github.beltatia.punner.report.TestResults
import com.github.beltatia.punner.report.VelocityRender
import com.github.beltatia.punner.suite.Executor
import com.github.beltatia.punner.suite.RegexFilter
import com.github.beltatia.punner.suite.createPunnerListener
import com.google.common.reflect.ClassPath
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Modifier
import java.net.URLClassLoader
import java.util.regex.Pattern
import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugin.MojoFailureException
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter
import org.apache.maven.plugins.annotations.ResolutionScope
import org.apache.maven.project.MavenProject
import org.junit.Test
import org.junit.runner.manipulation.NoTestsRemainException
import org.junit.runner.notification.RunListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Mojo(name = "test", defaultPhase = LifecyclePhase.TEST, requiresDependencyResolution = ResolutionScope.TEST)
class PunnerMojo : AbstractMojo() {
    /**
     * Either a plain integer or a number followed by c or C, which getParallel multiplies by the
     * processor count; "1c" on an 8-core machine gives a pool of 8.
     */
    @Parameter(defaultValue = "1c", alias = "forkCount")
    private lateinit var parallelLevel: String

    @Parameter(defaultValue = "false")
    private var overrideDefault: Boolean = false

    @Parameter(defaultValue = "false")
    private var skip: Boolean = false

    /**
     * Each entry is compiled by getPattern into a regex that RegexFilter uses to include tests;
     * excludes below are handled the same way.
     */
    @Parameter
    private var includes: List<String> = emptyList()

    @Parameter
    private var excludes: List<String> = emptyList()

    /**
     * Fully qualified class names; each is created through its no-argument constructor and cast to
     * RunListener, so a class lacking such a constructor or of another type makes execute throw.
     */
    @Parameter
    private val listeners: List<String> = emptyList()

    @Parameter(property = "project", readonly = true)
    private lateinit var project: MavenProject

    init {
        LOG.debug("Create PunnerMojo.")
    }

    override fun execute() {
        LOG.debug("PunnerMojo execute...")
        // skipTests is read from JVM system properties, so it works when passed as -DskipTests on
        // the command line.
        if (skip || System.getProperty("skipTests", "false").toBoolean()) {
            LOG.info("Tests are skipped.")
            return
        }
        System.setProperty(SERIAL_OUTPUT, false.toString())
        // Parent of the classes output directory, so punner-reports sits beside the compiled
        // classes rather than inside them.
        val targetDirectory = File(project.build.outputDirectory).parent
        val reportDirectory = File(targetDirectory, "punner-reports")
        // mkdirs returns false when the directory already exists, so the isDirectory check stops a
        // rerun from failing.
        if (!reportDirectory.mkdirs() && !reportDirectory.isDirectory) {
            throw MojoFailureException("Create report directory failed.")
        }
        // Set before Output.getOutputDirectory is called on the next line, so the logged path is
        // the new report directory.
        System.setProperty(OUTPUT_PATH, reportDirectory.absolutePath)
        log.info("Punner report directory: ${Output.getOutputDirectory().absolutePath}")
        log.info("")
        val urls = arrayOf(File(project.build.testOutputDirectory).toURI().toURL())
        // A null parent keeps the scan to classes in the test output directory, leaving out
        // dependencies and the plugin's own classes.
        val path = ClassPath.from(URLClassLoader(urls, null))
        val scanClasses = path.topLevelClasses
        if (LOG.isDebugEnabled) {
            LOG.debug("Scan test output directory: {}", project.build.testOutputDirectory)
            scanClasses.forEach { LOG.debug("Found test class: {}.", it.name) }
        }

        val urlArray = project.testClasspathElements.map {
            File(it).toURI().toURL()
        }.toTypedArray()
        val contextClassLoader = Thread.currentThread().contextClassLoader
        val classLoader = URLClassLoader(urlArray, contextClassLoader)
        val testClasspathElements = project.testClasspathElements
        // Sets extra classpath.
        System.setProperty("punner.extra.class.path", testClasspathElements.joinToString(File.pathSeparator))
        // Classes are loaded by name through the full test classpath loader, so types they
        // reference from dependencies can be resolved.
        val loaded = scanClasses.map { classLoader.loadClass(it.name) }
        // getMethods returns only public methods, inherited ones included; abstract classes and
        // interfaces stay in this list and are dropped only when test methods are counted.
        val classes = loaded.filter { cls -> cls.methods.any { it.getAnnotation(Test::class.java) != null } }
        val testMethods = classes
                .filter {
                    !it.isInterface && !Modifier.isAbstract(it.modifiers)
                }
                .flatMap { it.methods.toList() }
                .filter { it.getAnnotation(Test::class.java) != null }
        // Used to pad the console listener's name column, with 5 extra characters; it falls back
        // to 0 when no test method is found.
        val maxFullNameLength = testMethods.map {
            TestCase(it.declaringClass, it.name).fullName.length
        }.maxOrNull() ?: 0
        val poolSize = getParallel(parallelLevel)
        val pool = PooledRunner(poolSize)
        // The run goes through this pool; Executor's close is the last and shuts it down.
        sharedPooledRunner.set(pool)
        val includePatterns = includes.map { getPattern(it) }
        val excludePatterns = excludes.map { getPattern(it) }
        val filter = RegexFilter(includePatterns, excludePatterns)
        if (log.isDebugEnabled) {
            log.debug("Filter: ${filter.describe()}")
        }
        val listener = createPunnerListener({ log.info(it) }, { log.error(it) }, maxFullNameLength + 5)
        val listenerObjects = listeners.map { Class.forName(it).getDeclaredConstructor().newInstance() as RunListener }
        val executor = Executor(overrideDefault, classes, listener, listenerObjects, listOf(filter))
        val testResult = try {
            val testResults = executor.exec()
            log.info("")
            val reportFile = File(reportDirectory, "report.md")
            val stream = FileOutputStream(reportFile)
            val output = OutputStreamWriter(stream, Charsets.UTF_8)
            // Closing the writer, even when rendering throws, flushes report.md before the console
            // and Surefire reports are produced.
            output.use { VelocityRender(output).process(testResults) }
            ConsoleRender({ log.info(it) }, { log.error(it) }).process(testResults)
            SurefireRender(reportDirectory).process(testResults)
            testResults
        } catch (e: NoTestsRemainException) {
            LOG.warn("No tests remained.")
            TestResults()
        } finally {
            // Runs on success, on the no-tests path and on any other exception, so the pool and
            // the loader are always released.
            pool.close()
            classLoader.close()
        }

        // Only errors, failures and unknown results fail the build.
        if (testResult.errorCount + testResult.failureCount + testResult.unknownCount > 0) {
            throw MojoFailureException("Unit test failed.")
        }
    }

    companion object {
        private val coreBasedPattern = "([\\d]+)[cC]".toPattern()

        private val LOG: Logger = LoggerFactory.getLogger(PunnerMojo::class.java)

        fun getParallel(value: String): Int {
            val matcher = coreBasedPattern.matcher(value)
            return when {
                // "2C" with 4 available processors gives 8; a value that does not match, such as
                // "4", is parsed as an int, and non-numeric text throws NumberFormatException.
                matcher.matches() -> matcher.group(1).toInt() * Runtime.getRuntime().availableProcessors()
                else -> value.toInt()
            }
        }

        /**
         * The input is trimmed first; a blank entry becomes ".*", which matches any name, a
         * leading ~ marks a raw regex, so "~.*IT" compiles as ".*IT", and anything else is treated
         * as a wildcard.
         */
        internal fun getPattern(pattern: String): Pattern = pattern.trim().let {
            val regex = when {
                it.isEmpty() -> ".*"
                it.startsWith("~") -> it.substring(1)
                else -> wildcardToRegex(it)
            }
            Pattern.compile(regex)
        }

        /**
         * Converts a wildcard pattern (`*` for any sequence, `?` for a single character)
         * into an anchored regular expression; regex metacharacters are escaped.
         *
         * @param wildcard A wildcard pattern.
         * @return A regex string.
         */
        internal fun wildcardToRegex(wildcard: String): String {
            val s = StringBuffer(wildcard.length)
            s.append('^')
            // For example, "com.*Test?" becomes "^com\..*Test.$": the dot is escaped, * becomes
            // .*, and ? becomes a single dot.
            for (i in 0..wildcard.length - 1) {
                when (val c = wildcard[i]) {
                    '*' -> s.append(".*")
                    '?' -> s.append(".")
                    '(', ')', '[', ']', '$', '^', '.', '{', '}', '|', '\\' -> {
                        s.append("\\")
                        s.append(c)
                    }
                    else -> s.append(c)
                }
            }
            s.append('$')
            return s.toString()
        }
    }
}
