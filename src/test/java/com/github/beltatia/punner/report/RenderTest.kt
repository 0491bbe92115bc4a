/*
 * Feeds made-up results to ConsoleRender and SurefireRender and checks the summary line and the
 * per-class Surefire files.
 */
package com.github.beltatia.punner.report

import com.github.beltatia.punner.core.ResultType
import com.github.beltatia.punner.core.TestCase
import com.github.beltatia.punner.core.TestResult
import com.github.beltatia.punner.maven.SurefireRender
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RenderTest {
    /**
     * Builds one result for each type, where test i runs from 1000*i to 1000*i + 1500 ms, so each
     * test lasts 1.5 s and neighbouring tests overlap by 0.5 s.
     */
    private fun results(vararg types: ResultType) = TestResults(types.withIndex().associate { (i, type) ->
        val testCase = TestCase(RenderTest::class.java, "m$i")
        testCase to TestResult(testCase).apply { this.type = type; startTime = 1000L * i; stopTime = 1000L * i + 1500 }
    }.toMutableMap())

    @Test
    fun consoleSummaryIsRedOnlyWhenSomethingFailed() {
        val lines = mutableListOf<String>()
        ConsoleRender({ lines.add(it) }).process(results(ResultType.SUCCESS, ResultType.SKIPPED))
        ConsoleRender({ lines.add(it) }).process(results(ResultType.SUCCESS, ResultType.FAILURE, ResultType.ERROR))
        ConsoleRender({ lines.add(it) }).process(TestResults())
        // Elapsed runs from the first start to the last stop, and saved is the summed durations
        // minus elapsed. Two tests span 0 to 2500 ms (2.5 s) and sum to 3.0 s, saving 0.5 s. Three
        // tests span 3.5 s and sum to 4.5 s, saving 1.0 s. Only the run holding a failure and an
        // error is wrapped in red, and an empty run prints all zeros.
        assertEquals(listOf(
                "Tests run: 2, Failures: 0, Errors: 0, Skipped: 1, Time elapsed: 2.5 sec, Time saved: 0.5 sec.",
                Color.ANSI_RED + "Tests run: 3, Failures: 1, Errors: 1, Skipped: 0, Time elapsed: 3.5 sec, Time saved: 1.0 sec." + Color.ANSI_RESET,
                "Tests run: 0, Failures: 0, Errors: 0, Skipped: 0, Time elapsed: 0.0 sec, Time saved: 0.0 sec."),
                lines)
    }

    @Test
    fun surefireWritesATextAndAnXmlFilePerClass() {
        val dir = Files.createTempDirectory("punner-surefire").toFile()
        SurefireRender(dir).process(results(ResultType.SUCCESS, ResultType.FAILURE))
        val name = RenderTest::class.java.name
        assertTrue(File(dir, "$name.txt").readText().contains("Test set: $name"))
        val xml = File(dir, "TEST-$name.xml").readText()
        // The class time is the same 2.5 s span, and m1 gets its own 1.5 s duration.
        assertTrue(xml.contains("errors=\"0\" failures=\"1\" name=\"$name\" skipped=\"0\" tests=\"2\" time=\"2.5\""))
        assertTrue(xml.contains("<testcase classname=\"$name\" name=\"m1\" time=\"1.5\"/>"))
    }
}
