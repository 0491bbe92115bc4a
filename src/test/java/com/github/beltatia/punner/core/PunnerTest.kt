/*
 * Runs both Punner fixtures through JUnitCore and checks which methods fail and with what
 * exception, the run, ignore and assumption counts, and that the tests ran in another process.
 */
package com.github.beltatia.punner.core

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runners.model.TestTimedOutException

class PunnerTest {
    @Test
    fun runsEachMethodInAWorkerJvm() {
        val echoed = ByteArrayOutputStream()
        val out = System.out
        // Captures standard output with autoflush so the pid printed by PunnerFixture.passes can
        // be read, and the finally block restores the real stream even if the run throws.
        System.setOut(PrintStream(echoed, true))
        val result = try {
            JUnitCore().run(PunnerFixture::class.java, AfterFailsFixture::class.java)
        } finally {
            System.setOut(out)
        }

        val failures = result.failures.associate { it.description.methodName to it.exception }
        assertEquals(setOf("fails", "timesOut", "missesExpected", "exits", "crashes", "failsInAfter"), failures.keys)
        assertEquals(AssertionError::class.java, failures["fails"]!!.javaClass)
        assertEquals(TestTimedOutException::class.java, failures["timesOut"]!!.javaClass)
        assertEquals("Expected exception: java.lang.IllegalStateException", failures["missesExpected"]!!.message)
        assertEquals(ResultType.ERROR, getResultType(failures["exits"]!!))
        assertEquals("after", failures["failsInAfter"]!!.message)
        // Nine PunnerFixture methods plus one AfterFailsFixture method make ten, and JUnit leaves
        // the one ignored test out of runCount.
        assertEquals(10, result.runCount + result.ignoreCount)
        assertEquals(1, result.ignoreCount)
        assertEquals(1, result.assumptionFailureCount)

        val workerPid = Regex("pid=(\\d+)").find(echoed.toString())!!.groupValues[1].toLong()
        assertNotEquals(ProcessHandle.current().pid(), workerPid)
    }
}
