/*
 * Runs fixture classes through Executor and checks the result types, the listener's progress
 * lines, and that a class-level setup failure becomes one error.
 */
package com.github.beltatia.punner.suite

import com.github.beltatia.punner.core.ResultType
import com.github.beltatia.punner.report.Color
import java.util.regex.Pattern
import org.junit.Assert.assertEquals
import org.junit.Test

class ExecutorTest {
    @Test
    fun execRunsFilteredClassesInWorkers() {
        val lines = mutableListOf<String>()
        // Each line is the test name padded with dots to 50 columns, then a coloured mark: a green
        // tick for success, a red cross for failure and a yellow tick for skipped.
        val listener = createPunnerListener({ lines.add(it) }, { lines.add(it) }, 50, '.')
        val filter = RegexFilter(listOf(Pattern.compile(".*PlainFixture.*")), listOf(Pattern.compile(".*\\.excluded")))

        val results = Executor(true, listOf(PlainFixture::class.java), listener, emptyList(), listOf(filter)).exec()

        val types = results.associate { it.testCase.methodName to it.type }
        // PlainFixture.excluded matches the exclude pattern, so it is absent from the results
        // rather than failing.
        assertEquals(mapOf("passes" to ResultType.SUCCESS, "fails" to ResultType.FAILURE, "ignored" to ResultType.SKIPPED), types)
        val name = PlainFixture::class.java.name
        // The lines are compared as a set, so the order in which they arrive is not checked.
        assertEquals(setOf(
                "$name.passes".padEnd(50, '.') + " " + Color.ANSI_GREEN + '\u2713' + Color.ANSI_RESET,
                "$name.fails".padEnd(50, '.') + " " + Color.ANSI_RED + '\u2716' + Color.ANSI_RESET,
                "$name.ignored".padEnd(50, '.') + " " + Color.ANSI_YELLOW + '\u2713' + Color.ANSI_RESET),
                lines.toSet())
    }

    @Test
    fun aClassLevelFailureIsAnError() {
        // The failing @BeforeClass yields a single ERROR that carries its exception, and neverRuns
        // produces no result of its own.
        val results = Executor(false, listOf(SetupFailsFixture::class.java)).exec()
        assertEquals(listOf(ResultType.ERROR), results.map { it.type })
        assertEquals("setup", results.single().exception!!.message)
    }
}
